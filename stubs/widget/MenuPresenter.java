// Stand-in for AppCompat ActionMenuPresenter / BaseMenuPresenter (callback, current menu, showOverflowMenu).
package widget;

public class MenuPresenter {
    public menus.MenuCallback callback;
    public Object currentMenu;

    public boolean showOverflowMenu() { return false; }
}
