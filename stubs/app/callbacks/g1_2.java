// Stand-in for CameraX (ImageProxy): called members only.
package app.callbacks;

public class g1_2 implements AutoCloseable {
    @Override
    public void close() {
    }
}
