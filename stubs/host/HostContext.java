// Stand-in for the audio-session plugin's host context: only the member the code calls.
package host;

public class HostContext {
    public Object getSystemService(String name) { return null; }
}
