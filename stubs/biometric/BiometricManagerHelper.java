// Stand-in for AndroidX Biometric (API 30 helpers): only the member the code calls.
package biometric;

import android.hardware.biometrics.BiometricManager;

public class BiometricManagerHelper {
    public static int canAuthenticate(BiometricManager manager, int authenticators) { return 0; }
}
