// Stand-in for CameraX (camera2 control): called members only.
package t;

import java.util.concurrent.Executor;

public class m_2 {
    public Executor c;
}
