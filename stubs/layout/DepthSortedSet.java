// Stand-in for Compose DepthSortedSet (add, remove).
package layout;

public class DepthSortedSet {
    public DepthSortedSet(DepthComparator comparator) {}

    public void add(Node node) {}

    public boolean remove(Node node) { return false; }
}
