// Stand-in for AppCompat AppCompatDelegateImpl (window, dismissPopups).
package actionbar;

import android.view.Window;

public class ActionBarDelegate {
    public Window window;

    public void dismissPopups(menus.MenuBuilder menu) {}
}
