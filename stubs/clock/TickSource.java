// Stand-in for Firebase datatransport (Clock): only the constructor the code calls.
package clock;

public class TickSource {
    public TickSource(int kind) {}
}
