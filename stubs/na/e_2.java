// Stand-in for Firebase datatransport (JsonValueObjectEncoderContext): called members only.
package na;

import java.io.Writer;

public class e_2 {
    public Writer b;

    public e_2(Writer writer, Object a, Object b, Object c, Object d) {
        this.b = writer;
    }

    public void f(Object value) {
    }

    public void h() {
    }
}
