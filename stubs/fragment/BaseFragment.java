// Stand-in for AndroidX Fragment (Fragment internals: pendingInfo, ensurePendingInfo).
package fragment;

public class BaseFragment {
    public Object pendingInfo;

    public void ensurePendingInfo() {}
}
