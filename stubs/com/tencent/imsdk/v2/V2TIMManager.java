/*
 * Stand-in for the IM SDK's V2TIMManager, written from this project's calls; not the vendor's
 * code. It keeps this client's init and login status, asks V2TIMServer for group membership, and
 * answers each call and event on the main thread, to the listeners added at that time.
 */
package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class V2TIMManager {
    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGINING = 2;
    public static final int V2TIM_STATUS_LOGOUT = 3;

    static final int ERR_NOT_INITIALIZED = 1;
    static final int ERR_INVALID_PARAMETERS = 2;
    static final int ERR_NOT_LOGGED_IN = 3;
    static final int ERR_ALREADY_MEMBER = 10013;

    private static final V2TIMManager instance = new V2TIMManager();

    private final Set<V2TIMSDKListener> sdkListeners = new LinkedHashSet<>();
    private final Set<V2TIMSimpleMsgListener> msgListeners = new LinkedHashSet<>();
    private boolean initialized = false;
    private int loginStatus = V2TIM_STATUS_LOGOUT;
    private String userID;

    public static V2TIMManager getInstance() {
        return instance;
    }

    /**
     * The context and config are ignored here and any positive app ID succeeds.
     */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config) {
        if (sdkAppID <= 0) {
            return false;
        }
        if (!initialized) {
            initialized = true;
            V2TIMServer.reportLink();
        }
        return true;
    }

    public void unInitSDK() {
        initialized = false;
        endLogin();
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    /**
     * Any non-empty sig logs in on the next main-loop turn, unlike the real SDK, which has the
     * service check the sig.
     */
    public void login(final String userID, String userSig, final V2TIMCallback callback) {
        if (!initialized) {
            answer(callback, ERR_NOT_INITIALIZED, "sdk not initialized");
        } else if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userSig)) {
            answer(callback, ERR_INVALID_PARAMETERS, "empty user ID or user sig");
        } else {
            loginStatus = V2TIM_STATUS_LOGINING;
            post(() -> {
                if (loginStatus != V2TIM_STATUS_LOGINING) {
                    callback.onError(ERR_NOT_LOGGED_IN, "login cancelled");
                    return;
                }
                loginStatus = V2TIM_STATUS_LOGINED;
                this.userID = userID;
                callback.onSuccess();
            });
        }
    }

    public void logout(V2TIMCallback callback) {
        endLogin();
        answer(callback, 0, null);
    }

    public void joinGroup(String groupID, String groupType, V2TIMCallback callback) {
        if (loginStatus != V2TIM_STATUS_LOGINED) {
            answer(callback, ERR_NOT_LOGGED_IN, "not logged in");
        } else if (TextUtils.isEmpty(groupID)) {
            answer(callback, ERR_INVALID_PARAMETERS, "empty group ID");
        } else if (!V2TIMServer.addMember(groupID, userID)) {
            answer(callback, ERR_ALREADY_MEMBER, "already group member");
        } else {
            answer(callback, 0, null);
        }
    }

    public void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        msgListeners.add(listener);
    }

    public void removeSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        msgListeners.remove(listener);
    }

    public void addIMSDKListener(V2TIMSDKListener listener) {
        sdkListeners.add(listener);
    }

    public void removeIMSDKListener(V2TIMSDKListener listener) {
        sdkListeners.remove(listener);
    }

    boolean isInitialized() {
        return initialized;
    }

    /** The logged-in user's ID, or null. */
    String loggedInUser() {
        return loginStatus == V2TIM_STATUS_LOGINED ? userID : null;
    }

    void endLogin() {
        loginStatus = V2TIM_STATUS_LOGOUT;
        userID = null;
    }

    List<V2TIMSDKListener> sdkListeners() {
        return new ArrayList<>(sdkListeners);
    }

    List<V2TIMSimpleMsgListener> msgListeners() {
        return new ArrayList<>(msgListeners);
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static void answer(final V2TIMCallback callback, final int code, final String desc) {
        post(() -> {
            if (code == 0) {
                callback.onSuccess();
            } else {
                callback.onError(code, desc);
            }
        });
    }
}
