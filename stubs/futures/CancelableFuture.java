// Stand-in for CameraX/Guava ListenableFuture (cancel).
package futures;

public class CancelableFuture {
    public boolean cancel(boolean mayInterrupt) { return false; }
}
