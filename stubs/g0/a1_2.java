// Stand-in for CameraX (ImageReaderProxy.OnImageAvailableListener): called members only.
package g0;

public interface a1_2 {
    void a(b1_2 reader);
}
