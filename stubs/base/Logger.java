// Stand-in for CameraX Logger (e).
package base;

public class Logger {
    public static void error(String tag, String message, Throwable t) {}
}
