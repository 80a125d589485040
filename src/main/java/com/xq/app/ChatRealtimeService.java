/*
 * Keeps a chat WebSocket open in a foreground service for the signed-in user. onStartCommand
 * checks the intent against AuthSession, derives the auth token through CacheStore, posts an
 * ongoing notification and calls connect. connect replaces any existing socket with one driven by
 * a SocketListener that holds the user id, auth generation and token. Reconnect and heartbeat
 * tasks are posted on a main-looper handler; the static running flag gates reconnects, and
 * stopService and onDestroy cancel both tasks and close the socket. Static JSON helpers flatten
 * incoming message payloads and build notification preview text.
 */
package com.xq.app;

import app.callbacks.ReconnectTask;

import tasks.DispatchRunnable;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.bridge.AuthSession;
import app.bridge.CacheStore;
import app.bridge.SocketListener;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import notification.NotificationBuilder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONObject;

/**
 * Foreground service holding the chat WebSocket. Reconnect and heartbeat tasks run on {@link #handler}.
 */
public class ChatRealtimeService extends Service {
    public static final AtomicInteger liveCount = new AtomicInteger(0);

    /**
     * This is static, so it reflects whichever instance is live. It is set only after a start
     * request passes every check, and stopService and onDestroy clear it first.
     */
    public static volatile boolean running;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public ReconnectTask reconnectTask;
    public DispatchRunnable heartbeatTask;
    public int reconnectAttempts = 0;

    public OkHttpClient client;
    public volatile WebSocket socket;
    public volatile long authGeneration;
    public long userId;
    public String wsUrl;
    public String authToken;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /** Schedules the next connection attempt with exponential backoff, capped at 30 seconds. */
    public static void scheduleReconnect(ChatRealtimeService service) {
        // Does nothing once the service is stopped; an already queued reconnect is removed first,
        // so at most one is pending.
        if (!running) return;
        if (service.reconnectTask != null) {
            service.handler.removeCallbacks(service.reconnectTask);
            service.reconnectTask = null;
        }
        // The shift is clamped at 4, so attempts 0 to 3 wait 1 s, 2 s, 4 s and 8 s, and every
        // later attempt waits 16000 ms, below the 30000 ms cap.
        long exp = Math.min(4, service.reconnectAttempts);
        long base = 1000L * (1L << exp);
        long cap = 30000L;
        long delay = Math.min(cap, base);
        service.reconnectAttempts++;
        service.reconnectTask = new ReconnectTask(28, service);
        service.handler.postDelayed(service.reconnectTask, delay);
    }

    /**
     * Shallow-copies every top-level key of src into dst, overwriting existing keys; a key that
     * fails to copy is skipped without stopping the loop.
     */
    public static void mergeJson(JSONObject dst, JSONObject src) {
        Iterator<String> it = src.keys();
        while (it.hasNext()) {
            String k = it.next();
            try {
                dst.put(k, src.get(k));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the value of the first listed key that is present, non-null and convertible to a
     * long, trying getLong and then parsing its string form. Keys that fail both are passed over,
     * and 0 is returned when none qualify.
     */
    public static long optLongFirst(JSONObject o, String... keys) {
        for (String k : keys) {
            if (!o.has(k) || o.isNull(k)) continue;
            try {
                return o.getLong(k);
            } catch (Exception e) {
                try {
                    return Long.parseLong(String.valueOf(o.get(k)));
                } catch (Exception e2) {
                }
            }
        }
        return 0L;
    }

    /**
     * Flattens a message into one object in layers: top-level fields, then fields from data (an
     * object, or a string starting with a brace), then fields from content when it is an object or
     * a JSON string. Each layer overwrites earlier keys, and any parse failure returns what has
     * been gathered so far.
     */
    public static JSONObject normalizeMessage(JSONObject obj) {
        JSONObject out = new JSONObject();
        try {
            mergeJson(out, obj);
            Object data = obj.opt("data");
            if (data instanceof JSONObject) {
                mergeJson(out, (JSONObject) data);
            } else if (data instanceof String) {
                String t = ((String) data).trim();
                if (t.startsWith("{")) {
                    mergeJson(out, new JSONObject(t));
                }
            }
            Object content = out.opt("content");
            if (content instanceof String) {
                String t = ((String) content).trim();
                if (t.startsWith("{")) {
                    JSONObject inner = new JSONObject(t);
                    mergeJson(out, inner);
                    // Example: top-level content is hi, and data.content is a JSON string holding
                    // only contentType 2. The data merge replaced content with that string and the
                    // inner parse added contentType, so this step restores content to hi.
                    if (!inner.has("content") && obj.has("content") && obj.opt("content") instanceof String
                        && !obj.optString("content").trim().startsWith("{")) {
                        out.put("content", obj.optString("content"));
                    }
                }
            } else if (content instanceof JSONObject) {
                mergeJson(out, (JSONObject) content);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Text comes from contentText, then text, then content only if it is not JSON. contentType 2,
     * 3 and 4 return fixed media labels even when text exists, and a missing contentType counts as
     * 1.
     */
    public static String messagePreview(JSONObject msg) {
        String text = msg.optString("contentText", "").trim();
        if (text.isEmpty()) text = msg.optString("text", "").trim();
        if (text.isEmpty()) {
            Object content = msg.opt("content");
            if (content instanceof String) {
                String raw = ((String) content).trim();
                if (!raw.startsWith("{")) {
                    text = raw;
                }
            }
        }
        int contentType = msg.optInt("contentType", 1);
        if (contentType == 2) return "[图片]";
        if (contentType == 3) return "[语音]";
        if (contentType == 4) return "[视频]";
        if (text.isEmpty()) return "发来一条消息";
        return text;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A ping every 20 seconds keeps an idle socket alive, and a read timeout of 0 disables the
        // timeout so a quiet connection is not dropped between messages.
        builder.pingInterval(20L, TimeUnit.SECONDS);
        builder.readTimeout(0L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(20L, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        client = builder.build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when absent; an existing channel with this id keeps its
        // current settings.
        if (nm != null
            && nm.getNotificationChannel("xq_chat_keepalive_v1") == null) {
            NotificationChannel ch = new NotificationChannel(
                "xq_chat_keepalive_v1",
                "消息接收",
                NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("保持后台可接收好友消息");
            ch.setShowBadge(false);
            ch.enableVibration(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the sticky service; the service stays
        // alive without reconnecting.
        if (intent == null) {
            return START_STICKY;
        }
        if ("com.xq.app.chat.STOP".equals(intent.getAction())) {
            stopService();
            return START_NOT_STICKY;
        }
        String ws = intent.getStringExtra("wsUrl");
        long uid = intent.getLongExtra("userId", 0);
        if (uid <= 0) {
            stopService();
            return START_NOT_STICKY;
        }
        // A start request for any user other than the current session's stops the service.
        if (uid != AuthSession.sessionUserId) {
            stopService();
            return START_NOT_STICKY;
        }
        if (ws == null || ws.trim().isEmpty() || uid <= 0) {
            Log.w("ChatRealtime", "missing wsUrl/userId");
            stopService();
            return START_NOT_STICKY;
        }
        // Computed before the fields are overwritten: it is true on a fresh start or a user
        // switch, and only then does CacheStore advance the gap generation below.
        boolean changed = !running || userId != uid;
        wsUrl = ws.trim();
        userId = uid;
        authGeneration = intent.getLongExtra("authGeneration", 0);
        try {
            // A null token or an exception stops the service before it ever goes into the
            // foreground.
            authToken = CacheStore.computeSessionKey(getApplicationContext(), uid);
            if (authToken == null) {
                stopService();
                return START_NOT_STICKY;
            }
        } catch (Exception e) {
            stopService();
            return START_NOT_STICKY;
        }
        running = true;
        if (changed) {
            CacheStore.nextGapGeneration(getApplicationContext());
        }

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = null;
        if (launch != null) {
            pi = PendingIntent.getActivity(
                this,
                0,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }
        int iconRes = getResources().getIdentifier("ic_stat_message", "drawable", getPackageName());
        if (iconRes == 0) iconRes = android.R.drawable.stat_notify_chat;
        NotificationBuilder b = new NotificationBuilder(this, "xq_chat_keepalive_v1");
        b.notification.icon = iconRes;
        b.contentTitle = NotificationBuilder.limitLength("两念");
        b.contentText = NotificationBuilder.limitLength("消息接收中");
        b.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        b.silent = true;
        b.showWhen = false;
        b.priority = Notification.PRIORITY_MIN;
        b.category = Notification.CATEGORY_SERVICE;
        if (pi != null) b.contentIntent = pi;
        // Reached only when every check has passed, so a rejected start never posts the
        // notification.
        startForeground(88004001, b.build());
        connect();
        return START_STICKY;
    }

    /**
     * Opens the chat WebSocket: builds the upgrade request and enqueues it on a copy of the client
     * restricted to the WebSocket protocols.
     */
    public final void connect() {
        // Closing first keeps at most one socket per service, so a repeated start command does not
        // leave the old connection open.
        closeSocket();
        if (wsUrl == null) {
            return;
        }
        Log.i("ChatRealtime", "connecting...");
        Request request = new Request.Builder().url(wsUrl).build();
        // The listener captures the user id, auth generation and token as they are now, so new
        // values take effect only through another connect.
        SocketListener listener = new SocketListener(this, userId, authGeneration, authToken);
        socket = client.newWebSocket(request, listener);
    }

    public final void closeSocket() {
        if (socket != null) {
            try {
                // Code 1000 is the normal WebSocket closure; the field is cleared even if close
                // throws.
                socket.close(1000, "stop");
            } catch (Exception ignored) {
            }
            socket = null;
        }
    }

    public final void cancelHeartbeat() {
        if (heartbeatTask != null) {
            handler.removeCallbacks(heartbeatTask);
            heartbeatTask = null;
        }
    }

    public final void stopService() {
        // Cleared first so scheduleReconnect returns early from here on.
        running = false;
        if (reconnectTask != null) {
            handler.removeCallbacks(reconnectTask);
            reconnectTask = null;
        }
        cancelHeartbeat();
        closeSocket();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public final void onDestroy() {
        running = false;
        if (reconnectTask != null) {
            handler.removeCallbacks(reconnectTask);
            reconnectTask = null;
        }
        cancelHeartbeat();
        closeSocket();
        super.onDestroy();
    }
}
