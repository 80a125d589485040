// Stand-in for Play Services ConnectionResult.
package app.dialog;

public class ConnectionResult {
    public ConnectionResult(int statusCode) {}
}
