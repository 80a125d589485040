// Stand-in for CameraX (CameraX): called members only.
package app.callbacks;

import java.util.concurrent.Executor;

public class a0_2 {
    public Lock n;
    public g0.h0_2 a;
    public Executor d;

    public static class Lock {
        public void e() {
        }
    }
}
