// Stand-in for ZXing (NotFoundException).
package barcode;

public class NotFoundException extends Exception {
    public static NotFoundException create() { return new NotFoundException(); }
}
