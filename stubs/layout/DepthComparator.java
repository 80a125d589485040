// Stand-in for Compose DepthSortedSet's depth comparator.
package layout;

import java.util.Comparator;

public class DepthComparator implements Comparator {
    public static final DepthComparator INSTANCE = new DepthComparator();

    @Override
    public int compare(Object a, Object b) { return 0; }
}
