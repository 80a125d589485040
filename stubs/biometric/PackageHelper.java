// Stand-in for AndroidX Biometric (PackageUtils): only the member the code calls.
package biometric;

import android.content.pm.PackageManager;

public class PackageHelper {
    public static boolean hasBiometricFeature(PackageManager pm) { return false; }
}
