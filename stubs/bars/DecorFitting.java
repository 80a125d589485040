// Stand-in for AndroidX Core (WindowCompat.setDecorFitsSystemWindows) on the platform API.
package bars;

import android.os.Build;
import android.view.View;
import android.view.Window;

public final class DecorFitting {
    public static void setFitsSystemWindows(Window window, boolean fits) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(fits);
            return;
        }
        View decor = window.getDecorView();
        // Adds LAYOUT_FULLSCREEN too, whereas the AndroidX pre-30 path toggles only LAYOUT_STABLE
        // and LAYOUT_HIDE_NAVIGATION.
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(fits ? flags & ~layoutFlags : flags | layoutFlags);
    }
}
