/*
 * Writes a GTIN from the bit data: the (01) identifier, a leading 9, twelve digits from four
 * 10-bit groups and a computed check digit. Callers pass the bit offset of the first group.
 */
package gs1;

import common.FieldDecoder;

public abstract class GtinEncoder extends decoding.AbstractDecoder {

    public GtinEncoder(binary.BitArray bits) {
        super(bits);
    }

    public final void appendGtinPrefix(int offset, StringBuilder buf) {
        buf.append("(01)");
        int lenBefore = buf.length();
        buf.append('9');
        appendWithCheckDigit(buf, offset, lenBefore);
    }

    /**
     * lenBefore must point at the digit written just before the groups, because the check sum
     * reads 13 characters starting there.
     */
    public final void appendWithCheckDigit(StringBuilder buf, int offset, int lenBefore) {
        for (int group = 0; group < 4; ++group) {
            int groupValue = FieldDecoder.extractBits(offset + group * 10, 10, (binary.BitArray) ((FieldDecoder) decoder).bits);

            // Each group is padded to three digits, so 12 becomes 012.
            if (groupValue / 100 == 0) {
                buf.append('0');
            }
            if (groupValue / 10 == 0) {
                buf.append('0');
            }

            buf.append(groupValue);
        }

        int checkDigit = 0;

        for (int i = 0; i < 13; ++i) {
            int digit = buf.charAt(i + lenBefore) - '0';

            if ((i & 1) == 0) {
                digit *= 3;
            }

            checkDigit += digit;
        }

        // Even positions count triple. For 9123456789012 the sum is 119, so the check digit is 1;
        // a sum ending in 0 gives 0, not 10.
        checkDigit = 10 - checkDigit % 10;

        if (checkDigit == 10) {
            checkDigit = 0;
        }

        buf.append(checkDigit);
    }

}
