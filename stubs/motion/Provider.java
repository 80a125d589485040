// Stand-in for a bundled library item provider (get(int)).
package motion;

public interface Provider {
    Item get(int index);
}
