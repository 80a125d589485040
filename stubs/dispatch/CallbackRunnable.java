// Stand-in for Play Services Tasks (merged listener-dispatch runnable): only the constructor the tasks/* fragments call.
package dispatch;

public class CallbackRunnable implements Runnable {
    public CallbackRunnable(int kind, Object target, tasks.Task task, boolean flag) {}

    public CallbackRunnable(Object session, Object callback) {}

    @Override
    public void run() {}
}
