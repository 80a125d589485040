// Stand-in for CameraX (merged Runnable): called members only.
package app.callbacks;

public class b_2 implements Runnable {
    public b_2(int kind, Object a, Object b) {
    }

    @Override
    public void run() {
    }
}
