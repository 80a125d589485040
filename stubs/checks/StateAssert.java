// Stand-in for CameraX Preconditions (checkState).
package checks;

public class StateAssert {
    public static void check(String message, boolean condition) {}
}
