// Stand-in for Compose LayoutNode (isAttached).
package layout;

public class Node {
    public boolean isAttached() { return false; }
}
