// Stand-in for Compose (merged receiver): called members only.
package b1;

public class g0_2 {
    public void i(Object value) {
    }
}
