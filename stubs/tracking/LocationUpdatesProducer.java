// Stand-in for the Capacitor geolocation library (location updates producer): only the constructor the code calls.
package tracking;

public class LocationUpdatesProducer {
    public LocationUpdatesProducer(LocationController controller, app.HostContext activity, Object options, kotlin.coroutines.Continuation<?> continuation, int kind) {}
}
