/*
 * Abstract base that stores each segment's int type, fixed at construction.
 */
package gs1;

public abstract class Segment {

    public final int type;

    public Segment(int type) {
        this.type = type;
    }
}
