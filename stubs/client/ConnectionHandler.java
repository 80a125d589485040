// Stand-in for Play Services connection handler (callbacks.onConnectionResult).
package client;

public class ConnectionHandler {
    public Callbacks callbacks;

    public static class Callbacks {
        public void onConnectionResult(app.dialog.ConnectionResult result) {}
    }
}
