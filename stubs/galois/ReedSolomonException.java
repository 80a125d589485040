// Stand-in for ZXing ReedSolomonException.
package galois;

public class ReedSolomonException extends Exception {
}
