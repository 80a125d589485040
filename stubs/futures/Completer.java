// Stand-in for a bundled library future completer (complete, completeExceptionally).
package futures;

public class Completer {
    public void complete(Object value) {}

    public void completeExceptionally(Throwable t) {}
}
