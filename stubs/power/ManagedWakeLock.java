// Stand-in for Play Services WakeLock: only the members tasks.DispatchRunnable calls.
package power;

public class ManagedWakeLock {
    public Object lock;
    public String tag;
    public int refCount;

    public boolean isHeld() { return false; }

    public void resetReferences() {}

    public void release() {}
}
