// Stand-in for AndroidX Fragment Fragment (the permission result it is handed).
package fragments;

public class Fragment {
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
