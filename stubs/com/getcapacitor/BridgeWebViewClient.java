// Stand-in for Capacitor (BridgeWebViewClient): the bridge's WebViewClient; a loaded page is handed to the WebViewListeners.
package com.getcapacitor;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    /** The web assets are not part of this build, so other requests go to the network as usual. */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        for (WebViewListener listener : bridge.getWebViewListeners()) listener.onPageLoaded(view);
    }
}
