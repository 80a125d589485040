// Stand-in for the Alipay SDK (China Mobile network bridge): only the members the code calls.
package app.network;

import java.lang.ref.WeakReference;

public class ChinaMobileBridge {
    public WeakReference<Object> bizContextRef;

    public static void onResponse(ChinaMobileBridge bridge, String response) {}
}
