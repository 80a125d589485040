/*
 * Decodes a fixed-layout record after checking its first byte. It writes a GTIN from bit 8, then
 * the 20-bit field at bit 48 split into identifier digits and a padded remainder, then an optional
 * date taken from the 16 bits at bit 68 and labelled with dateLabel.
 */
package gs1;

import common.FieldDecoder;

public final class DateDecoder extends AiValueBase {

    public final String dateLabel;

    public final String dateAi;

    public DateDecoder(binary.BitArray data, String dateAi, String dateLabel) {
        super(data);

        this.dateLabel = dateLabel;
        this.dateAi = dateAi;
    }

    @Override
    public final int extractValue(int value) {
        return value % 100000;
    }

    @Override
    public final String parseInformation() throws barcode.ChecksumException {
        // Any first byte other than 84 rejects the data before anything is written to the builder.
        if (((binary.BitArray) bits).firstByte != 84) {
            throw barcode.ChecksumException.create();
        }

        StringBuilder buf = new StringBuilder();

        appendGtinPrefix(8, buf);
        appendPaddedValue(buf, 48, 20);

        int dateNumber = FieldDecoder.extractBits(68, 16, (binary.BitArray) ((FieldDecoder) decoder).bits);

        // When the 16-bit value equals 38400, nothing is appended after the padded field.
        if (dateNumber != 38400) {
            buf.append('(');
            buf.append(dateLabel);
            buf.append(')');

            // The value is packed as year*384 + (month-1)*32 + day. For example, 8238 gives day
            // 14, month 6 and year 21, written as 210614 with each part padded to two digits.
            int day = dateNumber % 32;
            dateNumber /= 32;
            int month = dateNumber % 12 + 1;
            dateNumber /= 12;
            int year = dateNumber;

            if (year / 10 == 0) {
                buf.append('0');
            }
            buf.append(year);

            if (month / 10 == 0) {
                buf.append('0');
            }
            buf.append(month);

            if (day / 10 == 0) {
                buf.append('0');
            }
            buf.append(day);
        }

        return buf.toString();
    }

    @Override
    public final void appendAiValue(int value, StringBuilder buf) {
        buf.append('(');
        buf.append(dateAi);
        // value/100000 is the leading part of the 20-bit field. For 312345 this writes dateAi
        // followed by 3 inside the parentheses, while extractValue leaves 12345 to be padded.
        buf.append(value / 100000);
        buf.append(')');
    }

}
