// Stand-in for AndroidX Core (ContextCompat.checkSelfPermission): only the member the code calls.
package compat;

import android.content.Context;

public class PermissionChecker {
    public static int checkPermission(Context context, String permission) { return 0; }
}
