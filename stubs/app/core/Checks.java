// Stand-in for Guava-style Preconditions (ML Kit shaded): only the members the code calls.
package app.core;

public class Checks {
    public static void checkIndex(int index, int size) {}

    public static void checkRange(int start, int end, int size) {}
}
