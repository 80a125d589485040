// Stand-in for AndroidX Core (ViewCompat.requestApplyInsets) on the platform API.
package views;

import android.view.View;

public final class InsetsRequests {
    public static void request(View view) {
        view.requestApplyInsets();
    }
}
