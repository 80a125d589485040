// Stand-in for AndroidX Biometric (BiometricManager): only the members the code calls.
package app.callbacks;

import android.hardware.biometrics.BiometricManager;

public class BiometricChecker {
    public BiometricManager manager;
    public Object deviceContext;

    public BiometricChecker(device.DeviceContext deviceContext) {}

    public int fallbackStatus() { return 0; }
}
