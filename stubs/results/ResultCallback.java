// Stand-in for AndroidX Activity ActivityResultCallback (permissions result).
package results;

public interface ResultCallback {
    void onPermissionsResult(Object result);
}
