// Stand-in for Kotlin stdlib (Function1): called members only.
package md;

public class c_2 {
    public void i(Object value) {
    }
}
