// Stand-in for CameraX (DynamicRange, marker).
package app.callbacks;

public class DynamicRangeSpec {
}
