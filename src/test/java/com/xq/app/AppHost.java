/*
 * Runs the real MainActivity under Robolectric and replays the JSON lines of the file named by
 * -Dcalls against it. A line with a "host" key goes to the HostLine registered under that name,
 * which gets this object as Host to reach the activity, controller, context, server and page.
 * Every other line is posted as a plugin call and awaited. Every message the bridge sends back is
 * printed by printMessage as an event, resolve or reject line.
 */
package com.xq.app;

import android.content.Context;
import com.getcapacitor.JSObject;
import com.xq.app.host.AlbumHost;
import com.xq.app.host.DeviceHost;
import com.xq.app.host.Host;
import com.xq.app.host.HostLine;
import com.xq.app.host.MediaHost;
import com.xq.app.host.Page;
import com.xq.app.host.RealtimeHost;
import com.xq.app.host.StartHost;
import com.xq.app.host.StoreHost;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import server.StandInServer;

/**
 * The host example: starts the stand-in servers, launches the real MainActivity under Robolectric and plays the
 * web page's part from a file of JSON lines (-Dcalls=FILE), printing what comes back. Not run by the default
 * test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost implements Host {
    /**
     * Maps host-line names to handlers; it is filled in run before any line of the file is read.
     */
    private final Map<String, HostLine> lines = new HashMap<>();
    private ActivityController<MainActivity> controller;
    private StandInServer server;
    private Page page;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        // Without the file there is nothing to replay, so the run stops at once.
        if (calls == null) throw new IllegalArgumentException("give the calls file with -Dcalls=FILE");
        server = StandInServer.start();
        // "wait" runs the page's loop for ms milliseconds, 0 when ms is absent.
        lines.put("wait", (line, host) -> page.run(line.optLong("ms", 0)));
        StartHost.register(lines);
        StoreHost.register(lines);
        MediaHost.register(lines);
        RealtimeHost.register(lines);
        AlbumHost.register(lines);
        DeviceHost.register(lines);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        page = new Page(activity.getBridge());
        // The printer is attached before the page-finished signal, so messages set off by that
        // signal are printed too.
        page.onMessage(AppHost::printMessage);
        // The page has loaded: the WebView's client hands that to the bridge's WebView listeners.
        activity.getBridge().getWebViewClient().onPageFinished(activity.getBridge().getWebView(), activity.getBridge().getLocalUrl());
        print("started MainActivity; plugins: " + activity.getBridge().getPluginNames());

        for (String text : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            text = text.trim();
            // Blank lines and lines starting with # are skipped.
            if (text.isEmpty() || text.startsWith("#")) continue;
            JSONObject line = new JSONObject(text);
            if (line.has("host")) {
                HostLine hostLine = lines.get(line.getString("host"));
                // An unknown host name is printed rather than thrown, so the rest of the file
                // still runs.
                if (hostLine == null) print("host " + line.getString("host") + ": unknown host line");
                else hostLine.run(line, this);
            } else {
                // data may be absent and is then passed as null. The await waits timeoutMs, 3000
                // by default.
                String callbackId = page.post(line.getString("plugin"), line.getString("method"), line.optJSONObject("data"));
                // A call that stays pending (a permission prompt, another app's answer) is printed when it is answered.
                page.await(callbackId, line.optLong("timeoutMs", 3000));
            }
        }
        // A last 100 ms of the loop lets late replies print before the activity is torn down and
        // the server shut down.
        page.run(100);
        controller.pause().stop().destroy();
        StandInServer.shutdown();
    }

    private static void printMessage(JSObject message) {
        JSONObject data = message.optJSONObject("data");
        if (message.has("eventName")) {
            out("event " + message.optString("pluginId") + " " + message.optString("eventName") + " " + data);
        } else if (message.optBoolean("success")) {
            out(message.optString("pluginId") + "." + message.optString("methodName") + " resolve " + data);
        } else {
            JSONObject error = message.optJSONObject("error");
            // The code is appended in brackets only when the error carries one.
            String code = error != null && error.has("code") ? " [" + error.optString("code") + "]" : "";
            out(message.optString("pluginId") + "." + message.optString("methodName") + " reject "
                + (error != null ? error.optString("message") : "") + code);
        }
    }

    /**
     * Each line is flushed at once so the output keeps its order alongside other output.
     */
    private static void out(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /**
     * Reads through the controller, so it is only valid once run has built the activity.
     */
    @Override
    public MainActivity activity() {
        return controller.get();
    }

    @Override
    public ActivityController<MainActivity> controller() {
        return controller;
    }

    @Override
    public Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public StandInServer server() {
        return server;
    }

    @Override
    public Page page() {
        return page;
    }

    @Override
    public void print(String line) {
        out(line);
    }
}
