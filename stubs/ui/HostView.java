// Stand-in for Compose AndroidComposeView (hover-exit resend internals).
package ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class HostView extends View {
    public MotionEvent previousMotionEvent;
    public long lastEventTime;

    public HostView(Context context) {
        super(context);
    }

    /**
     * Empty: no event is sent, unlike Compose.
     */
    public void sendSimulatedEvent(MotionEvent event, int action, long eventTime, boolean forceHover) {}
}
