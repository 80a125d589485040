// Stand-in for AppCompat DropDownListView (hover runnable).
package widget;

import android.content.Context;
import android.widget.ListView;

public class PopupListView extends ListView {
    public Runnable hoverRunnable;

    public PopupListView(Context context) {
        super(context);
    }

    /**
     * Only calls super; AppCompat returns early while a hover runnable is pending and also
     * refreshes its selector.
     */
    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}
