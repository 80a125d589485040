// Stand-in for CameraX camera2 CameraManagerCompat availability-callback wrapper.
package access;

import android.hardware.camera2.CameraManager;

public class CameraAccessCallbacks {
    public CameraManager.AvailabilityCallback callback;
}
