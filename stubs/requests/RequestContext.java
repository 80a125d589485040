// Stand-in for a bundled library request context: only the members the code calls.
package requests;

public class RequestContext {
    public Registry registry;

    public static class Registry {
        public Object lookup(RequestKey key) { return null; }
    }
}
