/*
 * Reuses seven untyped public fields for three jobs, so callers must fill them with types that
 * match the method they call, or its casts throw ClassCastException. build() checks six of the
 * fields and casts all seven into a StreamSpecification. configureConnection() reads the same
 * fields as URL, method, timeouts, redirect flag and JSON headers, opens an HttpURLConnection and
 * stores its wrapper back in connection. get() reads each field as a supplier and wires an
 * UploadTask. appendParam is a standalone static helper for building query strings.
 */
package com.capacitorjs.plugins.localnotifications;

import app.callbacks.SchedulerSource;
import app.callbacks.DynamicRangeSpec;
import app.callbacks.AudioAttributesHelper;

import android.content.Context;
import android.util.Range;
import android.util.Size;

import backend.BackendDirectory;

import camera.StreamOptions;
import camera.StreamSpecification;

import clock.TickSource;

import com.getcapacitor.JSObject;

import http.HttpConnectionWrapper;

import inject.InstanceProvider;

import storage.EventStorage;
import storage.HealthStorage;

import supply.DependencySupplier;

import sync.AccessGuard;

import timing.TimeSource;

import upload.UploadTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.Executor;

// The same seven slots serve as stream specification builder, HTTP connection settings and provider inputs.
public final class RequestBuilder implements InstanceProvider {
    public Object method;
    public Object url;
    public Object connectTimeout;
    public Object followRedirects;
    public Object headers;
    public Object readTimeout;
    public Object connection;

    /**
     * Writes only "key=value" with no separator, so the caller adds any '&'. For example, key "a
     * b" and value "x&y" with encode true give "a+b=x%26y". With encode false, a null value is
     * appended as "null".
     */
    public static void appendParam(StringBuilder sb, String key, String value, boolean encode) {
        if (encode) {
            try {
                key = URLEncoder.encode(key, "UTF-8");
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                throw new RuntimeException(e.getCause());
            }
        }
        sb.append(key);
        sb.append("=");
        sb.append(value);
    }

    public StreamSpecification build() {
        // The missing names build up in a fixed order, for example " resolution dynamicRange" when
        // readTimeout and method are both null. The headers field is never checked, so it may be
        // null.
        String missing = "";
        if (this.readTimeout == null) {
            missing = " resolution";
        }
        if (this.url == null) {
            missing = missing + " originalConfiguredResolution";
        }
        if (this.method == null) {
            missing = AudioAttributesHelper.concat(missing, " dynamicRange");
        }
        if (this.connectTimeout == null) {
            missing = AudioAttributesHelper.concat(missing, " sessionType");
        }
        if (this.connection == null) {
            missing = AudioAttributesHelper.concat(missing, " expectedFrameRateRange");
        }
        if (this.followRedirects == null) {
            missing = AudioAttributesHelper.concat(missing, " zslDisabled");
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + missing);
        }
        // The arguments map in this order: readTimeout to resolution, url to
        // originalConfiguredResolution, method to dynamicRange, connectTimeout to sessionType,
        // connection to frame-rate range, headers to options, and followRedirects to zslDisabled.
        return new StreamSpecification(
                (Size) this.readTimeout,
                (Size) this.url,
                (DynamicRangeSpec) this.method,
                (Integer) this.connectTimeout,
                (Range) this.connection,
                (StreamOptions) this.headers,
                (Boolean) this.followRedirects
        );
    }

    /**
     * Needs url to hold a URL and method a String. openConnection does not connect yet, which is
     * why the settings below can still be applied.
     */
    public void configureConnection() throws IOException {
        HttpURLConnection javaConnection = (HttpURLConnection) ((URL) this.url).openConnection();
        this.connection = new HttpConnectionWrapper(javaConnection);
        javaConnection.setAllowUserInteraction(false);
        HttpConnectionWrapper wrapper = (HttpConnectionWrapper) this.connection;
        String method = (String) this.method;
        wrapper.connection.setRequestMethod(method);
        Integer connectTimeout = (Integer) this.connectTimeout;
        // A null timeout keeps the connection default. Zero passes the check, and URLConnection
        // treats it as no timeout.
        if (connectTimeout != null) {
            int timeoutMillis = connectTimeout;
            if (timeoutMillis < 0) {
                throw new IllegalArgumentException("timeout can not be negative");
            }
            wrapper.connection.setConnectTimeout(timeoutMillis);
        }
        Integer readTimeout = (Integer) this.readTimeout;
        if (readTimeout != null) {
            int timeoutMillis = readTimeout;
            if (timeoutMillis < 0) {
                throw new IllegalArgumentException("timeout can not be negative");
            }
            wrapper.connection.setReadTimeout(timeoutMillis);
        }
        Boolean disableRedirects = (Boolean) this.followRedirects;
        if (disableRedirects != null) {
            // A set flag turns redirect following off.
            wrapper.connection.setInstanceFollowRedirects(!disableRedirects);
        }
        // headers is not null-checked and must hold a JSObject. setRequestProperty replaces any
        // earlier value under the same name.
        JSObject headers = (JSObject) this.headers;
        Iterator<String> iterator = headers.keys();
        while (iterator.hasNext()) {
            String name = iterator.next();
            String value = headers.getString(name);
            wrapper.connection.setRequestProperty(name, value);
        }
    }

    /**
     * Each call builds a new UploadTask from the suppliers in the fields. The method field is read
     * as a SchedulerSource rather than a DependencySupplier.
     */
    @Override
    public Object get() {
        Context context = (Context) ((DependencySupplier) this.readTimeout).get();
        BackendDirectory backends = (BackendDirectory) ((DependencySupplier) this.followRedirects).get();
        EventStorage eventStorage = (EventStorage) ((DependencySupplier) this.url).get();
        SchedulerSource scheduler = (SchedulerSource) ((SchedulerSource) this.method).get();
        Executor executor = (Executor) ((DependencySupplier) this.connectTimeout).get();
        AccessGuard guard = (AccessGuard) ((DependencySupplier) this.connection).get();
        // Both clocks are created fresh on each call instead of coming from a supplier.
        TimeSource timeSource = new TimeSource(15);
        TickSource tickSource = new TickSource(15);
        HealthStorage healthStorage = (HealthStorage) ((DependencySupplier) this.headers).get();
        UploadTask task = new UploadTask();
        task.context = context;
        task.backends = backends;
        task.eventStorage = eventStorage;
        task.scheduler = scheduler;
        task.executor = executor;
        task.guard = guard;
        task.timeSource = timeSource;
        task.tickSource = tickSource;
        task.healthStorage = healthStorage;
        return task;
    }
}
