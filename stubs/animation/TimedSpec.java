// Stand-in for Compose animation (TweenSpec): only the constructor the code calls.
package animation;

public class TimedSpec {
    public TimedSpec(int durationMillis, Object easing) {}
}
