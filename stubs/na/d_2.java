// Stand-in for Firebase datatransport (JsonDataEncoderBuilder): called members only.
package na;

public class d_2 {
    public Object a;
    public Object b;
    public Object c;
    public Object d;
}
