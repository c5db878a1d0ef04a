/*
 * Declares the contract for an IM connection: the caller sets one EventCallback, connects with a
 * config, and later disconnects and releases the SDK. Connection states, login and join results,
 * and incoming group messages all arrive through that callback.
 */
package com.pelvador.chat;

/*
 *  针对腾讯V2版本im的接口封装
 */
public interface ConnectServerV2 {

    // 连接状态
    public enum NetState {
        STATE_CONNECTED, // 连接成功
        STATE_CONNECTING, // 连接中
        STATE_DISCONNECT, // 断开连接
        STATE_KICK_OFF, // 异地登陆
        STATE_SIG_EXPIRED // userSig 过期
    }


    // 登陆结果
    public enum JoinState {
        /**
         * Login failure and per-group join results share this one enum.
         */
        STATE_LOGIN_FAILED,
        STATE_JOIN_GROUP_SUCCESS,
        STATE_JOIN_GROUP_FAILED
    }

    public interface EventCallback {
        // 连接状态变化
        void onStateChanged(NetState state);

        void onMsg(String groupId, String msg);

        void onInit(String message);

        void onLoginState(JoinState state, int errCode, String errMessage);

        /**
         * groupId is the group that produced the result.
         */
        void onGroupState(JoinState state, String groupId, int errCode, String errMessage);
    }

    void setEventCallback(EventCallback callback);

    void connect(VHChatServerV2Def.ConnectConfigInfo configInfo);

    void disconnect();

    void destory();

    ConnectServerV2.NetState getState();


}
