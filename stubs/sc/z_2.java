// Stand-in for CameraX (merged Runnable): called members only.
package sc;

public class z_2 implements Runnable {
    public z_2(int kind, Object a, Object b) {
    }

    @Override
    public void run() {
    }
}
