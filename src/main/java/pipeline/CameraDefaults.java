package pipeline;

import suppliers.ConfigResult;

import state.Config;

/**
 * One shared Config, built once when the class first loads.
 */
public abstract class CameraDefaults {
    public static final Config defaultConfig;

    static {
        ConfigResult resultBuilder = new ConfigResult(2);

        defaultConfig = new Config(resultBuilder);
    }
}
