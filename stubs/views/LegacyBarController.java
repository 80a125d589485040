// Stand-in for AndroidX Core (WindowInsetsControllerCompat.Impl26): system UI flags on the decor view.
package views;

import android.view.View;
import android.view.Window;

import bars.BarAppearanceController;
import bars.DecorController;

public class LegacyBarController extends BarAppearanceController {
    final View decor;

    public LegacyBarController(Window window, DecorController controller) {
        this.decor = window.getDecorView();
    }

    @Override
    public void setLightStatusBars(boolean light) {
        set(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        set(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }

    /**
     * Flips only the decor flag; AndroidX also clears translucent-bar window flags and sets the
     * bar-background window flag when enabling light bars.
     */
    private void set(int flag, boolean on) {
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
