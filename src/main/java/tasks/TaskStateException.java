package tasks;

/**
 * Signals that a task operation ran into an invalid task state.
 */
public final class TaskStateException extends IllegalStateException {
    public static final int DEFAULT_CODE = 0;

    /**
     * Create a task state exception.
     *
     * @param message task state exception error message.
     */
    public TaskStateException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is preserved.
     */
    public TaskStateException(String message, Throwable cause){
        super(message,cause);
    }

}
