// Stand-in for the Capacitor geolocation library (location result, marker).
package position;

public class LocationResult {
}
