package app.bridge;

public final class PeriodicTask implements Runnable {
  public final int intervalType;
  public final long timestamp;

  public PeriodicTask(int intervalType, long timestamp) {
    this.intervalType = intervalType;
    this.timestamp = timestamp;
  }

  @Override
  public final void run() {
    // Every interval type makes the same call, so the type does not change the behavior.
    switch (this.intervalType) {
      case 0:
        app.bridge.AuthSession.requireUserId(this.timestamp);
        return;
      case 1:
        app.bridge.AuthSession.requireUserId(this.timestamp);
        return;
      case 2:
        app.bridge.AuthSession.requireUserId(this.timestamp);
        return;
      case 3:
        app.bridge.AuthSession.requireUserId(this.timestamp);
        return;
      default:
        app.bridge.AuthSession.requireUserId(this.timestamp);
        return;
    }
  }
}
