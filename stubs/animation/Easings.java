// Stand-in for Compose animation (Easing functions).
package animation;

public class Easings {
    public static final Object LINEAR = null;
}
