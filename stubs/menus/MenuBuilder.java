// Stand-in for AppCompat MenuBuilder (getRootMenu, close).
package menus;

import android.view.Menu;

public abstract class MenuBuilder implements Menu {
    public MenuBuilder getRootMenu() { return null; }

    public void close(boolean closeAll) {}
}
