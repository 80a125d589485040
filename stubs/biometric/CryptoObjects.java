// Stand-in for AndroidX Biometric (CryptoObjectUtils): only the member the code calls.
package biometric;

import android.hardware.biometrics.BiometricPrompt;
import javax.crypto.Cipher;

public class CryptoObjects {
    public static BiometricPrompt.CryptoObject createCryptoObject(Cipher cipher) { return null; }
}
