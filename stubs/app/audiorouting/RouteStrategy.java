// Stand-in for the audio-session plugin (routing strategy, marker).
package app.audiorouting;

public interface RouteStrategy {
}
