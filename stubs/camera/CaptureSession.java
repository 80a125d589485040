// Stand-in for CameraX camera2 capture session internals (controller, camera state).
package camera;

public class CaptureSession {
    public boolean released;
    public Controller controller;

    public static class Controller {
        public Camera camera;

        public boolean isActive() { return false; }

        public static class Camera {
            public int state;

            public void setActive(boolean active) {}

            public void setInactive(boolean inactive) {}
        }
    }
}
