// Stand-in for Play Services Tasks (TaskExecutors background executor).
package executor;

import java.util.concurrent.Executor;

public class BackgroundExecutor implements Executor {
    public BackgroundExecutor(int kind) {}

    @Override
    public void execute(Runnable command) {}
}
