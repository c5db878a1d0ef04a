/*
 * Stand-in for the IM service behind the SDK; not the vendor's code. It keeps group members
 * (membership outlasts a logout) and the state of the link to this client, and lets a test or an
 * example act as the service or as another group member. What it sends reaches the client's
 * added listeners on the main thread.
 */
package com.tencent.imsdk.v2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class V2TIMServer {
    static final int ERR_LINK_DOWN = 4;

    private static final Map<String, Set<String>> groupMembers = new HashMap<>();
    private static boolean linkUp = true;
    private static int lastMsgID = 0;

    private V2TIMServer() {
    }

    /** Sends a text message to a group, as another member would. */
    public static void pushGroupTextMessage(final String groupID, final String text) {
        final String msgID = String.valueOf(++lastMsgID);
        deliver(groupID, l -> l.onRecvGroupTextMessage(msgID, groupID, new V2TIMGroupMemberInfo(), text));
    }

    /** Sends a custom message (its bytes) to a group, as another member would. */
    public static void pushGroupCustomMessage(final String groupID, final byte[] data) {
        final String msgID = String.valueOf(++lastMsgID);
        deliver(groupID, l -> l.onRecvGroupCustomMessage(msgID, groupID, new V2TIMGroupMemberInfo(), data));
    }

    /** Ends userID's login on this client, as a login elsewhere does. */
    public static void kickOffline(String userID) {
        endLogin(userID, V2TIMSDKListener::onKickedOffline);
    }

    /** Ends userID's login on this client, as an expired user sig does. */
    public static void expireUserSig(String userID) {
        endLogin(userID, V2TIMSDKListener::onUserSigExpired);
    }

    public static void dropLink() {
        linkUp = false;
        reportLink();
    }

    public static void restoreLink() {
        linkUp = true;
        reportLink();
    }

    /** Adds userID to the group; false when it is a member already. */
    static boolean addMember(String groupID, String userID) {
        return groupMembers.computeIfAbsent(groupID, id -> new HashSet<>()).add(userID);
    }

    /** Tells an initialised client that it is connecting, then whether the link holds. */
    static void reportLink() {
        final boolean up = linkUp;
        V2TIMManager.post(() -> {
            if (!V2TIMManager.getInstance().isInitialized()) {
                return;
            }
            for (V2TIMSDKListener l : V2TIMManager.getInstance().sdkListeners()) {
                l.onConnecting();
                if (up) {
                    l.onConnectSuccess();
                } else {
                    l.onConnectFailed(ERR_LINK_DOWN, "link down");
                }
            }
        });
    }

    private static void endLogin(final String userID, final Consumer<V2TIMSDKListener> event) {
        V2TIMManager.post(() -> {
            V2TIMManager im = V2TIMManager.getInstance();
            if (!userID.equals(im.loggedInUser())) {
                return;
            }
            im.endLogin();
            for (V2TIMSDKListener l : im.sdkListeners()) {
                event.accept(l);
            }
        });
    }

    /** A message sent while the link is down is lost. */
    private static void deliver(final String groupID, final Consumer<V2TIMSimpleMsgListener> message) {
        if (!linkUp) {
            return;
        }
        V2TIMManager.post(() -> {
            String user = V2TIMManager.getInstance().loggedInUser();
            Set<String> members = groupMembers.get(groupID);
            if (user == null || members == null || !members.contains(user)) {
                return;
            }
            for (V2TIMSimpleMsgListener l : V2TIMManager.getInstance().msgListeners()) {
                message.accept(l);
            }
        });
    }
}
