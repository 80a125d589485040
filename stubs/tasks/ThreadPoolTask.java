// Stand-in for Cordova (a Runnable queued on the thread pool, marker).
package tasks;

public class ThreadPoolTask implements Runnable {
    @Override
    public void run() {}
}
