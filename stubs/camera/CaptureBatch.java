// Stand-in for CameraX camera2 capture-callback batch (lock, pending, process).
package camera;

import java.util.List;

public class CaptureBatch {
    public Object lock;
    public List pending;

    public void process(List requests) {}
}
