// Stand-in for ML Kit / ZXing field decoder: only the members the code calls.
package common;

import android.content.Context;

public class FieldDecoder {
    public FieldDecoder(Context context, checks.Checker checker, parsing.Parser parser, int kind) {}

    public Object bits;

    public static int extractBits(int pos, int size, binary.BitArray bits) { return 0; }

    public String decodeField(int pos, StringBuilder buf) { return null; }
}
