// Stand-in for Capacitor (CapacitorHttpUrlConnection): only the members the code calls.
package http;

import java.net.HttpURLConnection;

public class HttpConnectionWrapper {
    public HttpURLConnection connection;

    public HttpConnectionWrapper(HttpURLConnection connection) {
        this.connection = connection;
    }
}
