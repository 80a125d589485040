// Stand-in for Compose animation (VectorConverters).
package animation;

public class Converters {
    public static final Object FLOAT = null;
}
