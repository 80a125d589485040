// Stand-in for CameraX (Logger): called members only.
package app.callbacks;

public class e_2 {
    public static void g(String tag, String message) {
    }

    public static void c(String tag, String message) {
    }
}
