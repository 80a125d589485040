/*
 * Sends one HTTPS request over a given Android Network and passes the full response text to the
 * bridge. run opens the connection through that Network, applies the method, timeouts and headers,
 * writes the body only for POST, then reads the reply line by line. Any failure in that sequence
 * is reported and, if the bridge still yields a context, recorded as a payment log entry. Streams
 * and the connection are closed in finally, and the callback runs last, after success or a caught
 * failure.
 */
package app.network;

import android.net.Network;
import android.text.TextUtils;

import biz.BizContext;

import common.CallbackRunnable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import stats.PaymentLog;

import util.ErrorReporter;

public final class HttpRequestTask implements Runnable {
    public final ChinaMobileBridge bridge;
    public final Network network;
    public final String url;
    public final String method;
    public final HashMap headers;
    public final String body;
    public final CallbackRunnable callback;

    public HttpRequestTask(ChinaMobileBridge bridge, Network network, String url, String method, HashMap headers, String body, CallbackRunnable callback) {
        this.bridge = bridge;
        this.network = network;
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public final void run() {
        HttpsURLConnection httpsURLConnection = null;
        BufferedReader reader = null;
        StringBuilder response = new StringBuilder();
        OutputStream outputStream = null;
        try {
            // Opening through this Network sends the request on that network rather than the
            // default route; a non-HTTPS URL fails the cast and goes to the catch.
            httpsURLConnection = (HttpsURLConnection) this.network.openConnection(new URL(this.url));
            httpsURLConnection.setRequestMethod(this.method.toUpperCase());
            // Both timeouts are 5000 ms, so a stalled connect or read fails after about five
            // seconds.
            httpsURLConnection.setConnectTimeout(5000);
            httpsURLConnection.setReadTimeout(5000);

            // The map is raw, so a null map or a non-String key or value throws, and the catch
            // handles it.
            for (Object o : this.headers.keySet()) {
                String key = (String) o;
                httpsURLConnection.setRequestProperty(key, (String) this.headers.get(key));
            }

            // The method comparison ignores case, and the body is written only for POST, so a null
            // body only fails there.
            if (TextUtils.equals("POST", this.method.toUpperCase())) {
                outputStream = httpsURLConnection.getOutputStream();
                outputStream.write(this.body.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            }

            reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));

            // Each line gets a trailing newline, so lines "a" and "b" become "a\nb\n" whatever the
            // server's own line endings were.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                response.append(line);
                response.append("\n");
            }

            ChinaMobileBridge.onResponse(this.bridge, response.toString());
        } catch (Throwable e) {
            ErrorReporter.report(e);
            // The reference can yield null, in which case the failure is reported but not logged
            // for payments.
            BizContext bizContext = (BizContext) this.bridge.bizContextRef.get();
            if (bizContext != null) {
                PaymentLog.record(bizContext, "biz", "AlipayChinaMobileBridge", "sendNetworkAsyncError");
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    ErrorReporter.report(e);
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    ErrorReporter.report(e);
                }
            }

            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }

        // This runs after cleanup on both paths, so it does not tell the caller whether the
        // request succeeded.
        this.callback.run();
    }
}
