// Stand-in for Firebase datatransport (Logging): called members only.
package app.core;

public class pe_2 {
    public static void a(String tag, String format, Object arg) {
    }

    public static void b(String tag, String message, Exception e) {
    }
}
