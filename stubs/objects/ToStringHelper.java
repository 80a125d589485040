// Stand-in for Play Services Objects.ToStringHelper: only the members the code calls.
package objects;

public class ToStringHelper {
    public ToStringHelper(Object instance) {}

    public ToStringHelper add(String name, Object value) { return this; }
}
