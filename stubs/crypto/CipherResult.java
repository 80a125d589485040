// Stand-in for AndroidX Biometric (CryptoObject holder): only the members the code calls.
package crypto;

public class CipherResult {
    public Object cipher;

    public CipherResult(int kind, Object cipher) {}
}
