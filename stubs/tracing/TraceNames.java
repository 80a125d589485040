// Stand-in for CameraX trace-section naming helper.
package tracing;

public class TraceNames {
    public static String label(String name) { return null; }
}
