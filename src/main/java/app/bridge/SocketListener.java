package app.bridge;

import com.xq.app.ChatRealtimeService;

public final class SocketListener {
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

  public final void onSocketClosed(socket.SocketConnection socketConnection, int code) {
    // Ignores events from a socket that has since been replaced.
    if (socketConnection != this.service.socket) {
      return;
    }
    // Code 4001 goes to a RealtimeTask on the service handler and schedules no reconnect.
    if (code == 4001) {
      var owner = this.service;
      long currentUserId = this.userId;
      long currentGeneration = this.generation;
      var currentToken = this.token;
      owner.handler.post(new RealtimeTask(owner, socketConnection, currentGeneration, currentUserId, currentToken));
      return;
    }
    android.util.Log.w("ChatRealtime", "ws closed " + code);
    // The gap generation advances only while the service is running; the heartbeat is cancelled
    // and a reconnect scheduled either way.
    if (ChatRealtimeService.running) {
      app.bridge.CacheStore.nextGapGeneration(this.service.getApplicationContext());
    }
    this.service.cancelHeartbeat();
    ChatRealtimeService.scheduleReconnect(this.service);
  }

  public final void onSocketFailure(transport.ConfigResult connection, java.lang.Exception exc, socket.SocketResponse socketResponse) {
    if (connection != this.service.socket) {
      return;
    }
    var sb = new java.lang.StringBuilder("ws failure: ");
    sb.append(exc.getClass().getSimpleName());
    sb.append(" http=");
    // The response may be null, in which case the log shows "none".
    if (socketResponse != null) {
      var valueOf = java.lang.Integer.valueOf(socketResponse.code);
      sb.append(valueOf);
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
