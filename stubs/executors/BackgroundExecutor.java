// Stand-in for ML Kit (background executor): only the members the code calls.
package executors;

import java.util.concurrent.Executor;

public class BackgroundExecutor implements Executor {
    public static final BackgroundExecutor INSTANCE = new BackgroundExecutor();

    @Override
    public void execute(Runnable command) {}
}
