// Stand-in for the Capacitor Push Notifications plugin: called members only.
package com.capacitorjs.plugins.pushnotifications;

public class PushNotificationsPlugin {
    public static void c(PushNotificationsPlugin plugin, aa.i_2 task) {
    }
}
