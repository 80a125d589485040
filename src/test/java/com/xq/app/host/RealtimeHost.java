package com.xq.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import com.xq.app.ChatRealtimeService;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import server.StandInServer;

/** Realtime chat host lines: the chat server's part, the activity lifecycle, and Android's part in running ChatRealtimeService. */
public final class RealtimeHost {
    private static ServiceController<ChatRealtimeService> service;
    private static int startId;

    public static void register(Map<String, HostLine> lines) {
        // Android runs the service's start commands and destroys it once stopped; checked every 50 ms of looper time.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            public void run() {
                pumpServices();
                main.postDelayed(this, 50);
            }
        });
        // {"host":"push","text":"{...}"}: the chat server sends a text frame.
        lines.put("push", (line, host) -> {
            settle(3000, host.server()::connected);
            int before = host.page().messages().size();
            boolean sent = host.server().push(line.getString("text"));
            host.print("host push " + (sent ? "sent" : "not connected"));
            if (sent) settle(3000, () -> host.page().messages().size() > before);
        });
        // {"host":"close","code":4001,"reason":"..."}: the server closes the chat connection with a code.
        lines.put("close", (line, host) -> {
            boolean closed = host.server().close(line.getInt("code"), line.optString("reason", ""));
            host.print("host close " + line.getInt("code") + (closed ? "" : " (not connected)"));
            settle(3000, RealtimeHost::reacted);
        });
        // {"host":"drop"}: the connection is lost without a close frame.
        lines.put("drop", (line, host) -> {
            host.server().drop();
            host.print("host drop");
            settle(3000, RealtimeHost::reacted);
        });
        // {"host":"refuse","on":true}: the server answers chat connections with 503 until turned off.
        lines.put("refuse", (line, host) -> host.server().refuseChat(line.optBoolean("on", true)));
        lines.put("pause", (line, host) -> { host.controller().pause(); host.print("host pause"); });
        lines.put("resume", (line, host) -> { host.controller().resume(); host.print("host resume"); });
        // {"host":"notifications"}: the notifications the app has posted.
        lines.put("notifications", (line, host) -> {
            NotificationManager nm = (NotificationManager) host.context().getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
                Notification n = sbn.getNotification();
                host.print("notification " + sbn.getId() + " [" + n.getChannelId() + "] "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        });
        // {"host":"sent"}: the texts the app sent the chat server.
        lines.put("sent", (line, host) -> {
            settle(300, () -> false);
            host.print("sent " + host.server().received());
        });
        // {"host":"service"}: the realtime service's state.
        lines.put("service", (line, host) -> {
            ChatRealtimeService s = pumpServices();
            if (s != null && ChatRealtimeService.running) settle(2000, host.server()::connected);
            host.print("service " + (s == null ? "not running" : "running=" + ChatRealtimeService.running
                + " foreground=" + (shadowOf(s).getLastForegroundNotification() != null && !shadowOf(s).isForegroundStopped())
                + " reconnectAttempts=" + s.reconnectAttempts + " serverConnected=" + host.server().connected()));
        });
    }

    /** The app has reacted to a lost connection: stopped, or a reconnect is queued. */
    static boolean reacted() {
        ChatRealtimeService s = pumpServices();
        return s == null || !ChatRealtimeService.running || s.reconnectTask != null;
    }

    /** Runs the main looper's due tasks (no looper time passes) until done or maxMs of real time. */
    public static void settle(long maxMs, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            pumpServices();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
    }

    /** Android's part: runs the start commands sent to ChatRealtimeService and destroys it once stopped. Returns the live service. */
    public static ChatRealtimeService pumpServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (service != null && service.get().getApplication() != RuntimeEnvironment.getApplication()) service = null;
        String name = ChatRealtimeService.class.getName();
        // Stops sent since the last look come first (a stop of a service that is not running does nothing).
        boolean stop = false;
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            stop |= intent.getComponent() != null && name.equals(intent.getComponent().getClassName());
        }
        if (stop) destroy();
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (intent.getComponent() == null || !name.equals(intent.getComponent().getClassName())) continue;
            boolean created = service == null;
            if (created) service = Robolectric.buildService(ChatRealtimeService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            Notification n = shadowOf(service.get()).getLastForegroundNotification();
            if (created && n != null) System.out.println("service started in the foreground: "
                + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) destroy();
        return service == null ? null : service.get();
    }

    private static void destroy() {
        if (service == null) return;
        service.destroy();
        service = null;
        System.out.println("service stopped");
    }
}
