// Stand-in for Kotlin stdlib (collectionSizeOrDefault): called members only.
package ad;

public class o_2 {
    public static int c(Iterable iterable) {
        return 0;
    }
}
