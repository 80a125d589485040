// Stand-in for kotlinx.coroutines (AbortFlowException): only the constructor the code calls.
package flowinternal;

public class FlowAbortedException extends RuntimeException {
    public FlowAbortedException(Object owner) {}
}
