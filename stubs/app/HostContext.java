// Stand-in for AndroidX Activity (ComponentActivity) as the geolocation plugin hands it on.
package app;

public class HostContext extends android.app.Activity {
}
