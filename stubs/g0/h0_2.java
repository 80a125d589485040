// Stand-in for CameraX (CameraRepository): called members only.
package g0;

import java.util.Collection;
import java.util.Map;

public class h0_2 {
    public Object a;
    public Map b;
    public Collection c;
    public d4.l_2 d;
    public d4.i_2 e;
}
