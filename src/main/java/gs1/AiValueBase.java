/*
 * Extends the GTIN prefix logic with one more step. It reads a numeric field from the bit data,
 * and a subclass writes its identifier from that number through appendAiValue. The subclass also
 * chooses, through extractValue, which part is left over, and that part is written zero-padded.
 */
package gs1;

import common.FieldDecoder;

public abstract class AiValueBase extends GtinEncoder {

    public AiValueBase(binary.BitArray bits) {
        super(bits);
    }

    public abstract int extractValue(int value);

    public abstract void appendAiValue(int value, StringBuilder buf);

    /**
     * Reads size bits starting at bit position. appendAiValue writes the prefix, then the remainder
     * is padded.
     */
    public final void appendPaddedValue(StringBuilder buf, int position, int size) {
        int number = FieldDecoder.extractBits(position, size, (binary.BitArray) ((FieldDecoder) decoder).bits);
        appendAiValue(number, buf);

        int remainder = extractValue(number);
        int divisor = 100000;

        // The divisors 100000, 10000, 1000, 100 and 10 each add a '0' while remainder is below
        // them. So remainder 123 gets three zeros and becomes 000123, and 0 becomes 000000.
        for (int i = 0; i < 5; ++i) {
            if (remainder / divisor == 0) {
                buf.append('0');
            }

            divisor /= 10;
        }

        buf.append(remainder);
    }

}
