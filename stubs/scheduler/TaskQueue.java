// Stand-in for OkHttp TaskQueue (concurrent scheduler).
package scheduler;

public class TaskQueue {
}
