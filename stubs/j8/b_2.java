// Stand-in for Firebase datatransport (CctTransportBackend): called members only.
package j8;

public class b_2 {
    public int g;
    public mb.h_2 a;
}
