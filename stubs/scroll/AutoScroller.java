// Stand-in for AndroidX Core AutoScrollHelper (ListViewAutoScrollHelper) internals.
package scroll;

import android.widget.ListView;

public class AutoScroller {
    public widget.PopupListView view;
    public ScrollAnimator animator;
    public boolean animating;
    public boolean needsReset;
    public boolean needsCancel;
    public ListView listView;

    /**
     * Always false; AndroidX checks if scrolling continues.
     */
    public boolean shouldAnimate() { return false; }
}
