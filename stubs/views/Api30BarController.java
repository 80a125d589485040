// Stand-in for AndroidX Core (WindowInsetsControllerCompat.Impl30): the platform insets controller.
package views;

import android.view.Window;
import android.view.WindowInsetsController;

import bars.BarAppearanceController;
import bars.DecorController;

public class Api30BarController extends BarAppearanceController {
    final Window window;

    /**
     * Ignores the controller argument, which AndroidX keeps.
     */
    public Api30BarController(Window window, DecorController controller) {
        this.window = window;
    }

    @Override
    public void setLightStatusBars(boolean light) {
        set(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        set(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }

    private void set(int appearance, boolean on) {
        window.getInsetsController().setSystemBarsAppearance(on ? appearance : 0, appearance);
    }
}
