// Stand-in for AndroidX Core (ViewCompat.setOnApplyWindowInsetsListener) on the platform API.
package views;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListeners {
    public static void set(View view, u4.l_2 listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        // Unlike AndroidX, the insets given to the listener are wrapped without the view, so they
        // carry no root-view insets.
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            WindowInsets result = listener.s(v, new u4.o1_2(insets)).toWindowInsets();
            if (result != null) return result;
            return Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
        });
    }
}
