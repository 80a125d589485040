/*
 * Wraps a ChatStoreTask with an ordering key for priority queues. Lower priority values sort
 * first, and equal priorities fall back to a sequence number taken from a shared counter at
 * construction. For example, two priority-1 tasks with sequences 5 and 6 run in that order.
 */
package app.bridge;

import com.xq.app.ChatStorePlugin;

public final class PriorityTask implements Runnable, Comparable {
  public final int priority;
  public final long sequence;
  public final ChatStoreTask delegate;

  public PriorityTask(int priority, ChatStoreTask task) {
    this.sequence = ChatStorePlugin.localReadSequence().getAndIncrement();
    this.priority = priority;
    this.delegate = task;
  }

  @Override
  public final int compareTo(Object o) {
    var other = (PriorityTask) o;
    var priorityCompare = Integer.compare(this.priority, other.priority);
    if (priorityCompare != 0) {
      return priorityCompare;
    }
    return Long.compare(this.sequence, other.sequence);
  }

  @Override
  public final void run() {
    this.delegate.run();
  }
}
