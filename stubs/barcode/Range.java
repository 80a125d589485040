// Stand-in for ZXing (RSS finder pattern range): only the constructor the code calls.
package barcode;

public class Range {
    public Range(int start, int end) {}
}
