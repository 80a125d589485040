// Stand-in for CameraX (ImageAnalysis listener): called members only.
package app.callbacks;

public class l1_2 {
    public Object a = new Object();
    public int c;

    public void g(g0.b1_2 reader) {
    }
}
