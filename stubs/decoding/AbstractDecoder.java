// Stand-in for ZXing (RSS expanded AbstractExpandedDecoder): only the members the code calls.
package decoding;

public abstract class AbstractDecoder {
    public Object bits;
    public Object decoder;

    public AbstractDecoder(binary.BitArray bits) {}

    public abstract String parseInformation() throws barcode.NotFoundException, barcode.ChecksumException;
}
