// Stand-in for a bundled library pending request (cancellable).
package pending;

public class PendingRequest {
    public Cancellable cancellable;

    public static class Cancellable {
        public void cancel(Object reason) {}
    }
}
