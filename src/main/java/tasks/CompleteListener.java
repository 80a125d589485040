/*
 * Single-method callback that receives the Task once it completes; LatchListener implements it.
 */
package tasks;

public interface CompleteListener
{

    void onComplete(Task task);
}
