// Stand-in for Compose runtime (snapshot globals): called members only.
package c2;

public class o_2 {
    public static Object c = new Object();
    public static Object h;
}
