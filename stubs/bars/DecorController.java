// Stand-in for AndroidX Core (SoftwareKeyboardControllerCompat): holds the decor view.
package bars;

import android.view.View;

public class DecorController {
    public final View view;

    public DecorController(View view) {
        this.view = view;
    }
}
