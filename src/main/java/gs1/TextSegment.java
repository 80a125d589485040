/*
 * Segment with text and an optional int. hasExtra records which constructor ran, so an extra of 0
 * can be told apart from no extra at all.
 */
package gs1;

public final class TextSegment extends Segment {

    public final boolean hasExtra;

    public final int extra;

    public final String text;

    public TextSegment(int type, String text) {
        super(type);
        this.hasExtra = false;
        this.extra = 0;
        this.text = text;
    }

    public TextSegment(int type, String text, int extra) {
        super(type);
        this.hasExtra = true;
        this.extra = extra;
        this.text = text;
    }

}
