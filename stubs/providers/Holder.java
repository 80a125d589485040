// Stand-in for a bundled library value holder.
package providers;

public class Holder {
    public Object value;
}
