// Stand-in for CameraX (feature-combination Feature).
package core;

public abstract class Feature {
    public abstract features.FeatureKind kind();
}
