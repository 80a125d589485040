// Stand-in for AndroidX Core (ContextCompat): checkSelfPermission, renamed a.
package i4;

public class b_2 {
  public static int a(android.content.Context context, String permission) {
    return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
  }
}
