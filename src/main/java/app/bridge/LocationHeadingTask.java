package app.bridge;

import com.getcapacitor.e0_2;
import com.xq.app.LocationHeadingPlugin;

public final class LocationHeadingTask implements Runnable {
  public final int mode;
  public final LocationHeadingPlugin plugin;
  public final e0_2 callbackData;

  public LocationHeadingTask(LocationHeadingPlugin plugin, e0_2 callbackData, int mode) {
    this.mode = mode;
    this.plugin = plugin;
    this.callbackData = callbackData;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        LocationHeadingPlugin.runStart(plugin, callbackData);
        break;
      default:
        LocationHeadingPlugin.runStop(plugin, callbackData);
        break;
    }
  }
}
