// Stand-in for ZXing ReedSolomonDecoder.
package reedsolomon;

public class ReedSolomonDecoder {
    public ReedSolomonDecoder(galois.GenericGf field) {}

    /**
     * Corrects nothing; never throws.
     */
    public int decode(int[] received, int twoS) throws galois.ReedSolomonException { return 0; }
}
