// Stand-in for CameraX (SurfaceOutputImpl): called members only.
package o0;

public class m_2 {
    public d4.i_2 B;
}
