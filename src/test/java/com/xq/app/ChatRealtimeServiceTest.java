/*
 * Exercises ChatRealtimeService under Robolectric. One end-to-end test drives it from a page
 * through the AuthVault, ChatStore and UnreadBadge plugins against StandInServer, and the other
 * tests call its static helpers and reconnect scheduling directly. The end-to-end test is one
 * ordered script: connect, receive, notify while paused, heartbeat, drop and reconnect, then kick.
 * Each step waits with RealtimeHost.settle before it asserts, because the socket work finishes
 * asynchronously. ChatRealtimeService.running is a static flag shared by every test, so setUp
 * resets it and the auth session before each test runs.
 */
package com.xq.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import app.bridge.AuthSession;
import app.bridge.SocketListener;
import com.getcapacitor.JSObject;
import com.xq.app.host.Page;
import com.xq.app.host.RealtimeHost;
import java.lang.reflect.Proxy;
import keystore.AndroidKeyStoreProvider;
import okhttp3.WebSocket;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import server.StandInServer;

/** the realtime chat service, started from the web, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ChatRealtimeServiceTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // Before AuthSession's client is built, so that it trusts the stand-in's certificate.
        server = StandInServer.start();
        // Each test starts with a server that answers and accepts chat connections, whatever an
        // earlier test left set.
        server.answering(true);
        server.refuseChat(false);
        // The reconnect test sets this static flag to true directly, so it is cleared here before
        // the next test starts.
        ChatRealtimeService.running = false;
        AuthSession.clearSession(RuntimeEnvironment.getApplication(), false);
    }

    /**
     * Calls one plugin method the way the page would. It fails with the method name and the whole
     * answer when success is false, and otherwise returns the answer for further checks.
     */
    private static JSObject ok(Page page, String plugin, String method, String json) throws Exception {
        JSObject answer = page.call(plugin, method, new JSONObject(json));
        assertTrue(method + " " + answer, answer.getBoolean("success"));
        return answer;
    }

    @Test
    public void serviceConnectsStoresAndPassesMessagesBeatsReconnectsAndEndsOnKick() throws Exception {
        // The server accepts only tokens registered here, so user 42's connection and session need
        // tk42.
        server.addToken("tk42", 42);
        // setup() takes the activity through to resumed, so its Capacitor bridge exists for the
        // page calls.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Page page = new Page(controller.get().getBridge());
        ok(page, "AuthVault", "write", "{\"credential\":{\"userId\":42,\"tenantId\":\"1\",\"accessToken\":\"tk42\"}}");
        ok(page, "ChatStore", "openSession", "{\"userId\":42,\"token\":\"tk42\"}");
        // A successful startChatRealtime only queues the service; pumpServices then returns the
        // started instance, and it returns null once the service has stopped.
        ok(page, "UnreadBadge", "startChatRealtime", "{\"wsUrl\":\"" + server.wsUrl() + "\",\"userId\":42,\"authGeneration\":3}");
        ChatRealtimeService service = RealtimeHost.pumpServices();
        assertNotNull(service);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The heartbeat task is set only once the socket is open, so waiting for it too means the
        // connection is fully up.
        RealtimeHost.settle(5000, () -> server.connected() && service.heartbeatTask != null);
        assertTrue(server.connected());

        // A pushed message is stored and handed to the web.
        server.push("{\"type\":\"chat\",\"data\":{\"conversationId\":7,\"messageId\":100,\"senderId\":9,\"nickname\":\"小王\",\"content\":\"你好\"}}");
        // Events accumulate for the whole test. After the four chat frames, the kick event is the
        // fifth entry, index 4.
        RealtimeHost.settle(3000, () -> page.events("chatRealtime").size() == 1);
        assertEquals("你好", page.events("chatRealtime").get(0).getJSONObject("data").getString("content"));
        JSObject listed = ok(page, "ChatStore", "listMessages", "{\"userId\":42,\"conversationId\":7}");
        assertTrue(listed.toString(), listed.toString().contains("你好"));

        // While paused, a message also posts a notification with its preview.
        controller.pause();
        // This frame has no type or data wrapper, and contentType 2 with no content. Its
        // notification text is the placeholder asserted below.
        server.push("{\"conversationId\":7,\"messageId\":101,\"senderId\":9,\"contentType\":2,\"nickname\":\"小王\"}");
        RealtimeHost.settle(3000, () -> page.events("chatRealtime").size() == 2);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is tagged "chat" and its id is the conversation id, 7 here.
        Notification posted = shadowOf(nm).getNotification("chat", 7);
        assertEquals("[图片]", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A frame without a message id and the user's own echo reach the page but notify nothing.
        server.push("{\"type\":\"typing\",\"conversationId\":8,\"senderId\":9}");
        // Sender 42 is the signed-in user, so this frame is the user's own echo.
        server.push("{\"conversationId\":9,\"messageId\":102,\"senderId\":42,\"content\":\"我\"}");
        RealtimeHost.settle(3000, () -> page.events("chatRealtime").size() == 4);
        assertNull(shadowOf(nm).getNotification("chat", 8));
        assertNull(shadowOf(nm).getNotification("chat", 9));
        controller.resume();
        // The received messages wait as pending sync acks.
        JSObject acks = ok(page, "ChatStore", "listPendingSyncAcks", "{\"userId\":42}");
        // Message 101 was received and not yet reported, so it is listed as a pending ack.
        assertTrue(acks.toString(), acks.toString().contains("{\"conversationId\":7,\"messageId\":101}"));

        // The heartbeat goes out after 25 s of looper time.
        assertFalse(server.received().contains("{\"type\":\"ping\"}"));
        // Advances looper time by 25 s so that the scheduled heartbeat fires.
        page.run(25000);
        RealtimeHost.settle(3000, () -> server.received().contains("{\"type\":\"ping\"}"));
        assertTrue(server.received().toString(), server.received().contains("{\"type\":\"ping\"}"));

        // A dropped connection is retried after 1 s, and the count resets once open.
        server.drop();
        // The drop first sets reconnectTask and counts one attempt; the 1 s retry then runs once
        // page.run(1000) advances the looper.
        RealtimeHost.settle(3000, () -> service.reconnectTask != null);
        assertEquals(1, service.reconnectAttempts);
        page.run(1000);
        RealtimeHost.settle(5000, () -> server.connected() && service.reconnectAttempts == 0);
        assertEquals(0, service.reconnectAttempts);

        // Kicked: vault and session cleared, the web told, the service stopped.
        server.close(4001, "kicked");
        RealtimeHost.settle(5000, () -> RealtimeHost.pumpServices() == null);
        assertFalse(ChatRealtimeService.running);
        assertNull(RealtimeHost.pumpServices());
        assertEquals(0, AuthSession.sessionUserId);
        assertEquals("session_kicked", page.events("chatRealtime").get(4).getJSONObject("data").getString("type"));
        assertFalse(ok(page, "AuthVault", "read", "{}").getJSONObject("data").has("credential"));
    }

    @Test
    public void normalizeMessageFlattensDataAndContentKeepingPlainText() throws Exception {
        // The data field is a JSON string, and the content inside it is another JSON string
        // holding mediaUrl. Both layers are parsed and flattened into one object.
        JSONObject m = ChatRealtimeService.normalizeMessage(new JSONObject(
            "{\"type\":\"chat\",\"content\":\"hi\",\"data\":\"{\\\"conversationId\\\":5,\\\"content\\\":\\\"{\\\\\\\"mediaUrl\\\\\\\":\\\\\\\"a.jpg\\\\\\\"}\\\"}\"}"));
        assertEquals(5, m.getInt("conversationId"));
        assertEquals("a.jpg", m.getString("mediaUrl"));
        // The unpacked content had no own "content": the top-level plain text is kept.
        assertEquals("hi", m.getString("content"));
        // A bad layer stops merging but keeps what came before.
        assertEquals("chat", ChatRealtimeService.normalizeMessage(new JSONObject("{\"type\":\"chat\",\"data\":\"{bad\"}")).getString("type"));
    }

    @Test
    public void messagePreviewAndOptLongFirst() throws Exception {
        // contentType 3 picks its placeholder even though text is present.
        assertEquals("[语音]", ChatRealtimeService.messagePreview(new JSONObject("{\"contentType\":3,\"text\":\"x\"}")));
        // Content that is itself a JSON object yields the generic placeholder rather than raw
        // JSON.
        assertEquals("发来一条消息", ChatRealtimeService.messagePreview(new JSONObject("{\"content\":\"{\\\"a\\\":1}\"}")));
        // The fields are tried in order, and blank ones are skipped: contentText " " is blank, so
        // text " b " is taken and trimmed to "b", and content is never reached.
        assertEquals("b", ChatRealtimeService.messagePreview(new JSONObject("{\"contentText\":\" \",\"text\":\" b \",\"content\":\"c\"}")));
        // A JSON null is skipped, and the string "42" in the next key is parsed as a number.
        assertEquals(42, ChatRealtimeService.optLongFirst(new JSONObject("{\"id\":null,\"uid\":\"42\"}"), "id", "uid"));
        // "x" cannot be parsed and "none" is absent, so the result falls back to 0.
        assertEquals(0, ChatRealtimeService.optLongFirst(new JSONObject("{\"id\":\"x\"}"), "id", "none"));
    }

    @Test
    public void reconnectBacksOffToSixteenSecondsAndStaleSocketsAreIgnored() throws Exception {
        // The service is created but not started, and running is still false from setUp.
        ChatRealtimeService service = Robolectric.buildService(ChatRealtimeService.class).create().get();
        ChatRealtimeService.scheduleReconnect(service);
        assertNull("nothing queued while stopped", service.reconnectTask);
        ChatRealtimeService.running = true;
        ChatRealtimeService.scheduleReconnect(service);
        // The delay is the next scheduled main-looper time minus the current uptime: 1000 ms for
        // the first retry.
        assertEquals(1000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        service.reconnectAttempts = 5;
        ChatRealtimeService.scheduleReconnect(service);
        // With reconnectAttempts set to 5, the scheduled delay is 16000 ms.
        assertEquals(16000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());

        // These are two distinct proxies, and only current is the service's socket, so every event
        // from stale must be ignored.
        WebSocket current = socket(), stale = socket();
        service.socket = current;
        SocketListener listener = new SocketListener(service, 42, 0, "t");
        listener.onOpen(stale, null);
        listener.onClosing(stale, 1006, "");
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at 6, the 5 set above plus one from the last scheduleReconnect. The
        // stale open did not reset it to 0 or start a heartbeat, and the stale close queued no
        // retry.
        assertEquals(6, service.reconnectAttempts);
        assertNull(service.heartbeatTask);
        service.stopService();
    }

    /**
     * Builds a WebSocket proxy whose equals is identity, so two proxies never compare equal.
     * Methods returning boolean answer true, and every other method returns null.
     */
    private static WebSocket socket() {
        return (WebSocket) Proxy.newProxyInstance(WebSocket.class.getClassLoader(), new Class<?>[] {WebSocket.class},
            (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : method.getReturnType() == boolean.class ? true : null);
    }
}
