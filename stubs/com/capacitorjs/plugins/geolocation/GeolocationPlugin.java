// Stand-in for the Capacitor Geolocation plugin: called members only.
package com.capacitorjs.plugins.geolocation;

/**
 * Getters return null and senders do nothing; the plugin itself resolves calls with locations.
 */
public class GeolocationPlugin {
    public static void f(GeolocationPlugin plugin, f.a_2 result) {
    }

    public Object createOptions(com.getcapacitor.PluginCall call) { return null; }

    public tracking.LocationController getController() { return null; }

    public app.HostContext getActivity() { return null; }

    public void sendSuccess(com.getcapacitor.PluginCall call, com.getcapacitor.JSObject location) {}

    public void sendSuccess(com.getcapacitor.PluginCall call, com.getcapacitor.JSObject location, boolean keepCallback) {}

    public com.getcapacitor.JSObject getJSObjectForLocation(position.LocationResult location) { return null; }

    public void onLocationError(Throwable error, com.getcapacitor.PluginCall call) {}
}
