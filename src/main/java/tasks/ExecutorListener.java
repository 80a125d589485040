/*
 * Wraps one listener with an executor so task callbacks run there; the constructor chosen fixes
 * mode 0 to 4. onComplete filters by mode: 0 only for canceled tasks, 1 always, 2 only on failure
 * that is not cancellation, 3 only on success and 4 always, then posts a runnable to the executor.
 * onSuccess, onFailure and onCanceled cast listener to TaskCompletionSource, which is what the
 * mode-4 constructor stores there.
 */
package tasks;

import java.util.concurrent.Executor;

/**
 * Internal class used for dispatching Task listeners on a caller-specified executor.
 */
public final class ExecutorListener implements CompletionCallback, SuccessListener, FailureListener, CancelListener {

    public final int mode;
    /**
     * Briefly acquired before each dispatch and held around the cancel callback in
     * DispatchRunnable kind 0; in mode 4 it holds the SuccessContinuation instead of a fresh
     * object.
     */
    public final Object lock;
    public final Executor executor;
    public final Object listener;

    public ExecutorListener(Executor executor, SuccessContinuation successContinuation, TaskCompletionSource source) {
        mode = 4;
        this.executor = executor;
        // Mode 4 reuses lock to carry the continuation and listener to carry the result source;
        // its branch in onComplete does not enter the lock.
        this.lock = successContinuation;
        this.listener = source;
    }

    public ExecutorListener(Executor executor, CancelListener listener) {
        mode = 0;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public ExecutorListener(Executor executor, CompleteListener listener) {
        mode = 1;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public ExecutorListener(Executor executor, FailureListener listener) {
        mode = 2;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public ExecutorListener(Executor executor, SuccessListener listener) {
        mode = 3;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onCanceled() {
        ((TaskCompletionSource) listener).trySetCanceled();
    }

    @Override
    public final void onComplete(Task task) {
        switch (mode) {
            case 0:
                // Reading canceled casts task to TaskCompletionSource, so a task of another type
                // throws ClassCastException here.
                if (((TaskCompletionSource) task).canceled) {
                    // acquire and release the lock before dispatching
                    synchronized (this.lock) {
                    }
                    this.executor.execute(new DispatchRunnable(0, this));
                }
                break;
            case 1:
                synchronized (this.lock) {
                }
                this.executor.execute(new dispatch.CallbackRunnable(3, this, task, false));
                break;
            case 2:
                // Failure means neither successful nor canceled, so a canceled task does not reach
                // a failure listener.
                if (!task.isSuccessful() && !((TaskCompletionSource) task).canceled) {
                    synchronized (this.lock) {
                    }
                    this.executor.execute(new dispatch.CallbackRunnable(4, this, task, false));
                }
                break;
            case 3:
                // A successful task reaches only mode 3 listeners; canceled and failed tasks are
                // dropped here.
                if (task.isSuccessful()) {
                    synchronized (this.lock) {
                    }
                    this.executor.execute(new dispatch.CallbackRunnable(5, this, task, false));
                }
                break;
            default:
                this.executor.execute(new dispatch.CallbackRunnable(6, this, task, false));
                break;
        }
    }

    @Override
    public void onSuccess(Object obj) {
        ((TaskCompletionSource) listener).setResult(obj);
    }

    @Override
    public void onFailure(Exception e) {
        ((TaskCompletionSource) listener).setException(e);
    }
}
