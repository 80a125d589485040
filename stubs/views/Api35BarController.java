// Stand-in for AndroidX Core (WindowInsetsControllerCompat.Impl35): as Impl30, on the platform insets controller.
package views;

import android.view.Window;

import bars.DecorController;

public class Api35BarController extends Api30BarController {
    public Api35BarController(Window window, DecorController controller) {
        super(window, controller);
    }
}
