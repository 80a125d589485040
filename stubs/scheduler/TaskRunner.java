// Stand-in for OkHttp TaskRunner (concurrent scheduler internals).
package scheduler;

public class TaskRunner {
    public static java.util.logging.Logger logger;
    public Backend backend;

    public ScheduledTask awaitTaskToRun() { return null; }

    /**
     * Does nothing; OkHttp runs the task here.
     */
    public static void runTask(TaskRunner runner, ScheduledTask task) {}

    public static class Backend {
        public Object executor;
    }
}
