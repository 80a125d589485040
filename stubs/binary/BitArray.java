// Stand-in for ZXing (BitArray): only the members the code calls.
package binary;

public class BitArray {
    public int firstByte;
}
