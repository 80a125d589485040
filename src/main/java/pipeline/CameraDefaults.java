/*
 * Holds one shared default Config, built once from ConfigResult(2) when the class loads.
 */
package pipeline;

import suppliers.ConfigResult;

import state.Config;

public abstract class CameraDefaults {
    public static final Config defaultConfig;

    static {
        defaultConfig = new Config(new ConfigResult(2));
    }
}
