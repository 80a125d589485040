// Stand-in for Compose animation (Animatable): only the constructor the code calls.
package animation;

public class AnimatedValue {
    public AnimatedValue(float initialValue, Object converter, float visibilityThreshold, int kind) {}
}
