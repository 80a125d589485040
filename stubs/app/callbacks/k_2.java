// Stand-in for CameraX (SurfaceRequest.Result): called members only.
package app.callbacks;

import android.view.Surface;

public class k_2 {
    public k_2(int code, Surface surface) {
    }
}
