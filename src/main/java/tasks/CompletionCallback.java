/*
 * Receives a finished task; ExecutorListener and ExecutorDispatcher implement it to post work.
 */
package tasks;

public interface CompletionCallback
{

    void onComplete(Task task);
}
