// Stand-in for the Alipay SDK (async executor): only the member the code calls.
package async;

public class AsyncExecutor {
    public static void execute(Runnable task) {}
}
