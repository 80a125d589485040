// Stand-in for the Alipay SDK (log and exception reporter): only the members the code calls.
package util;

public class ErrorReporter {
    public static void report(Throwable t) {}

    public static void log(String tag, String message) {}
}
