// Stand-in for a third-party Capacitor plugin (audio session): only the members the code calls.
package ar.com.anura.plugins.audiosession;

import com.getcapacitor.JSObject;

public class AudioSessionPlugin extends com.getcapacitor.Plugin {
    public static JSObject interruptionData(AudioSessionPlugin plugin, String type, boolean shouldResume) { return null; }

    public static JSObject routeData(AudioSessionPlugin plugin, app.audiorouting.RouteState state) { return null; }
}
