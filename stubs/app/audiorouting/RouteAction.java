// Stand-in for the audio-session plugin (route change action).
package app.audiorouting;

public interface RouteAction {
    void apply();
}
