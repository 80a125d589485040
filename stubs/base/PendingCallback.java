// Stand-in for a bundled library handler/callback pair (used by tasks.DispatchRunnable).
package base;

public class PendingCallback {
    public Object handler;
    public Object callback;
}
