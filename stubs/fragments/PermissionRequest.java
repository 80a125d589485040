// Stand-in for AndroidX Fragment FragmentManager.LaunchedFragmentInfo.
package fragments;

public class PermissionRequest {
    public String fragmentWho;
    public int requestCode;
}
