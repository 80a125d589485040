/*
 * Holds the arguments of one local-media open request so it can run later as a Runnable. run
 * passes the plugin, call, user id, kind, URL and options unchanged to
 * ChatStorePlugin.invokeOpenLocalMedia. PriorityTask wraps instances of this class to order them.
 */
package app.bridge;

import com.xq.app.ChatStorePlugin;

public final class ChatStoreTask implements Runnable {
  public final ChatStorePlugin plugin;
  public final com.getcapacitor.PluginCall call;
  public final long userId;
  public final String kind;
  public final String url;
  public final org.json.JSONObject options;

  public ChatStoreTask(ChatStorePlugin chatStorePlugin, com.getcapacitor.PluginCall pluginCall, long userId, String kind, String url, org.json.JSONObject options) {
    this.plugin = chatStorePlugin;
    this.call = pluginCall;
    this.userId = userId;
    this.kind = kind;
    this.url = url;
    this.options = options;
  }

  @Override
  public final void run() {
    com.xq.app.ChatStorePlugin.invokeOpenLocalMedia(this.plugin, this.call, this.userId, this.kind, this.url, this.options);
  }
}
