/*
 * Receives a WebView callback value and casts it to a String.
 */
package app.network;

import android.webkit.ValueCallback;

public final class StringValueCallback implements ValueCallback {

    @Override
    public final void onReceiveValue(Object value) {
        String str = (String) value;
    }
}
