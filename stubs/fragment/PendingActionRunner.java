// Stand-in for AndroidX Fragment (FragmentManager.execPendingActions).
package fragment;

public class PendingActionRunner {
    public boolean execPendingActions(boolean allowStateLoss) { return false; }
}
