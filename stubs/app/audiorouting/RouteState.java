// Stand-in for the audio-session plugin (route snapshot): only the constructor the code calls.
package app.audiorouting;

public class RouteState {
    public RouteState(int mode, int output, int route, boolean active) {}
}
