// Stand-in for Capacitor (BridgeActivity): the activity that hosts the WebView and the plugin bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    protected Bridge bridge;
    protected final Builder bridgeBuilder = new Builder();

    /** Collects plugins and WebView listeners until onCreate builds the bridge. */
    public static class Builder {
        final List<Class<? extends Plugin>> plugins = new ArrayList<>();
        final List<WebViewListener> webViewListeners = new ArrayList<>();

        public Builder addPlugin(Class<? extends Plugin> plugin) {
            plugins.add(plugin);
            return this;
        }

        public Builder addWebViewListener(WebViewListener listener) {
            webViewListeners.add(listener);
            return this;
        }
    }

    public Bridge getBridge() {
        return bridge;
    }

    public void registerPlugin(Class<? extends Plugin> plugin) {
        bridgeBuilder.addPlugin(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        WebView webView = new WebView(this);
        container.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(container);
        // The WebView is left empty and no page is loaded into it, unlike Capacitor, which serves
        // the app's bundled web assets into the bridge's WebView.
        bridge = new Bridge(this, webView, bridgeBuilder.plugins, bridgeBuilder.webViewListeners);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bridge.forEachPlugin(Plugin::handleOnStart);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bridge.forEachPlugin(Plugin::handleOnResume);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bridge.forEachPlugin(Plugin::handleOnPause);
    }

    @Override
    protected void onStop() {
        super.onStop();
        bridge.forEachPlugin(Plugin::handleOnStop);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bridge.forEachPlugin(Plugin::handleOnDestroy);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode);
    }
}
