// Stand-in for ZXing FormatException.
package barcode;

public class FormatException extends Exception {
    public static FormatException create() { return new FormatException(); }
}
