// Stand-in for Compose material ripple (default state layer animation spec).
package ripple;

public class StateLayerSpecs {
    public static final Object DEFAULT = null;
}
