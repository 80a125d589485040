// Stand-in for CameraX (Guava ListenableFuture): called members only.
package ca;

import java.util.concurrent.Executor;

public interface a_2 {
    void a(Runnable listener, Executor executor);
}
