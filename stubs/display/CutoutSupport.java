// Stand-in for AndroidX Activity (EdgeToEdge display cutout mode) on the platform API.
package display;

import android.os.Build;
import android.view.WindowManager;

public final class CutoutSupport {
    public static void configure(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
