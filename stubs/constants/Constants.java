// Stand-in for a bundled library empty-value constant.
package constants;

public class Constants {
    public static Object EMPTY;
}
