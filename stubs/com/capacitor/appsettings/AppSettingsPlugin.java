// Stand-in for a third-party Capacitor plugin (app settings).
package com.capacitor.appsettings;

public class AppSettingsPlugin extends com.getcapacitor.Plugin {
}
