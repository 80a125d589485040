// Stand-in for AndroidX Activity (EdgeToEdge status bar contrast) on the platform API.
package contrast;

import android.view.Window;

public final class ContrastEnforcement {
    public static void disable(Window window) {
        window.setStatusBarContrastEnforced(false);
    }
}
