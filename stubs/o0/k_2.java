// Stand-in for CameraX (SettableFuture): called members only.
package o0;

public class k_2 {
    public d4.i_2 p;
}
