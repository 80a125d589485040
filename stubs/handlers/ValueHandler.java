// Stand-in for a bundled library two-argument consumer (BiConsumer-like).
package handlers;

public interface ValueHandler {
    void accept(Object o, Object o2);
}
