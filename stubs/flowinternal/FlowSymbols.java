// Stand-in for kotlinx.coroutines (flow internal NULL symbol).
package flowinternal;

public class FlowSymbols {
    public static final Object NO_VALUE = new Object();
}
