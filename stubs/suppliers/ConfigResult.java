// Stand-in for CameraX (config builder): only the constructor the code calls.
package suppliers;

public class ConfigResult {
    public ConfigResult(int kind) {}
}
