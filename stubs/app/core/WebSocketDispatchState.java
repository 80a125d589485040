// Stand-in for a bundled library tag value: only the constructor the code calls.
package app.core;

public class WebSocketDispatchState {
    public WebSocketDispatchState(int value) {}
}
