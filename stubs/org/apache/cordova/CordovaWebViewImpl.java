// Stand-in for Cordova (CordovaWebViewImpl): only the members the code calls.
package org.apache.cordova;

public class CordovaWebViewImpl {
    public CordovaInterface cordova;
    public CordovaWebViewEngine engine;
}
