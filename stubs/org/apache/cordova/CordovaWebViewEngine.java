// Stand-in for Cordova (CordovaWebViewEngine): only the member the code calls.
package org.apache.cordova;

public interface CordovaWebViewEngine {
    void loadUrl(String url, boolean clearNavigationStack);
}
