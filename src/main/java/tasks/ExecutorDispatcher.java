/*
 * Bridges a finished task to a TaskCompletionSource. onComplete posts the task to the executor
 * inside a CallbackRunnable, kind 1 for mode 0 and kind 2 for any other mode, while onSuccess,
 * onFailure and onCanceled forward directly into source.
 */
package tasks;

import java.util.concurrent.Executor;

/**
 * Dispatches task continuations to an executor.
 *
 */
public final class ExecutorDispatcher implements CompletionCallback, SuccessListener, FailureListener, CancelListener {

    public final TaskCompletionSource source;
    public final Executor executor;
    public final IoFunction function;
    public final int mode;

    public ExecutorDispatcher(Executor executor, IoFunction function, TaskCompletionSource source, int mode) {
        this.mode = mode;
        this.executor = executor;
        this.function = function;
        this.source = source;
    }

    @Override
    public void onCanceled() {
        source.trySetCanceled();
    }

    @Override
    public final void onComplete(Task task) {
        // Every mode posts work to the executor; only the CallbackRunnable kind differs, so this
        // method does no work on the calling thread.
        switch (mode) {
            case 0:
                executor.execute(new dispatch.CallbackRunnable(1, this, task, false));
                break;
            default:
                executor.execute(new dispatch.CallbackRunnable(2, this, task, false));
                break;
        }
    }

    @Override
    public void onSuccess(Object obj) {
        source.setResult(obj);
    }

    @Override
    public void onFailure(Exception e) {
        source.setException(e);
    }
}
