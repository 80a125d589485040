// Stand-in for the Capacitor geolocation library (update mapping step): only the constructor the code calls.
package tracking;

public class LocationUpdateMapper {
    public LocationUpdateMapper(LocationController controller, Object options, String callId, kotlin.coroutines.Continuation<?> continuation) {}
}
