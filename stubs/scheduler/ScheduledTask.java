// Stand-in for OkHttp Task (concurrent scheduler).
package scheduler;

public class ScheduledTask {
    public TaskQueue queue;
}
