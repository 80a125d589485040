// Stand-in for AndroidX Biometric (API 29 helpers): only the members the code calls.
package biometric;

import android.hardware.biometrics.BiometricManager;
import java.lang.reflect.Method;

public class BiometricCompat {
    public static Method findCanAuthenticateMethod() { return null; }

    public static int canAuthenticateCompat(BiometricManager manager) { return 0; }
}
