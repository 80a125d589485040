/*
 * Wraps a TaskCompletionSource and completes it with a result or an exception. trySetException
 * sets the exception under the source's lock only if the source is not yet complete, then flushes
 * listeners and reports whether it won. The token constructor adds an Adapter listener to the
 * token's task on the direct executor.
 */
package tasks;

import checks.Checks;

import tokens.CancellationToken;

import util.Adapter;

/** Completes a wrapped task with a result or an exception. */
public final class RpcTaskSource {
    public final TaskCompletionSource source = new TaskCompletionSource();

    public RpcTaskSource() {}

    public RpcTaskSource(CancellationToken token) {
        Adapter adapter = new Adapter(3, this);
        Adapter listener = new Adapter(2, adapter);
        ((TaskCompletionSource) token.task).addListener(TaskExecutors.DIRECT, listener);
    }
    public void setException(Exception exception) {
        source.setException(exception);
    }

    public void setResult(Object result) {
        source.setResult(result);
    }
    public boolean trySetException(Exception exception) {
        TaskCompletionSource task = this.source;
        // A null exception is rejected before the lock is taken, so the task state is left
        // unchanged.
        Checks.requireNonNull("Exception must not be null", exception);
        synchronized (task.lock) {
            if (task.complete) {
                return false;
            }
            task.complete = true;
            task.exception = exception;
        }
        // Listeners are flushed after the lock is released, so callbacks do not run while holding
        // it.
        task.listeners.flush(task);
        return true;
    }

    public void trySetResult(Object result) {
        source.trySetResult(result);
    }
}
