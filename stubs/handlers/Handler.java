// Stand-in for a bundled library handler type held by util.Wrapper (marker).
package handlers;

public interface Handler {
}
