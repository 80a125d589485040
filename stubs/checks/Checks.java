// Stand-in for Play Services Preconditions (checkNotNull).
package checks;

public class Checks {
    public static void requireNonNull(String message, Object value) {}
}
