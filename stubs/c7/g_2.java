// Stand-in for Firebase datatransport (merged holder): called members only.
package c7;

public class g_2 {
    public Object i;
}
