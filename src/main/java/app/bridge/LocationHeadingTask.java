/*
 * Bundles a plugin with its call as a Runnable; running it sends mode 0 to
 * LocationHeadingPlugin.dispatchStart and every other mode to dispatchStop.
 */
package app.bridge;

import com.getcapacitor.PluginCall;
import com.xq.app.LocationHeadingPlugin;

public final class LocationHeadingTask implements Runnable {
  public final int mode;
  public final LocationHeadingPlugin plugin;
  public final PluginCall callbackData;

  public LocationHeadingTask(LocationHeadingPlugin plugin, PluginCall callbackData, int mode) {
    this.mode = mode;
    this.plugin = plugin;
    this.callbackData = callbackData;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        LocationHeadingPlugin.dispatchStart(plugin, callbackData);
        break;
      default:
        LocationHeadingPlugin.dispatchStop(plugin, callbackData);
        break;
    }
  }
}
