/*
 * Segment holding two digit counts. Construction throws NotFoundException unless both counts lie
 * from 0 to 10 inclusive, so every instance has counts in that range.
 */
package gs1;

public final class DigitSegment extends Segment {

    public final int firstCount;

    public final int secondCount;

    public DigitSegment(int type, int firstCount, int secondCount) throws barcode.NotFoundException {
        super(type);
        if (firstCount < 0 || firstCount > 10 ||
            secondCount < 0 || secondCount > 10
        ) {
            throw barcode.NotFoundException.create();
        }
        this.firstCount = firstCount;
        this.secondCount = secondCount;
    }
}
