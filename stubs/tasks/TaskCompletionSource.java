// Stand-in for Play Services Tasks (TaskCompletionSource / zzw task impl): only the members the tasks/* fragments call.
package tasks;

import java.util.concurrent.Executor;

public class TaskCompletionSource extends Task {
    public final Object lock = new Object();
    public boolean complete;
    public boolean canceled;
    public Exception exception;
    public final Listeners listeners = new Listeners();

    public TaskCompletionSource() {}

    public void setResult(Object result) {}

    public void setException(Exception exception) {}

    public boolean trySetResult(Object result) { return false; }

    public boolean trySetCanceled() { return false; }

    public Object addListener(Executor executor, SuccessListener listener) { return null; }

    public static class Listeners {
        public void flush(TaskCompletionSource source) {}
    }
}
