// Stand-in for Firebase components / messaging (merged ComponentContainer and SharedPreferencesQueue; not Capacitor): called members only.
package com.getcapacitor;

public class e_2 {
    public java.util.ArrayDeque g;
    public android.content.SharedPreferences b;
    public String c;
    public String d;

    public static Object l(android.content.SharedPreferences prefs, java.util.concurrent.ScheduledThreadPoolExecutor executor) {
        return null;
    }
}
