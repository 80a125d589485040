// Stand-in for Firebase datatransport (merged builder): called members only.
package ya;

public class s_2 {
    public Object a;
    public Object b;
    public Object c;
    public Object d;

    public s_2() {
    }
}
