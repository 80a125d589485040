// Stand-in for Play Services Tasks (CancellationToken).
package tokens;

public class CancellationToken {
    public Object task;
}
