/*
 * Decodes the whole bit data with no fixed prefix: it hands the decoder the argument 5 and an
 * empty builder, and returns the decoder's text.
 */
package gs1;

import common.FieldDecoder;

public final class GeneralDecoder extends decoding.AbstractDecoder {

    public GeneralDecoder(binary.BitArray bits) {
        super(bits);
    }

    @Override
    public final String parseInformation() throws barcode.NotFoundException, barcode.ChecksumException {
        StringBuilder buffer = new StringBuilder();

        return ((FieldDecoder) decoder).decodeField(5, buffer);
    }

}
