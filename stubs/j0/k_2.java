// Stand-in for CameraX (futures ImmediateFuture): called members only.
package j0;

public class k_2 {
    public static ca.a_2 c;
}
