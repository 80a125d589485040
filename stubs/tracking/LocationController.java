// Stand-in for the Capacitor geolocation library (location controller): only the member the code calls.
package tracking;

public class LocationController {
    public kotlin.Result<position.LocationResult> getCurrentLocation(app.HostContext activity, Object options) { return null; }
}
