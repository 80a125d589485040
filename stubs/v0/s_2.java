// Stand-in for CameraX (TextureViewImplementation): called members only.
package v0;

import java.util.concurrent.atomic.AtomicReference;

public class s_2 {
    public AtomicReference k;
}
