package com.xq.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import notification.NotificationBuilder;

/**
 * 聊天实时服务的启停，以及把服务收到的消息交给网页（应用不在前台时另发通知）。
 */
@CapacitorPlugin(name = "UnreadBadge")
public class UnreadBadgePlugin extends Plugin {
    /** The loaded instance; events from the service go through it. */
    public static volatile UnreadBadgePlugin instance;
    public static volatile Context appContext;

    @Override
    public void load() {
        instance = this;
        appContext = getContext().getApplicationContext();
    }

    /**
     * Hands one realtime event to the web as "chatRealtime". While the app is not resumed and
     * silent is false, a message notification with the title and preview is posted as well.
     */
    public static void dispatchChatToWeb(String json, String title, String preview, int conversationId, int senderId, String avatar, boolean silent) {
        UnreadBadgePlugin plugin = instance;
        if (plugin != null) {
            try {
                plugin.notifyListeners("chatRealtime", new JSObject(json), true);
            } catch (Exception ignored) {
            }
        }
        Context ctx = appContext;
        if (MainActivity.resumed || silent || ctx == null) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel("xq_chat_message_v1") == null) {
            nm.createNotificationChannel(new NotificationChannel("xq_chat_message_v1", "好友消息", NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationBuilder b = new NotificationBuilder(ctx, "xq_chat_message_v1");
        b.notification.icon = android.R.drawable.stat_notify_chat;
        b.contentTitle = NotificationBuilder.limitLength(title);
        b.contentText = NotificationBuilder.limitLength(preview);
        b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        b.priority = Notification.PRIORITY_HIGH;
        b.category = Notification.CATEGORY_MESSAGE;
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch != null) {
            b.contentIntent = PendingIntent.getActivity(ctx, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // One notification per conversation; a newer message replaces the older one.
        nm.notify("chat", conversationId != 0 ? conversationId : senderId, b.build());
    }

    /** Starts the realtime service for the signed-in user (wsUrl, userId, authGeneration). */
    @PluginMethod
    public void startChatRealtime(PluginCall call) {
        Intent intent = new Intent(getContext(), ChatRealtimeService.class);
        intent.putExtra("wsUrl", call.getString("wsUrl", ""));
        intent.putExtra("userId", call.getLong("userId", 0L));
        intent.putExtra("authGeneration", call.getLong("authGeneration", 0L));
        try {
            getContext().startForegroundService(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("启动消息服务失败", e);
        }
    }

    @PluginMethod
    public void stopChatRealtime(PluginCall call) {
        Intent intent = new Intent(getContext(), ChatRealtimeService.class).setAction("com.xq.app.chat.STOP");
        try {
            // Only a running service needs the stop command.
            if (ChatRealtimeService.running) getContext().startService(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("停止消息服务失败", e);
        }
    }
}
