// Stand-in for Capacitor (WebViewListener): told when the bridge's WebView has loaded a page.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    public void onPageLoaded(WebView webView) {}
}
