// Stand-in for AndroidX Core (OnApplyWindowInsetsListener).
package u4;

import android.view.View;

public interface l_2 {
    o1_2 s(View view, o1_2 insets);
}
