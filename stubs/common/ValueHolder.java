// Stand-in for a bundled library single-value holder.
package common;

public class ValueHolder {
    public Object value;
}
