/*
 * Runs one of two deferred jobs, and the constructor that is used chooses the job by setting kind.
 * Kind 0 handles a server-forced logout for the chat realtime service. If the socket and auth
 * generation still match, it clears the stored auth vault, sends a session_kicked event to the web
 * layer, clears the session and always stops the service. Kind 1 forwards a capture-started
 * callback to the holder's CaptureCallback. The Object and long fields are reused by slot, with a
 * different meaning for each kind.
 */
package app.bridge;

public final class RealtimeTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Object source;
  public final long primaryLong;
  public final long secondaryLong;
  public final Object extra;

  public RealtimeTask(com.xq.app.ChatRealtimeService chatRealtimeService, okhttp3.WebSocket socketConnection, long generation, long userId, java.lang.String token) {
    this.kind = 0;
    this.target = chatRealtimeService;
    this.source = socketConnection;
    this.primaryLong = generation;
    this.secondaryLong = userId;
    this.extra = token;
  }

  public RealtimeTask(camera.CaptureHolder holder, android.hardware.camera2.CameraCaptureSession cameraCaptureSession, android.hardware.camera2.CaptureRequest captureRequest, long timestamp, long frameNumber) {
    this.kind = 1;
    this.target = holder;
    this.source = cameraCaptureSession;
    this.extra = captureRequest;
    this.primaryLong = timestamp;
    this.secondaryLong = frameNumber;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        var chatRealtimeService = (com.xq.app.ChatRealtimeService) this.target;
        var socketConnection = (okhttp3.WebSocket) this.source;
        var generation = this.primaryLong;
        var userId = this.secondaryLong;
        var token = (java.lang.String) this.extra;
        // A task posted for an older socket or an earlier authentication does nothing, so it
        // cannot end a newer session.
        if (socketConnection != chatRealtimeService.socket || generation != chatRealtimeService.authGeneration) {
          return;
        }
        try {
          // The event and the session clear happen only when clearAuthVaultIfMatch returns true.
          // Otherwise only the service stop in the finally block runs.
          if (app.bridge.CacheStore.clearAuthVaultIfMatch(chatRealtimeService.getApplicationContext(), token, userId)) {
            var event = new org.json.JSONObject();
            event.put("type", "session_kicked");
            event.put("authGeneration", generation);
            com.xq.app.UnreadBadgePlugin.dispatchChatToWeb(event.toString(), "", "", 0, 0, "", true);
            app.bridge.AuthSession.clearSession(chatRealtimeService.getApplicationContext(), true);
          }
        } catch (java.lang.Exception ignored) {
          // Failures are ignored; the service is stopped either way.
        } finally {
          // Stopping in finally means the service ends even when the vault check, the dispatch or
          // the session clear throws.
          chatRealtimeService.stopService();
        }
        return;
      default:
        var holder = (camera.CaptureHolder) this.target;
        var cameraCaptureSession = (android.hardware.camera2.CameraCaptureSession) this.source;
        var captureRequest = (android.hardware.camera2.CaptureRequest) this.extra;
        var timestamp = this.primaryLong;
        var frameNumber = this.secondaryLong;
        ((android.hardware.camera2.CameraCaptureSession.CaptureCallback) holder.callback).onCaptureStarted(cameraCaptureSession, captureRequest, timestamp, frameNumber);
        return;
    }
  }
}
