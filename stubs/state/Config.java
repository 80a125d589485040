// Stand-in for CameraX (default config): only the constructor the code calls.
package state;

public class Config {
    public Config(suppliers.ConfigResult builder) {}
}
