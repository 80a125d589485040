package app.bridge;

import com.xq.app.ChatStorePlugin;

/**
 * Captures the arguments so the local media open can run later as a Runnable, for example wrapped
 * in a PriorityTask.
 */
public final class ChatStoreTask implements Runnable {
  public final ChatStorePlugin plugin;
  public final com.getcapacitor.PluginCall call;
  public final long id;
  public final String path;
  public final String mimeType;
  public final org.json.JSONObject options;

  public ChatStoreTask(ChatStorePlugin chatStorePlugin, com.getcapacitor.PluginCall pluginCall, long id, String path, String mimeType, org.json.JSONObject jSONObject) {
    this.plugin = chatStorePlugin;
    this.call = pluginCall;
    this.id = id;
    this.path = path;
    this.mimeType = mimeType;
    this.options = jSONObject;
  }

  @Override
  public final void run() {
    var chatStorePlugin = this.plugin;
    var pluginCall = this.call;
    var currentId = this.id;
    var currentPath = this.path;
    var currentMimeType = this.mimeType;
    var jSONObject = this.options;
    com.xq.app.ChatStorePlugin.invokeOpenLocalMedia(chatStorePlugin, pluginCall, currentId, currentPath, currentMimeType, jSONObject);
  }
}
