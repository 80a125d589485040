// Stand-in for AppCompat ActionMenuView (its presenter field).
package androidx.appcompat.widget;

public class ActionMenuView {
    public widget.MenuPresenter m0;
}
