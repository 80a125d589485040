// Stand-in for a bundled library motion item (base of Smoother).
package motion;

public class Item {
}
