/*
 * Holds a pair of ints with a kind tag. toRange turns the pair into a barcode.Range, and toString
 * formats it specially only for kind 2.
 */
package gs1;

import app.callbacks.AudioAttributesHelper;

public final class Position {

    /**
     * first and second stay mutable and start at 0 when only a kind is given.
     */
    public int first;

    public int second;

    public Position(int kind) {
        this.kind = kind;
    }

    public Position(int firstValue, int secondValue, int kind) {
        this.kind = kind;
        this.first = firstValue;
        this.second = secondValue;
    }

    public final barcode.Range toRange() {
        return new barcode.Range(first, second);
    }

    @Override
    public final String toString() {
        switch (this.kind) {
        case 2:
            // Builds "<first " and leaves adding second and the closing '>' to appendValue.
            return AudioAttributesHelper.appendValue(
                new StringBuilder().append('<').append(first).append(' '),
                second, '>');
        default:
            return super.toString();
        }
    }

    public final int kind;

}
