/*
 * Stand-in for the IM SDK's V2TIMSimpleMsgListener, written from this project's calls; not the
 * vendor's code. Each event does nothing until overridden.
 */
package com.tencent.imsdk.v2;

public abstract class V2TIMSimpleMsgListener {
    public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, String text) {
    }

    public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] customData) {
    }
}
