// Stand-in for Capacitor (Bridge): loads the plugins, dispatches the web page's calls to them by name and
// hands results and events back to the page (here: to the WebSink the host sets).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {
    /** What the page receives: {pluginId, methodName, callbackId, success, data|error} or {pluginId, eventName, data}. */
    public interface WebSink {
        void onMessage(JSObject message);
    }

    private static final String LOCAL_URL = "https://localhost";

    private final Activity activity;
    private final WebView webView;
    private final List<WebViewListener> webViewListeners;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler pluginHandler;
    private final Set<String> requestedPermissions = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Object[]> permissionRequests = new ConcurrentHashMap<>();
    private int nextRequestCode = 9000;
    /**
     * Results and events reach the page only through this sink, whereas Capacitor's Bridge hands
     * them to the page by evaluating JavaScript in the WebView.
     */
    private volatile WebSink webSink;
    private BridgeWebViewClient webViewClient;

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses, List<WebViewListener> listeners) {
        this.activity = activity;
        this.webView = webView;
        this.webViewListeners = listeners;
        HandlerThread thread = new HandlerThread("CapacitorPlugins");
        thread.start();
        pluginHandler = new Handler(thread.getLooper());
        for (Class<? extends Plugin> type : pluginClasses) {
            CapacitorPlugin annotation = type.getAnnotation(CapacitorPlugin.class);
            String name = annotation != null && !annotation.name().isEmpty() ? annotation.name() : type.getSimpleName();
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.attach(this, name);
                plugins.put(name, plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to load plugin " + name, e);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        setWebViewClient(new BridgeWebViewClient(this));
        webView.loadUrl(LOCAL_URL);
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getLocalUrl() {
        return LOCAL_URL;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webViewClient = client;
        webView.setWebViewClient(client);
    }

    public BridgeWebViewClient getWebViewClient() {
        return webViewClient;
    }

    List<WebViewListener> getWebViewListeners() {
        return webViewListeners;
    }

    public List<String> getPluginNames() {
        return new java.util.ArrayList<>(plugins.keySet());
    }

    public void setWebSink(WebSink sink) {
        webSink = sink;
    }

    void forEachPlugin(Consumer<Plugin> action) {
        for (Plugin plugin : plugins.values()) action.accept(plugin);
    }

    /** A message from the page's bridge: {"callbackId","pluginId","methodName","options"}. */
    public void postMessage(String json) throws JSONException {
        JSONObject message = new JSONObject(json);
        JSONObject options = message.optJSONObject("options");
        PluginCall call = new PluginCall(this, message.getString("pluginId"), message.optString("callbackId"),
            message.getString("methodName"), JSObject.fromJSONObject(options != null ? options : new JSONObject()));
        pluginHandler.post(() -> callPluginMethod(call));
    }

    private void callPluginMethod(PluginCall call) {
        Plugin plugin = plugins.get(call.getPluginId());
        if (plugin == null) {
            call.reject("\"" + call.getPluginId() + "\" plugin is not implemented on android", "UNIMPLEMENTED");
            return;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(call.getMethodName()) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    method.invoke(plugin, call);
                } catch (InvocationTargetException e) {
                    call.reject(String.valueOf(e.getCause().getMessage()), (Exception) null);
                } catch (ReflectiveOperationException e) {
                    call.reject(String.valueOf(e.getMessage()), (Exception) null);
                }
                return;
            }
        }
        call.reject("No method " + call.getMethodName() + " on plugin " + call.getPluginId(), "UNIMPLEMENTED");
    }

    void sendResult(PluginCall call, boolean success, JSObject data, String message, String code) {
        JSObject result = new JSObject();
        result.put("pluginId", call.getPluginId());
        result.put("methodName", call.getMethodName());
        result.put("callbackId", call.getCallbackId());
        result.put("success", success);
        if (success) {
            result.put("data", data);
        } else {
            JSObject error = new JSObject();
            error.put("message", message);
            if (code != null) error.put("code", code);
            result.put("error", error);
        }
        toWeb(result);
    }

    void sendEvent(String pluginId, String eventName, JSObject data) {
        JSObject event = new JSObject();
        event.put("pluginId", pluginId);
        event.put("eventName", eventName);
        event.put("data", data);
        toWeb(event);
    }

    private void toWeb(JSObject message) {
        mainHandler.post(() -> {
            WebSink sink = webSink;
            // With no sink set, the message is dropped rather than delivered to the WebView.
            if (sink != null) sink.onMessage(message);
        });
    }

    boolean wasRequested(String permission) {
        return requestedPermissions.contains(permission);
    }

    /**
     * Asks through Activity.requestPermissions with request codes counted up from 9000, whereas
     * Capacitor asks through activity-result launchers registered for each plugin.
     */
    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode;
        synchronized (this) {
            requestCode = nextRequestCode++;
        }
        permissionRequests.put(requestCode, new Object[] { plugin, call, callbackName });
        for (String permission : permissions) requestedPermissions.add(permission);
        mainHandler.post(() -> {
            if (permissions.length == 0) onRequestPermissionsResult(requestCode);
            else activity.requestPermissions(permissions, requestCode);
        });
    }

    void onRequestPermissionsResult(int requestCode) {
        Object[] request = permissionRequests.remove(requestCode);
        if (request == null) return;
        ((Plugin) request[0]).runPermissionCallback((String) request[2], (PluginCall) request[1]);
    }
}
