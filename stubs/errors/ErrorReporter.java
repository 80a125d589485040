// Stand-in for the Alipay SDK exception reporter (report).
package errors;

public class ErrorReporter {
    public static void report(Throwable t) {}
}
