// Stand-in for AndroidX Core AutoScrollHelper.ClampedScroller.
package scroll;

public class ScrollAnimator {
    public long startTime;
    public long stopTime;
    public long deltaTime;
    public float stopValue;
    public long rampDownDuration;
    public float velocity;

    /**
     * Always 0; AndroidX computes the ramp.
     */
    public float getValueAt(long time) { return 0f; }
}
