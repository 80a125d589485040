// Stand-in for AndroidX Biometric (KeyguardUtils): only the members the code calls.
package biometric;

import android.app.KeyguardManager;
import android.content.Context;

public class KeyguardHelper {
    public static KeyguardManager getKeyguardManager(Context context) { return null; }

    public static boolean isDeviceSecure(KeyguardManager manager) { return false; }
}
