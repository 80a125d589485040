// Stand-in for OkHttp TaskLogger (log, formatDuration).
package app.core;

public class TaskLog {
    public static void log(scheduler.ScheduledTask task, scheduler.TaskQueue queue, String message) {}

    public static String formatDuration(long nanos) { return null; }
}
