package com.xq.app.host;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** Plays the web page's side of the bridge: posts plugin calls as the page's bridge message would and collects what comes back. */
public final class Page {
    private final Bridge bridge;
    private final List<JSObject> messages = new ArrayList<>();
    private Consumer<JSObject> listener = message -> {};
    private int nextCallback = 1;

    public Page(Bridge bridge) {
        this.bridge = bridge;
        bridge.setWebSink(message -> {
            messages.add(message);
            listener.accept(message);
        });
    }

    public void onMessage(Consumer<JSObject> listener) {
        this.listener = listener;
    }

    /** Posts a call and returns its callback id. */
    public String post(String plugin, String method, JSONObject data) throws Exception {
        String callbackId = String.valueOf(nextCallback++);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", data != null ? data : new JSONObject());
        bridge.postMessage(message.toString());
        return callbackId;
    }

    /** Runs the main looper (real time for the plugin threads) until the call is answered, or null after timeoutMs. */
    public JSObject await(String callbackId, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            for (JSObject message : messages) {
                if (callbackId.equals(message.optString("callbackId", null))) return message;
            }
            if (System.currentTimeMillis() > end) return null;
            Thread.sleep(5);
        }
    }

    /** Posts a call and waits up to 10 s for its answer. */
    public JSObject call(String plugin, String method, JSONObject data) throws Exception {
        return await(post(plugin, method, data), 10000);
    }

    /** Runs the main looper for ms of looper time, giving the other threads real time too. */
    public void run(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) {
            ShadowLooper.idleMainLooper(Math.min(50, ms - done), java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        ShadowLooper.idleMainLooper();
    }

    public List<JSObject> events(String eventName) {
        List<JSObject> events = new ArrayList<>();
        for (JSObject message : messages) {
            if (eventName.equals(message.optString("eventName", null))) events.add(message);
        }
        return events;
    }

    public List<JSObject> messages() {
        return messages;
    }
}
