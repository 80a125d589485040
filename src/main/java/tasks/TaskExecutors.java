/*
 * Holds two shared executors for task callbacks, one direct and one background, each built with
 * argument 1.
 */
package tasks;

import executor.BackgroundExecutor;
import executor.DirectExecutor;

/**
 * Shared executors for task callbacks.
 */
public abstract class TaskExecutors {
    public static final DirectExecutor DIRECT = new DirectExecutor(1);
    public static final BackgroundExecutor BACKGROUND = new BackgroundExecutor(1);
}
