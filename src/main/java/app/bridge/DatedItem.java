package app.bridge;

/**
 * Mutable holder; the fields stay 0 and null until assigned.
 */
public final class PendingCall {
  public long startedAt;
  public com.getcapacitor.JSObject callSession;

  public PendingCall() {}
}
