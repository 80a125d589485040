// Stand-in for Compose material ripple (ripple alpha provider): only the member the code calls.
package drawing;

public interface AlphaSource {
    Object current();
}
