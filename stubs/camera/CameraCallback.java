// Stand-in for CameraX camera state callback (dispatchCameraState).
package camera;

public class CameraCallback {
    public void dispatchCameraState(CameraCallback callback) {}
}
