package app.callbacks;

import com.xq.app.ChatRealtimeService;
import com.xq.app.MainActivity;

/**
 * One Runnable for two posted tasks; the kind field picks the behaviour and target is cast to the
 * type that kind expects. Kind 28 is the chat reconnect, kind 29 resets the WebView text zoom.
 */
public final class ReconnectTask implements Runnable {
    public final int kind;
    public final Object target;

    public ReconnectTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 28:
                ChatRealtimeService service = (ChatRealtimeService) this.target;
                service.reconnectTask = null;
                // A stop that came after this task was queued wins.
                if (ChatRealtimeService.running) {
                    service.connect();
                }
                return;
            default:
                MainActivity.resetTextZoom((MainActivity) this.target);
                return;
        }
    }
}
