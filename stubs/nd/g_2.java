// Stand-in for Kotlin stdlib (Intrinsics): called members only.
package nd;

public class g_2 {
    public static void e(String name, Object value) {
    }

    public static boolean a(Object a, Object b) {
        return false;
    }
}
