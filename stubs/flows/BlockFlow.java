// Stand-in for kotlinx.coroutines (callbackFlow block flow): only the members the code calls.
package flows;

public class BlockFlow {
    public BlockFlow(Object block) {}

    public Object collect(Object collector) { return null; }
}
