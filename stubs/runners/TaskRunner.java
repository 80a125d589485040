// Stand-in for an Alipay SDK auth runnable interface (runAuth).
package runners;

public interface TaskRunner {
    void runAuth();
}
