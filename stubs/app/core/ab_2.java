// Stand-in for CameraX (Logger level check): called members only.
package app.core;

public class ab_2 {
    public static void a() {
    }
}
