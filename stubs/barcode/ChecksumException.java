// Stand-in for ZXing (ChecksumException).
package barcode;

public class ChecksumException extends Exception {
    public static ChecksumException create() { return new ChecksumException(); }
}
