// Stand-in for CameraX LifecycleCameraProvider / CameraUseCaseAdapter (merged; not Capacitor): called members only.
package com.getcapacitor;

public class w_2 {
    public Object e;
    public Object i;

    public static void c(w_2 binder, int kind) {
    }
}
