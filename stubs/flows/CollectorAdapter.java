// Stand-in for kotlinx.coroutines (merged flow collector adapter): only the constructor the code calls.
package flows;

public class CollectorAdapter {
    public CollectorAdapter(Object target, int kind) {}
}
