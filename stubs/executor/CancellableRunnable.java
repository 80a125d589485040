// Stand-in for a bundled library cancellable handler runnable (used by tasks.DispatchRunnable).
package executor;

import java.util.concurrent.atomic.AtomicReference;

public class CancellableRunnable implements Runnable {
    public AtomicReference pending;

    @Override
    public void run() {}
}
