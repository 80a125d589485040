// Stand-in for CameraX (CameraAvailability fetcher): called members only.
package app.callbacks;

public class j1_2 {
    public Object w;
}
