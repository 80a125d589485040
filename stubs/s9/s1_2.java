// Stand-in for CameraX (CallbackToFutureAdapter.getFuture): called members only.
package s9;

public class s1_2 {
    public static d4.l_2 a(d4.j resolver) {
        return null;
    }
}
