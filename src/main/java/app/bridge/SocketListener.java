/*
 * Receives WebSocket events for ChatRealtimeService and ignores any that come from a socket other
 * than the service's current one. Open and message handling is posted to the service handler, so
 * reconnectAttempts and heartbeatTask are changed on that handler's thread. Incoming messages are
 * normalized, stored locally and forwarded to the web page, together with a decision on whether to
 * notify. Close code 4001 goes to RealtimeTask as a forced logout. Other closes and all failures
 * stop the heartbeat and schedule a reconnect, and they bump the gap generation first if the
 * service is running.
 */
package app.bridge;

import com.xq.app.ChatRealtimeService;
import com.xq.app.UnreadBadgePlugin;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import tasks.DispatchRunnable;

public final class SocketListener extends WebSocketListener {
  public final long userId;
  public final long generation;
  public final String token;
  public final ChatRealtimeService service;

  public SocketListener(ChatRealtimeService chatRealtimeService, long userId, long generation, String token) {
    this.service = chatRealtimeService;
    this.userId = userId;
    this.generation = generation;
    this.token = token;
  }

  @Override
  public final void onOpen(WebSocket webSocket, Response response) {
    service.handler.post(() -> {
      // The socket check runs inside the posted job, so an open from a socket that was replaced
      // before the handler runs is ignored.
      if (webSocket != service.socket) return;
      service.reconnectAttempts = 0;
      // Cancelling before scheduling keeps at most one heartbeat pending if open fires again.
      service.cancelHeartbeat();
      service.heartbeatTask = new DispatchRunnable(20, service);
      // The first heartbeat runs 25 seconds after the connection opens.
      service.handler.postDelayed(service.heartbeatTask, 25 * 1000L);
    });
  }

  @Override
  public final void onMessage(WebSocket webSocket, String text) {
    service.handler.post(() -> {
      if (webSocket != service.socket) return;
      org.json.JSONObject msg;
      try {
        // Unparseable text or a failed normalization drops the frame without logging.
        msg = ChatRealtimeService.normalizeMessage(new org.json.JSONObject(text));
      } catch (Exception e) {
        return;
      }
      String type = msg.optString("type", "");
      // The server's answer to the heartbeat is not a chat message.
      if (type.equals("pong")) return;
      // Any type containing "recall" is stored as a recall and is always sent silently.
      boolean isRecall = type.contains("recall");
      try {
        LocalChatStore.importMessageFromPayload(service.getApplicationContext(), userId, msg, isRecall);
      } catch (Exception e) {
        android.util.Log.w("ChatRealtime", "store failed: " + e);
      }
      String title = msg.optString("nickname", "").trim();
      // A blank or missing nickname falls back to a fixed title.
      if (title.isEmpty()) title = "两念";
      long conversationId = ChatRealtimeService.optLongFirst(msg, "conversationId", "conversation_id");
      long senderId = ChatRealtimeService.optLongFirst(msg, "senderId", "sender_id");
      // Only someone else's message notifies: a recall, a frame that is not a stored message and
      // the user's own echo go to the page alone.
      boolean silent = isRecall || conversationId <= 0 || senderId == userId
          || ChatRealtimeService.optLongFirst(msg, "messageId", "message_id", "id") <= 0;
      // The ids are narrowed to int for this call, so only their low 32 bits reach the page.
      UnreadBadgePlugin.dispatchChatToWeb(msg.toString(), title, ChatRealtimeService.messagePreview(msg),
          (int) conversationId, (int) senderId, msg.optString("avatar", ""), silent);
    });
  }

  @Override
  public final void onClosing(WebSocket webSocket, int code, String reason) {
    // The close and failure paths check the socket on the calling thread instead of posting to the
    // handler first.
    if (webSocket != this.service.socket) {
      return;
    }
    if (code == 4001) {
      // This path returns without scheduling a reconnect; the posted task decides whether to clear
      // the session, and then it stops the service.
      this.service.handler.post(new RealtimeTask(this.service, webSocket, this.generation, this.userId, this.token));
      return;
    }
    android.util.Log.w("ChatRealtime", "ws closed " + code);
    if (ChatRealtimeService.running) {
      app.bridge.CacheStore.nextGapGeneration(this.service.getApplicationContext());
    }
    this.service.cancelHeartbeat();
    ChatRealtimeService.scheduleReconnect(this.service);
  }

  @Override
  public final void onFailure(WebSocket webSocket, java.lang.Throwable exc, Response response) {
    if (webSocket != this.service.socket) {
      return;
    }
    var sb = new java.lang.StringBuilder("ws failure: ");
    sb.append(exc.getClass().getSimpleName());
    sb.append(" http=");
    // response is null when the failure came without an HTTP response, and it is then logged as
    // http=none.
    if (response != null) {
      sb.append(response.code());
    } else {
      sb.append("none");
    }
    android.util.Log.w("ChatRealtime", sb.toString());
    if (ChatRealtimeService.running) {
      app.bridge.CacheStore.nextGapGeneration(this.service.getApplicationContext());
    }
    this.service.cancelHeartbeat();
    ChatRealtimeService.scheduleReconnect(this.service);
  }
}
