// Stand-in for Compose runtime (State): called members only.
package s1;

public class s0_2 {
    public Object getValue() {
        return null;
    }
}
