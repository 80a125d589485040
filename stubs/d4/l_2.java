// Stand-in for CameraX (CallbackToFutureAdapter.SafeFuture): called members only.
package d4;

public class l_2 implements ca.a_2 {
    @Override
    public void a(Runnable listener, java.util.concurrent.Executor executor) {
    }
}
