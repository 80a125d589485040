/*
 * Checks whether the Google Play services package is present or being installed, and holds shared
 * static flags that start out false. isPlayServicesInstalled first scans pending package-installer
 * sessions for the package, then asks the package manager and reports whether the app is enabled.
 */
package app.dialog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PlayServicesChecker {
    public static final int DEFAULT_FLAG;
    public static final AtomicBoolean installing;
    public static final AtomicBoolean checked;
    public static boolean isPlayServicesInstalled(Context context) {
        List<PackageInstaller.SessionInfo> sessions;
        try {

            // If reading the sessions fails, the result is false straight away and the
            // package-manager lookup is skipped.
            sessions = context.getPackageManager().getPackageInstaller().getAllSessions();
        } catch (Exception exception) {
            return false;
        }

        for (PackageInstaller.SessionInfo sessionInfo : sessions) {
            if ("com.google.android.gms".equals(sessionInfo.getAppPackageName())) {
                return true;
            }
        }

        PackageManager pm = context.getPackageManager();
        try {
            // MATCH_UNINSTALLED_PACKAGES also finds packages that are uninstalled but whose data
            // is kept; an unknown name gives false.
            ApplicationInfo info = pm.getApplicationInfo("com.google.android.gms", PackageManager.MATCH_UNINSTALLED_PACKAGES);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    static {
        DEFAULT_FLAG = 0;
        installing = new AtomicBoolean(false);
        checked = new AtomicBoolean(false);
    }
}
