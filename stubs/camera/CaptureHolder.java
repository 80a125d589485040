// Stand-in for CameraX (camera2 capture callback holder): carries the wrapped capture callback.
package camera;

public class CaptureHolder {
    public Object callback;
}
