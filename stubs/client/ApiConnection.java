// Stand-in for Play Services API connection manager (connect, client).
package client;

public class ApiConnection {
    public api.ApiClient client;

    public void connect() {}
}
