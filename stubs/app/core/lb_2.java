// Stand-in for CameraX (CameraXExecutors.directExecutor): called members only.
package app.core;

import java.util.concurrent.Executor;

public class lb_2 {
    public static Executor a() {
        return null;
    }
}
