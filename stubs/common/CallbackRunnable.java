// Stand-in for the Alipay SDK (merged lambda runnable): only the constructor the code calls.
package common;

public class CallbackRunnable implements Runnable {
    public CallbackRunnable(int kind, Object target, Object arg, boolean flag) {}

    @Override
    public void run() {}
}
