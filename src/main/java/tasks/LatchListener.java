/*
 * Counts a latch down on success, failure, cancellation or completion, so a thread waiting on it
 * wakes once the task finishes. The no-argument constructor makes a one-count latch; with a latch
 * passed in, each callback removes one count.
 */
package tasks;

import java.util.concurrent.CountDownLatch;

/**
 * Used internally to block on a Task's completion.
 */
public final class LatchListener implements SuccessListener, FailureListener, CancelListener, CompleteListener {

    public final CountDownLatch latch;

    public LatchListener(CountDownLatch latch) {
        this.latch = latch;
    }

    public LatchListener() {
        this.latch = new CountDownLatch(1);
    }

    @Override
    public void onCanceled() {
        latch.countDown();
    }

    @Override
    public void onSuccess(Object obj) {
        latch.countDown();
    }

    @Override
    public void onComplete(Task task) {
        latch.countDown();
    }

    @Override
    public void onFailure(Exception e) {
        latch.countDown();
    }
}
