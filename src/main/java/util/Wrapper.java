/*
 * Holds one handler as delegate; Adapter's set constructor gathers these delegates into its map.
 */
package util;

public final class Wrapper {

    public final handlers.Handler delegate;

    public Wrapper(handlers.Handler handler) {
        this.delegate = handler;
    }

}
