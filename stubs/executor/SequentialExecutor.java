// Stand-in for CameraX SequentialExecutor: only the fields tasks.DispatchRunnable reads.
package executor;

import java.util.Queue;

public class SequentialExecutor {
    public Queue queue;
    public int state;
    public long runCount;
}
