/*
 * Checks ChatServerV2 against the stubbed IM SDK under Robolectric: each test connects, drives the
 * simulated service through V2TIMServer, drains the main looper, then compares the callbacks the
 * Recorder logged, in order, and getState(). The stub posts every answer and event to the main
 * looper, so idle() must run after each action before anything is asserted. The stub manager and
 * server keep static state across tests, which is why each test instance uses its own user ID and
 * tearDown shuts down every server it made.
 */
package com.pelvador.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvador.chat.ConnectServerV2.JoinState;
import com.pelvador.chat.ConnectServerV2.NetState;
import com.tencent.imsdk.v2.V2TIMServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatServerV2Test {
    /**
     * Turns each callback into one string so that a whole run can be compared as an ordered list;
     * a group report adds " error" when errCode is non-zero, so a failed join of group "" logs
     * "STATE_JOIN_GROUP_FAILED  error", with two spaces.
     */
    private static class Recorder implements ConnectServerV2.EventCallback {
        final List<String> events = new ArrayList<>();

        public void onStateChanged(NetState state) {
            events.add(state.name());
        }

        public void onMsg(String groupId, String msg) {
            events.add("msg " + groupId + " " + msg);
        }

        public void onInit(String message) {
            events.add("init " + message);
        }

        public void onLoginState(JoinState state, int errCode, String errMessage) {
            events.add(state.name());
        }

        public void onGroupState(JoinState state, String groupId, int errCode, String errMessage) {
            events.add(state + " " + groupId + (errCode == 0 ? "" : " error"));
        }
    }

    /**
     * Group membership in the stub server is static and outlasts a test, so a fresh user makes the
     * first join of a group succeed rather than answer 10013.
     */
    private final String user = "user" + System.nanoTime();
    private final Recorder recorder = new Recorder();
    private final List<String> events = recorder.events;
    /**
     * Every server made through connect is kept here so tearDown can disconnect and destroy it,
     * since the stub manager is one shared instance.
     */
    private final List<ChatServerV2> servers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ChatServerV2 server : servers) {
            server.disconnect();
            server.destory();
        }
        // Runs the answers that disconnect and destory posted, so they cannot land in the next
        // test.
        idle();
    }

    private static void idle() {
        // Robolectric holds posted Handler tasks until the looper is idled; without this no stub
        // answer or event would reach the callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VHChatServerV2Def.ConnectConfigInfo config(String appId, String sig, String... groups) {
        VHChatServerV2Def.ConnectConfigInfo config = new VHChatServerV2Def.ConnectConfigInfo();
        config.context = RuntimeEnvironment.getApplication();
        config.sdk_app_id = appId;
        config.user_id = user;
        config.user_sig = sig;
        for (String group : groups) {
            config.group_list.put(group, "AVChatRoom");
        }
        return config;
    }

    private ChatServerV2 connect(ConnectServerV2.EventCallback callback, VHChatServerV2Def.ConnectConfigInfo config) {
        ChatServerV2 server = new ChatServerV2();
        servers.add(server);
        server.setEventCallback(callback);
        server.connect(config);
        // Idling here lets init, login and the joins finish before the caller looks at events.
        idle();
        return server;
    }

    private ChatServerV2 connect(String... groups) {
        // A positive app ID passes initSDK, and a non-empty sig passes login.
        return connect(recorder, config("1400000001", "sig", groups));
    }

    @Test
    public void connectJoinsEveryGroupThenReportsSuccessOnce() {
        ChatServerV2 server = connect("g1", "g2");
        // The link is up before any group is joined: that is no CONNECTED report.
        assertEquals(Arrays.asList("STATE_CONNECTING", "STATE_JOIN_GROUP_SUCCESS g2"), events);
        assertEquals(NetState.STATE_CONNECTED, server.getState());
    }

    @Test
    public void onlyMessagesOfListedGroupsReachOnMsg() {
        // This first server, with a throwaway recorder, logs the user in and makes it a member of
        // g1 and g2 in the stub server.
        connect(new Recorder(), config("1400000001", "sig", "g1", "g2"));
        // Already logged in: joins straight away, and g1 answers 10013.
        connect("g1");
        // No STATE_CONNECTING appears because the stub reports the link only on the manager's
        // first init, which the first server already did.
        assertEquals(Arrays.asList("STATE_JOIN_GROUP_SUCCESS g1"), events);
        events.clear();
        V2TIMServer.pushGroupTextMessage("g1", "hello");
        V2TIMServer.pushGroupCustomMessage("g1", "你好".getBytes(StandardCharsets.UTF_8));
        // The user is a member of g2, so the stub delivers both g2 messages; only ChatServerV2's
        // own group list can keep them from onMsg.
        V2TIMServer.pushGroupTextMessage("g2", "not listed");
        V2TIMServer.pushGroupCustomMessage("g2", "not listed".getBytes(StandardCharsets.UTF_8));
        idle();
        assertEquals(Arrays.asList("msg g1 hello", "msg g1 你好"), events);
    }

    @Test
    public void aDroppedAndRestoredLinkReachesOnStateChanged() {
        ChatServerV2 server = connect("g1");
        events.clear();
        // Each call posts onConnecting followed by onConnectFailed or onConnectSuccess, giving the
        // four states expected below.
        V2TIMServer.dropLink();
        V2TIMServer.restoreLink();
        idle();
        assertEquals(Arrays.asList("STATE_CONNECTING", "STATE_DISCONNECT", "STATE_CONNECTING", "STATE_CONNECTED"), events);
        assertEquals(NetState.STATE_CONNECTED, server.getState());
    }

    @Test
    public void sigExpiryAndKickOffReachOnStateChanged() {
        VHChatServerV2Def.ConnectConfigInfo config = config("1400000001", "sig", "g1");
        ChatServerV2 server = connect(recorder, config);
        events.clear();
        // The stub ends the login only when this user is the one logged in, then calls
        // onUserSigExpired.
        V2TIMServer.expireUserSig(user);
        idle();
        assertEquals(NetState.STATE_DISCONNECT, server.getState());
        // Membership of g1 survived the expiry, so this join answers 10013 and is still expected
        // as a success.
        server.connect(config);
        idle();
        V2TIMServer.kickOffline(user);
        idle();
        assertEquals(Arrays.asList("STATE_SIG_EXPIRED", "STATE_JOIN_GROUP_SUCCESS g1", "STATE_KICK_OFF"), events);
        assertEquals(NetState.STATE_KICK_OFF, server.getState());
    }

    @Test
    public void afterDisconnectNothingArrivesAndConnectWorksAgain() {
        VHChatServerV2Def.ConnectConfigInfo config = config("1400000001", "sig", "g1");
        ChatServerV2 server = connect(recorder, config);
        server.disconnect();
        events.clear();
        // The link is up again before the push, so nothing reaches the recorder only because of
        // the disconnect.
        V2TIMServer.dropLink();
        V2TIMServer.restoreLink();
        V2TIMServer.pushGroupTextMessage("g1", "missed");
        idle();
        assertEquals(NetState.STATE_DISCONNECT, server.getState());
        assertTrue(events.isEmpty());

        // The user is still a member of g1, so the join answers 10013.
        server.connect(config);
        idle();
        V2TIMServer.pushGroupTextMessage("g1", "back");
        idle();
        assertEquals(Arrays.asList("STATE_JOIN_GROUP_SUCCESS g1", "msg g1 back"), events);
        assertEquals(NetState.STATE_CONNECTED, server.getState());
    }

    @Test
    public void afterDestoryMessagesNoLongerArrive() {
        ChatServerV2 server = connect("g1");
        events.clear();
        server.destory();
        V2TIMServer.pushGroupTextMessage("g1", "missed");
        idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void aNonPositiveAppIdIsAnInitError() {
        // "0" fails initSDK's check for an app ID above zero; the entry is "init " followed by the
        // message "init error".
        ChatServerV2 server = connect(recorder, config("0", "sig", "g1"));
        assertEquals(Arrays.asList("init init error"), events);
        assertEquals(NetState.STATE_DISCONNECT, server.getState());
    }

    @Test
    public void anEmptyUserSigFailsTheLogin() {
        // The stub login answers an error for an empty sig.
        ChatServerV2 server = connect(recorder, config("1400000001", "", "g1"));
        assertEquals(Arrays.asList("STATE_CONNECTING", "STATE_LOGIN_FAILED"), events);
        assertEquals(NetState.STATE_DISCONNECT, server.getState());
    }

    @Test
    public void aFailedJoinIsReportedAndStopsTheSuccessReport() {
        // The stub answers an error for the empty group ID, and the test expects no success report
        // for g1 afterwards.
        connect("", "g1");
        assertEquals(Arrays.asList("STATE_CONNECTING", "STATE_JOIN_GROUP_FAILED  error"), events);
    }
}
