// Stand-in for AndroidX (merged class; EdgeToEdge navigation bar contrast) on the platform API.
package androidx.lifecycle;

import android.view.Window;

public final class j0_2 {
    public static void k(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
