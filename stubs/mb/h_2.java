// Stand-in for Firebase datatransport (DataEncoder holder): called members only.
package mb;

public class h_2 {
    public Object a;
}
