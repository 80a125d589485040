// Stand-in for AndroidX Biometric (BiometricManager injector): only the members the code calls.
package device;

import android.content.Context;

public class DeviceContext {
    public Context context;

    public DeviceContext(Context context, int kind) {}
}
