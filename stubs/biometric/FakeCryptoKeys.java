// Stand-in for AndroidX Biometric (fake crypto key helpers): only the members the code calls.
package biometric;

import android.security.keystore.KeyGenParameterSpec;
import java.security.InvalidAlgorithmParameterException;
import javax.crypto.KeyGenerator;

public class FakeCryptoKeys {
    /**
     * Returns null, unlike the AndroidX helper, which returns a new KeyGenParameterSpec.Builder.
     */
    public static KeyGenParameterSpec.Builder keyBuilder(String alias, int purposes) { return null; }

    public static void tryEnableDeviceCredentialUnlock(KeyGenParameterSpec.Builder builder) {}

    public static void configureUserAuth(KeyGenParameterSpec.Builder builder) {}

    public static KeyGenParameterSpec buildSpec(KeyGenParameterSpec.Builder builder) { return null; }

    public static void initKeyGenerator(KeyGenerator generator, KeyGenParameterSpec spec) throws InvalidAlgorithmParameterException {}
}
