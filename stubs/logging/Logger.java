// Stand-in for a Compose internal logger (warn).
package logging;

public class Logger {
    public static void warn(String message) {}
}
