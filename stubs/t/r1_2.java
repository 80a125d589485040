// Stand-in for CameraX (ZslControlImpl): called members only.
package t;

public class r1_2 {
    public ImageQueue c;

    public static class ImageQueue {
        public void B(app.callbacks.g1_2 image) {
        }
    }
}
