// Stand-in for a bundled library smoothing item.
package motion;

public class Smoother extends Item {
    public Smoother(float factor) {}
}
