/*
 * Captures a user id and passes it to AuthSession.requireUserId when run. Whatever that call
 * throws propagates out of run to the thread or executor that runs the task.
 */
package app.bridge;

public final class PeriodicTask implements Runnable {
  public final int kind;
  public final long userId;

  public PeriodicTask(int kind, long userId) {
    this.kind = kind;
    this.userId = userId;
  }

  @Override
  public final void run() {
    // Every kind makes the same call, so the kind does not change the behavior.
    switch (this.kind) {
      case 0:
        app.bridge.AuthSession.requireUserId(this.userId);
        return;
      case 1:
        app.bridge.AuthSession.requireUserId(this.userId);
        return;
      case 2:
        app.bridge.AuthSession.requireUserId(this.userId);
        return;
      case 3:
        app.bridge.AuthSession.requireUserId(this.userId);
        return;
      default:
        app.bridge.AuthSession.requireUserId(this.userId);
        return;
    }
  }
}
