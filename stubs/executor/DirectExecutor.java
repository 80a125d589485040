// Stand-in for Play Services Tasks (TaskExecutors direct executor).
package executor;

import java.util.concurrent.Executor;

public class DirectExecutor implements Executor {
    public DirectExecutor(int kind) {}

    @Override
    public void execute(Runnable command) {}
}
