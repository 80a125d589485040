// Stand-in for CameraX (Config implementation options, marker).
package camera;

public class StreamOptions {
}
