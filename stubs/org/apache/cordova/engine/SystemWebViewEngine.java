// Stand-in for Cordova SystemWebViewEngine (its WebView).
package org.apache.cordova.engine;

import android.webkit.WebView;

public class SystemWebViewEngine {
    public WebView a;
}
