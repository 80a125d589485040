// Stand-in for AndroidX WebKit boundary interface (WebViewProviderFactoryBoundaryInterface).
package org.chromium.support_lib_boundary;

import android.webkit.WebView;

public interface WebViewProviderFactoryBoundaryInterface {
    String[] getSupportedFeatures();

    Object createWebView(WebView webView);

    Object getStatics();
}
