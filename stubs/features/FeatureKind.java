// Stand-in for CameraX (feature type enum).
package features;

public enum FeatureKind {
    FPS_RANGE,
    IMAGE_FORMAT
}
