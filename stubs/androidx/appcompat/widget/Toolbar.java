// Stand-in for AppCompat Toolbar (its menu view field).
package androidx.appcompat.widget;

public class Toolbar {
    public ActionMenuView a;
}
