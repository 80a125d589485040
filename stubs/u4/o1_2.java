// Stand-in for AndroidX Core (WindowInsetsCompat): wraps the platform WindowInsets; b is CONSUMED.
package u4;

import android.view.WindowInsets;

public class o1_2 {
    public static final o1_2 b = new o1_2(null);

    public final l1_2 a;

    public o1_2(WindowInsets insets) {
        this.a = new l1_2(insets);
    }

    /** The platform insets, null for CONSUMED. */
    public WindowInsets toWindowInsets() {
        return a.insets;
    }

    /** System window inset bottom. */
    public int a() {
        return a.insets == null ? 0 : a.insets.getSystemWindowInsetBottom();
    }

    /** System window inset top. */
    public int d() {
        return a.insets == null ? 0 : a.insets.getSystemWindowInsetTop();
    }
}
