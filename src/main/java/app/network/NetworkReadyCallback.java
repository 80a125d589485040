/*
 * Waits for the system to offer a network and sends the stored request over it only when that
 * network is cellular. The request parameters are kept from construction until onAvailable, then
 * passed with the network to an HttpRequestTask run on AsyncExecutor. A non-cellular network is
 * only logged.
 */
package app.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import async.AsyncExecutor;

import common.CallbackRunnable;

import java.util.HashMap;

import util.ErrorReporter;

public final class NetworkReadyCallback extends ConnectivityManager.NetworkCallback {
    public final ChinaMobileBridge bridge;
    public final ConnectivityManager connectivityManager;
    public final String url;
    public final String method;
    public final HashMap headers;
    public final String body;

    public NetworkReadyCallback(ChinaMobileBridge bridge, ConnectivityManager connectivityManager, String url, String method, HashMap headers, String body) {
        this.bridge = bridge;
        this.connectivityManager = connectivityManager;
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public final void onAvailable(Network network) {
        ErrorReporter.log("mspl", "AlipayChinaMobileBridge checkNetworkAndRequest onAvailable");
        try {
            // A null result here throws inside the try and is only reported, so no request is
            // sent.
            NetworkCapabilities capabilities = this.connectivityManager.getNetworkCapabilities(network);
            // The request is only sent over a cellular network
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // The task runs this callback after its request finishes, built around this
                // instance.
                CallbackRunnable callback = new CallbackRunnable(26, this, this, false);
                ErrorReporter.log("mspl", "AlipayChinaMobileBridge sendNetworkAsync");
                AsyncExecutor.execute(new HttpRequestTask(this.bridge, network, this.url, this.method, this.headers, this.body, callback));
            } else {
                ErrorReporter.log("mspl", "AlipayChinaMobileBridge sendNetworkByWifiBridge net error ");
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }
}
