// Stand-in for Play Services client (getService as q()).
package clients;

public class Request {
    public Object q() { return null; }
}
