/*
 * Maps a success value to a TaskCompletionSource.
 */
package tasks;

public interface SuccessContinuation
{

   TaskCompletionSource then(Object obj);
}
