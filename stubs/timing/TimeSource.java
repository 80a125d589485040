// Stand-in for Firebase datatransport (Clock): only the constructor the code calls.
package timing;

public class TimeSource {
    public TimeSource(int kind) {}
}
