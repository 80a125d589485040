// Stand-in for Play Services GoogleApiClient (disconnect).
package api;

public class ApiClient {
    public void disconnect(String reason) {}
}
