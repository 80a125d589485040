// Stand-in for AndroidX Fragment FragmentManager (pending permission requests, fragment store).
package fragments;

import java.util.Deque;

public class FragmentManager {
    public Deque pendingPermissionRequests;
    public FragmentStore fragmentStore;

    public static class FragmentStore {
        public Fragment findActiveFragment(String who) { return null; }
    }
}
