// Stand-in for AppCompat SubMenuBuilder (parent menu, item).
package menus;

public abstract class SubMenuBuilder extends MenuBuilder {
    public MenuBuilder parentMenu;
    public Object menuItem;
}
