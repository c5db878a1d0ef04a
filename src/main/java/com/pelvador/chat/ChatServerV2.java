/*
 * Wraps the IM SDK's V2 manager behind ConnectServerV2. connect stores the config, registers a
 * connection listener and a group-message listener, initializes the SDK, logs in unless already
 * logged in, and then joins every group in the config. Login and join results are posted to the
 * main thread and reported through the EventCallback. A successful join sets the flag that lets
 * later connection successes report CONNECTED. Group messages are forwarded only for groups listed
 * in the config; disconnect unregisters the listeners and logs out, and destory uninitializes the
 * SDK.
 */
package com.pelvador.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * ConnectServer接口 具体实现
 */
public class ChatServerV2 implements ConnectServerV2{
    private static final String TAG = "ChatServerV2";
    /**
     * Each report checks this for null; with none set, events only update mState and the join
     * flag.
     */
    private ConnectServerV2.EventCallback mCallback = null;
    /**
     * Value returned by getState; only CONNECTED, CONNECTING, DISCONNECT and KICK_OFF are ever
     * stored here.
     */
    private ConnectServerV2.NetState mState = ConnectServerV2.NetState.STATE_DISCONNECT;
    private V2TIMSDKListener mTIMSDKListener = null;
    private V2TIMSimpleMsgListener mSimpleMsgListener = null;
    /**
     * Set by a successful or already-member join and cleared by disconnect; it gates the CONNECTED
     * report in onConnectSuccess.
     */
    private boolean mIsGroupJoined = false; // 进没进群的标识
    private boolean mNetworkConnected = false; // 网络连接是否成功
    private V2TIMSDKConfig mSDKConfig = new V2TIMSDKConfig();
    private VHChatServerV2Def.ConnectConfigInfo mConfig;
    /**
     * Joins still outstanding in the current round; the group success callback fires only when
     * this reaches zero.
     */
    private int mJoinGroupCount = 0;//加入群组的个数
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * 初始化im
     */
    private boolean init(Context context, int sdkAppID) {
        // Listeners are built once and kept in fields, so repeated connect calls reuse the same
        // objects and disconnect can remove exactly what was added.
        if (mTIMSDKListener == null) {
            mTIMSDKListener = new V2TIMSDKListener() {

                @Override
                public void onConnecting() {
                    super.onConnecting();
                    mState = ConnectServerV2.NetState.STATE_CONNECTING;
                    mNetworkConnected = false;
                    Log.i("imsdk", "onConnecting");
                    if (mCallback != null) {
                        mCallback.onStateChanged(ConnectServerV2.NetState.STATE_CONNECTING);
                    }
                }

                @Override
                public void onConnectSuccess() {
                    super.onConnectSuccess();
                    mNetworkConnected = true;
                    Log.i("imsdk", "onConnectSuccess");
                    // A connection success alone is not enough: CONNECTED is stored and reported
                    // only after a join has set mIsGroupJoined, and before that the state is left
                    // as it was.
                    if (mCallback != null && mIsGroupJoined) {
                        mState = ConnectServerV2.NetState.STATE_CONNECTED;
                        mCallback.onStateChanged(ConnectServerV2.NetState.STATE_CONNECTED);
                    }
                }

                @Override
                public void onConnectFailed(int code, String error) {
                    super.onConnectFailed(code, error);
                    Log.i("imsdk", "onConnectFailed");
                    mState = ConnectServerV2.NetState.STATE_DISCONNECT;
                    mNetworkConnected = false;
                    if (mCallback != null) {
                        mCallback.onStateChanged(ConnectServerV2.NetState.STATE_DISCONNECT);
                    }
                }

                @Override
                public void onKickedOffline() {
                    Log.i("imsdk", "onKickedOffline");
                    mState = ConnectServerV2.NetState.STATE_KICK_OFF;
                    mNetworkConnected = false;
                    if (mCallback != null) {
                        mCallback.onStateChanged(ConnectServerV2.NetState.STATE_KICK_OFF);
                    }
                }

                @Override
                public void onUserSigExpired() {
                    super.onUserSigExpired();
                    // The stored state is DISCONNECT while listeners receive SIG_EXPIRED, so
                    // getState never returns SIG_EXPIRED.
                    mState = ConnectServerV2.NetState.STATE_DISCONNECT;
                    if (mCallback != null) {
                        mCallback.onStateChanged(ConnectServerV2.NetState.STATE_SIG_EXPIRED);
                    }
                }
            };
        }
        if (mSimpleMsgListener == null) {
            mSimpleMsgListener = new V2TIMSimpleMsgListener() {
                @Override
                public void onRecvGroupTextMessage(String msgID, String groupId, V2TIMGroupMemberInfo sender, String text) {
                    // Forwards the text only when the message's group is a key of the configured
                    // group_list; map keys are unique, so onMsg fires at most once per message. It
                    // reads mConfig, which connect sets before registering this listener.
                    for (Map.Entry<String, String> entry : mConfig.group_list.entrySet()) {
                        String group_id = entry.getKey();
                        if (groupId.equals(group_id)) {
                            if (mCallback != null)
                                mCallback.onMsg(groupId, text);
                        }
                    }
                }

                @Override
                public void onRecvGroupCustomMessage(String msgID, String groupId, V2TIMGroupMemberInfo sender, byte[] customData) {
                    for (Map.Entry<String, String> entry : mConfig.group_list.entrySet()) {
                        String group_id = entry.getKey();
                        if (groupId.equals(group_id)) {
                            if (mCallback != null) {
                                try {
                                    // Custom payloads are decoded as UTF-8 and delivered through
                                    // the same onMsg as text messages; every Java platform
                                    // supports UTF-8, so the catch branch only logs and drops the
                                    // message.
                                    String text = new String(customData, "UTF-8");
                                    mCallback.onMsg(groupId, text);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    Log.i("imsdk", "onRecvGroupCustomMessage error ");
                                }
                            }
                        }
                    }
                }
            };
        }
        mSDKConfig.setLogLevel(4);
        // 设置事件监听器
        V2TIMManager.getInstance().addSimpleMsgListener(mSimpleMsgListener);
        V2TIMManager.getInstance().addIMSDKListener(mTIMSDKListener);
        // Returns the SDK's init result; false makes connect store DISCONNECT and report onInit.
        return V2TIMManager.getInstance().initSDK(context, sdkAppID, mSDKConfig);
    }


    // 加入群组
    private void joinGroup() {
        // Sends one join request per configured group without waiting for earlier replies, and the
        // counter is set to the total so the replies can be counted down. With an empty group_list
        // nothing is requested and no onGroupState arrives. Example: groups A and B give a count
        // of 2; A's success lowers it to 1 and B's to 0, and only then is success reported,
        // carrying B's id.
        for (Map.Entry<String, String> entry : mConfig.group_list.entrySet()) {
            //获取需要加入的群组数
            mJoinGroupCount = mConfig.group_list.size();
            final String group_id = entry.getKey();
            String group_type = entry.getValue();
            V2TIMManager.getInstance().joinGroup(group_id, group_type, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                    Log.i("imsdk", "joinGroup success " + group_id);
                    // Posting to the main looper makes the counter, flag and state change on the
                    // main thread, one reply after another, and callbacks reach the app there.
                    Handler deliveryHandler = new Handler(Looper.getMainLooper());
                    // 切回主线程处理结果
                    deliveryHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mIsGroupJoined = true;
                            mState = NetState.STATE_CONNECTED;
                            if (mCallback != null) {
                                // 进组成功
                                //如果加入多个群组，加入成功群组个数-1，等于0时在回调
                                mJoinGroupCount--;
                                if (mJoinGroupCount == 0) {
                                    mCallback.onGroupState(JoinState.STATE_JOIN_GROUP_SUCCESS, group_id, 0, "join group succeed");
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(final int code, final String desc) {
                    Log.i("imsdk", "joinGroup onError " + code + desc);
                    Handler deliveryHandler = new Handler(Looper.getMainLooper());
                    // 切回主线程处理结果
                    deliveryHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 10013: 已经是群成员，按进组成功处理
                            if (code == 10013) {
                                mIsGroupJoined = true;
                                mState = NetState.STATE_CONNECTED;
                                mJoinGroupCount--;
                                if (mJoinGroupCount == 0 && mCallback != null) {
                                    // 进组成功
                                    mCallback.onGroupState(JoinState.STATE_JOIN_GROUP_SUCCESS, group_id, 0, "join group succeed");
                                }
                            } else {
                                // One failed group stores DISCONNECT and reports failure at once
                                // with that group's code. The counter is not lowered, so the
                                // remaining successes of this round do not bring it to zero and no
                                // success report follows.
                                mState = NetState.STATE_DISCONNECT;
                                if (mCallback != null) {
                                    // 进组失败
                                    mCallback.onGroupState(JoinState.STATE_JOIN_GROUP_FAILED, group_id, code, desc);
                                }
                            }
                        }
                    });
                }
            });
        }
    }


    @Override
    public void setEventCallback(EventCallback callback) {
        // Listener code reads this field at the moment each event fires, so a callback set after
        // connect still receives later events.
        this.mCallback = callback;
    }

    @Override
    public void connect(VHChatServerV2Def.ConnectConfigInfo configInfo) {
        // Stored first because the message listener and joinGroup both read mConfig.
        mConfig = configInfo;
        mState = NetState.STATE_CONNECTING;
        // sdk_app_id must hold a decimal int. Otherwise, null included, parseInt throws.
        if (init(configInfo.context, Integer.parseInt(configInfo.sdk_app_id))) {
            int loginStatus = V2TIMManager.getInstance().getLoginStatus();
            Log.i("imsdk", " loginStatus " + loginStatus);
            // Logs in only from the logged-out status. Any status but these two leaves the
            // state at CONNECTING with no callback.
            if (loginStatus == V2TIMManager.V2TIM_STATUS_LOGOUT) {
                // On login success, joinGroup runs on the main thread; on failure, onLoginState
                // reports the SDK's code and description.
                V2TIMManager.getInstance().login(configInfo.user_id, configInfo.user_sig, new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i("imsdk", "login success");
                        Handler deliveryHandler = new Handler(Looper.getMainLooper());
                        // 切回主线程处理结果
                        deliveryHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                joinGroup();
                            }
                        });
                    }

                    @Override
                    public void onError(final int code, final String desc) {
                        Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                        Handler deliveryHandler = new Handler(Looper.getMainLooper());
                        // 切回主线程处理结果
                        deliveryHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallback != null) {
                                    // 登录失败
                                    mState = NetState.STATE_DISCONNECT;
                                    mCallback.onLoginState(JoinState.STATE_LOGIN_FAILED, code, desc);
                                }
                            }
                        });
                    }
                });
            } else if (loginStatus == V2TIMManager.V2TIM_STATUS_LOGINED) {
                // 上次已登录成功
                joinGroup();
            }
        } else {
            // Init failure stops here: no login or join is attempted.
            mState = NetState.STATE_DISCONNECT;
            if (mCallback != null) {
                mCallback.onInit("init error");
            }
        }


    }

    @Override
    public void disconnect() {
        // Listeners are removed before logout, so connection events caused by logging out no
        // longer reach the callback or change mState.
        if (mTIMSDKListener != null) {
            V2TIMManager.getInstance().removeIMSDKListener(mTIMSDKListener);
        }
        if (mSimpleMsgListener != null) {
            V2TIMManager.getInstance().removeSimpleMsgListener(mSimpleMsgListener);
        }
        // With the flag cleared, a later connection success will not report CONNECTED until a
        // group is joined again.
        mIsGroupJoined = false;
        mState = NetState.STATE_DISCONNECT;
        // The logout result is only logged; the state was already set to DISCONNECT without
        // waiting for it.
        V2TIMManager.getInstance().logout(new V2TIMCallback() {
            @Override
            public void onSuccess() {
                Log.i("imsdk", "logout onSuccess");
            }

            @Override
            public void onError(int code, String desc) {

                Log.i("imsdk", "logout onError");
            }
        });
    }

    @Override
    public void destory() {
        // Only uninitializes the SDK; it neither removes listeners nor logs out, since those steps
        // are in disconnect.
        V2TIMManager.getInstance().unInitSDK();
    }


    @Override
    public NetState getState() {
        // Returns the last stored state, written both by SDK listener callbacks and by tasks
        // posted to the main thread.
        return mState;
    }

}
