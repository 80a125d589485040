// Stand-in for the audio-session plugin (output to route mapping): only the member the code calls.
package mapping;

public class OutputRouteMapper {
    public static int ordinal(int output) { return 0; }
}
