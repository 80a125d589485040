/*
 * Segment that carries one character plus the type kept by Segment.
 */
package gs1;

public final class CharSegment extends Segment {

    public final char symbol;

    public CharSegment(char symbol, int type) {
        super(type);
        this.symbol = symbol;
    }

}
