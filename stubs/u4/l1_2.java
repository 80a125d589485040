// Stand-in for AndroidX Core (WindowInsetsCompat.Impl): reads the platform WindowInsets by type mask
// (the androidx type bits equal the platform's: status 1, navigation 2, caption 4, IME 8, cutout 128, overlays 512).
package u4;

import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;

public class l1_2 {
    final WindowInsets insets;

    l1_2(WindowInsets insets) {
        this.insets = insets;
    }

    /** getInsets(typeMask) */
    public l4.c_2 g(int typeMask) {
        if (insets == null) return new l4.c_2(0, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= 30) {
            Insets i = insets.getInsets(typeMask & 0x2FF);
            return new l4.c_2(i.left, i.top, i.right, i.bottom);
        }
        if ((typeMask & 8) != 0 && (typeMask & 7) == 0) return new l4.c_2(0, 0, 0, 0);
        return new l4.c_2(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }

    /** isVisible(typeMask) */
    public boolean q(int typeMask) {
        if (insets == null) return false;
        if (Build.VERSION.SDK_INT >= 30) return insets.isVisible(typeMask & 0x2FF);
        return false;
    }
}
