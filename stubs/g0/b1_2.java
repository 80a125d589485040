// Stand-in for CameraX (ImageReaderProxy): called members only.
package g0;

public class b1_2 {
    public app.callbacks.g1_2 h() {
        return null;
    }
}
