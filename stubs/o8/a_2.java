// Stand-in for Firebase datatransport (ClientMetrics): called members only.
package o8;

public class a_2 {
    public static int e;
}
