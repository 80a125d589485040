// Stand-in for a Compose/AppCompat view with a clip outline: only the member the code calls.
package widget;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;

public class OutlinedView extends View {
    public Outline clipOutline;

    public OutlinedView(Context context) {
        super(context);
    }
}
