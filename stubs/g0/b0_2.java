// Stand-in for CameraX (CameraInternal): called members only.
package g0;

public class b0_2 {
    public ca.a_2 e() {
        return null;
    }
}
