// Stand-in for Compose UI (DrawModifierNode invalidation): only the member the code calls.
package nodes;

public class NodeInvalidation {
    public static void invalidate(Object node) {}
}
