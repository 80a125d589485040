// Stand-in for AndroidX Core (ViewCompat.requestApplyInsets) on the platform API.
package viewsupport;

import android.view.View;

public final class ViewInsets {
    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
