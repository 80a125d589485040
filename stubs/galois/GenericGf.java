// Stand-in for ZXing GenericGF (one field constant).
package galois;

public class GenericGf {
    public static GenericGf FIELD;
}
