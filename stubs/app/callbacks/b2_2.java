// Stand-in for CameraX / Firebase datatransport (merged CaptureNode, CCT HttpRequest, WorkScheduler): called members only.
package app.callbacks;

public class b2_2 {
    public Object b;
    public Object c;
    public Object d;

    public void U(l8.i_2 context, int attempt, boolean force) {
    }
}
