/*
 * Turns permission alias strings into status strings ("granted", "denied", "prompt",
 * "prompt-with-rationale" or "not-applicable") for the settings plugin. getPermissionStatus
 * switches on the alias. Runtime permissions go through the plugin's PermissionState and
 * toPermissionState. Battery optimization, exact alarms, and notifications and photo access on
 * older releases query system services directly. Biometrics runs a check that depends on the API
 * level and produces an integer status, which is then mapped. Unknown aliases, and features the
 * running API level lacks, give "not-applicable".
 */
package app.permission;

import app.callbacks.BiometricChecker;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.capacitor.appsettings.AppSettingsPlugin;
import com.getcapacitor.PermissionState;
import com.xq.app.R;

import device.DeviceContext;

import notification.NotificationHelper;

import compat.PermissionChecker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import crypto.CipherResult;

import biometric.BiometricCompat;
import biometric.BiometricManagerHelper;
import biometric.CryptoObjects;
import biometric.FakeCryptoKeys;
import biometric.KeyguardHelper;
import biometric.PackageHelper;

public abstract class PermissionStates {
    /**
     * Seventeen aliases; "reminders", "appTrackingTransparency" and "speechRecognition" have no
     * case in getPermissionStatus and so report "not-applicable".
     */
    public static final String[] permissionAliases = new String[]{
            "camera",
            "microphone",
            "locationWhenInUse",
            "backgroundLocation",
            "notifications",
            "photoLibrary",
            "contacts",
            "calendar",
            "activityRecognition",
            "biometrics",
            "reminders",
            "appTrackingTransparency",
            "speechRecognition",
            "batteryOptimization",
            "bodySensors",
            "exactAlarm",
            "bluetooth",
    };

    /**
     * Maps by enum ordinal, so reordering PermissionState's constants would change the result;
     * ordinal 2, any other ordinal and null all give "prompt".
     */
    public static String toPermissionState(PermissionState runtimeState) {
        if (runtimeState == null) {
            return "prompt";
        }

        switch (runtimeState.ordinal()) {
            case 0:
                return "granted";
            case 1:
                return "denied";
            case 3:
                return "prompt-with-rationale";
            default:
                return "prompt";
        }
    }


    public static String getPermissionStatus (AppSettingsPlugin plugin, String permission) {
        // Any case that breaks before assigning keeps this default.
        String deviceStatus = "not-applicable";

        switch (permission) {
            case "bluetooth":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Below API 31 (S) bluetooth stays "not-applicable".
                    deviceStatus = toPermissionState(plugin.getPermissionState(permission));
                }
                break;

            case "batteryOptimization":
                Context context = plugin.getContext();

                // A null PowerManager leaves the status "not-applicable".
                PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                if (manager == null) {
                    break;
                }

                // Exemption from battery optimization counts as granted; otherwise the result is
                // "prompt", never "denied".
                if (manager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                    deviceStatus = "granted";
                } else {
                    deviceStatus = "prompt";
                }

                break;

            case "exactAlarm":
                Context ctx = plugin.getContext();

                // canScheduleExactAlarms exists only from API 31, so earlier releases report
                // "not-applicable".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    break;
                }
                AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                if (alarmMgr == null) {
                    break;
                }
                if (alarmMgr.canScheduleExactAlarms()) {
                    deviceStatus = "granted";
                } else {
                    deviceStatus = "prompt";
                }
                break;

            case "bodySensors":
            case "microphone":
            case "camera":
            case "calendar":
            case "contacts":
                deviceStatus = toPermissionState(plugin.getPermissionState(permission));
                break;

            case "locationWhenInUse":
                deviceStatus = toPermissionState(plugin.getPermissionState("locationWhenInUse"));
                break;


            case "activityRecognition":
                // Activity recognition and background location are checked only from API 29 (Q);
                // below that both stay "not-applicable".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    break;
                }
                deviceStatus = toPermissionState(plugin.getPermissionState(permission));
                break;


            case "backgroundLocation":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    break;
                }
                deviceStatus = toPermissionState(plugin.getPermissionState(permission));
                break;


            case "notifications":
                // From API 33 notifications are a runtime permission. Earlier, the app-level
                // notification switch maps to "granted" or "denied", never "prompt".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    deviceStatus = toPermissionState(plugin.getPermissionState(permission));
                } else {
                    boolean notificationsEnabled = new NotificationHelper(plugin.getContext()).notificationManager.areNotificationsEnabled();
                    if (notificationsEnabled) {
                        deviceStatus = "granted";
                    } else {
                        deviceStatus = "denied";
                    }
                }
                break;

            case "photoLibrary":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    deviceStatus = toPermissionState(plugin.getPermissionState(permission));
                } else {
                    // Before API 33 photo access follows READ_EXTERNAL_STORAGE, and a missing
                    // grant reports "prompt".
                    if (PermissionChecker.checkPermission(plugin.getContext(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                        deviceStatus = "granted";
                    } else {
                        deviceStatus = "prompt";
                    }

                }

                break;

            case "biometrics":
                context = plugin.getContext();
                // Biometrics starts as "denied"; only a final status of 0 or 11 changes it.
                deviceStatus = "denied";
                DeviceContext deviceContext = new DeviceContext(context, 3);
                Context ctx2 = deviceContext.context;
                BiometricChecker checker;
                BiometricPrompt.CryptoObject crypto = null;
                checker = new BiometricChecker(deviceContext);

                // The status starts at 1, which maps to "denied"; on API 30 and above with a null
                // manager it stays 1.
                int status = 1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    BiometricManager bm = checker.manager;
                    if (bm == null) Log.e("BiometricManager", "Failure in canAuthenticate(). BiometricManager was null.");
                    else status = BiometricManagerHelper.canAuthenticate(bm, BiometricManager.Authenticators.BIOMETRIC_STRONG);
                }
                else if (KeyguardHelper.getKeyguardManager(ctx2) == null) status = 12;
                else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    // This API 29 branch is reached only when a keyguard manager exists. It looks
                    // up canAuthenticate(CryptoObject) by reflection. If the method is found, it
                    // generates an AES key under "androidxBiometric" in AndroidKeyStore and inits
                    // an AES/CBC/PKCS7 cipher for encryption with it. It then passes the wrapped
                    // cipher to that method.
                    Method compat = BiometricCompat.findCanAuthenticateMethod();
                    CipherResult cipher = null;
                    boolean validCrypto = false;
                    if (compat != null) {
                        try {
                            java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
                            ks.load((java.security.KeyStore.LoadStoreParameter)null);
                            android.security.keystore.KeyGenParameterSpec.Builder spec = FakeCryptoKeys.keyBuilder("androidxBiometric", 3);
                            FakeCryptoKeys.tryEnableDeviceCredentialUnlock(spec);
                            FakeCryptoKeys.configureUserAuth(spec);
                            javax.crypto.KeyGenerator gen = javax.crypto.KeyGenerator.getInstance("AES", "AndroidKeyStore");
                            FakeCryptoKeys.initKeyGenerator(gen, FakeCryptoKeys.buildSpec(spec));
                            gen.generateKey();
                            SecretKey key = (SecretKey) ks.getKey("androidxBiometric", null);
                            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS7Padding");
                            c.init(Cipher.ENCRYPT_MODE, key);
                            cipher = new CipherResult(2, c);
                        } catch (javax.crypto.NoSuchPaddingException | NoSuchAlgorithmException | java.security.cert.CertificateException | java.security.KeyStoreException | java.security.InvalidKeyException | java.security.InvalidAlgorithmParameterException | java.security.UnrecoverableKeyException | java.io.IOException | java.security.NoSuchProviderException e) {
                            // Any key or cipher setup failure is logged and leaves cipher null, so
                            // no crypto object is made and the fallback below runs.
                            android.util.Log.w("CryptoObjectUtils", "Failed to create fake crypto object.", e);
                        }
                        if (cipher != null) crypto = CryptoObjects.createCryptoObject((Cipher) cipher.cipher);
                        if (crypto != null) {
                            try {
                                Object result = compat.invoke(checker.manager, crypto);
                                // Only an Integer result is accepted; it becomes the status and
                                // marks the reflective check as valid.
                                if (result instanceof Integer) {
                                    validCrypto = true;
                                    status = (Integer)result;
                                } else android.util.Log.w("BiometricManager", "Invalid return type for canAuthenticate(CryptoObject).");
                            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                                android.util.Log.w("BiometricManager", "Failed to invoke canAuthenticate(CryptoObject).", e);
                            }
                        }
                    }
                    // Runs when the method was missing, crypto setup failed, or the call threw or
                    // returned a non-Integer.
                    if (!validCrypto) {
                        BiometricManager bm = checker.manager;
                        if (bm == null) Log.e("BiometricManager", "Failure in canAuthenticate(). BiometricManager was null.");
                        else status = BiometricCompat.canAuthenticateCompat(bm);

                        // Models listed as having strong biometrics keep the result unchanged.
                        boolean knownStrongModel = false;
                        String model = Build.MODEL;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && model != null) {
                            // Build.MODEL must equal an entry of the resource array exactly; a
                            // match keeps the status from canAuthenticateCompat as it is.
                            for (String m : ctx2.getResources().getStringArray(R.array.assume_strong_biometrics_models)) {
                                if (model.equals(m)) {
                                    knownStrongModel = true;
                                    break;
                                }
                            }
                        }
                        // For an unlisted model, a status of 0 is checked again. Without a
                        // keyguard manager or on an insecure device it becomes fallbackStatus().
                        // On a secure device it stays 0 only if fallbackStatus() is also 0, and
                        // otherwise becomes -1, which maps to "denied".
                        if (!knownStrongModel && status == 0) {
                            KeyguardManager km = KeyguardHelper.getKeyguardManager(((DeviceContext) checker.deviceContext).context);
                            if (km == null || !KeyguardHelper.isDeviceSecure(km)) status = checker.fallbackStatus();
                            else if (checker.fallbackStatus() == 0) status = 0;
                            else status = -1;
                        }
                    }
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                    // API 28: check the biometric feature through the package manager.
                    if (ctx2 == null || ctx2.getPackageManager() == null || !PackageHelper.hasBiometricFeature(ctx2.getPackageManager())) {
                        // On API 28, a missing context, package manager or biometric feature gives
                        // 12, which maps to "denied".
                        status = 12;
                    } else {
                        KeyguardManager km = KeyguardHelper.getKeyguardManager(ctx2);
                        // Applies the same secure-device rule as the API 29 path.
                        if (km == null || !KeyguardHelper.isDeviceSecure(km)) status = checker.fallbackStatus();
                        else if (checker.fallbackStatus() == 0) status = 0;
                        else status = -1;
                    }
                } else {
                    // Below API 28 the status comes entirely from fallbackStatus().
                    status = checker.fallbackStatus();
                }

                // Example: status 0 gives "granted" and 11 gives "prompt"; -1, 1, 12 or any other
                // value leaves "denied".
                if (status == 0) deviceStatus = "granted";
                else if (status == 11) deviceStatus = "prompt";

                break;



            default:
                // Aliases with no case, including the three iOS-style ones in permissionAliases,
                // report "not-applicable".
                deviceStatus =  "not-applicable";
        }

        return deviceStatus;
    }
}
