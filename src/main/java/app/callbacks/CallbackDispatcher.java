/*
 * Routes many callback interfaces to one target object chosen at construction, with the int kind
 * picking the branch in methods that serve several callers. The branches cover several areas:
 * camera image-reader and shutdown completers, and event-store database upkeep. Others run a gzip
 * JSON POST uploader, forward permission and plugin results, remove an entry from a shared list by
 * copying it, and handle window insets. The inset handling pads views and pushes safe-area CSS
 * variables into the web view. Each branch casts target to the type it expects, so a kind paired
 * with the wrong target fails with ClassCastException at that cast. Both fields are final and set
 * once in the constructor.
 */
package app.callbacks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;

import com.alipay.sdk.app.H5PayActivity;
import com.capacitorjs.plugins.geolocation.GeolocationPlugin;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.plugin.SystemBars;
import com.xq.app.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.core.ab_2;
import app.core.lb_2;
import app.core.pe_2;

public final class CallbackDispatcher implements d4.j, j0_2, g0.a1_2, f.b_2, aa.d_2, com.getcapacitor.p_2, u4.l_2, ga.e_2, aa.f_2, aa.e_2, t8.b_2, j0.a_2 {
    /**
     * Selects the branch only in the methods that switch on it; methods with a single body ignore
     * it and just cast target.
     */
    public final int kind;
    /**
     * Receiver of every forwarded call; its required runtime type depends on kind and on which
     * interface method is called.
     */
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void a(g0.b1_2 reader) {
        switch (this.kind) {
            case 2:
                l1_2 listener = (l1_2) this.target;
                // The counter c is bumped while holding the listener's own lock object a, so it
                // stays consistent with other code that syncs on a.
                synchronized (listener.a) {
                    listener.c++;
                }
                listener.g(reader);
                return;
            case 10:
                b2_2 node = (b2_2) this.target;
                // Calling getClass throws NullPointerException here if target is null, before any
                // image is taken from the reader.
                node.getClass();
                try {
                    // h may return null when nothing is queued; an acquired image is closed at
                    // once so the reader's queue does not fill up.
                    g1_2 image = reader.h();
                    if (image != null) {
                        ab_2.a();
                        e_2.g("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: " + image);
                        image.close();
                        return;
                    }
                    return;
                } catch (IllegalStateException ignored) {
                    return;
                }
            default:
                t.r1_2 zslControl = (t.r1_2) this.target;
                zslControl.getClass();
                try {
                    g1_2 latestImage = reader.h();
                    if (latestImage != null) {
                        zslControl.c.B(latestImage);
                        return;
                    }
                    return;
                } catch (IllegalStateException e) {
                    e_2.c("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.getMessage());
                    return;
                }
        }
    }

    @Override
    public final ca.a_2 apply(Object input) {
        // Cast result of target.i on the input.
        return (ca.a_2) ((ad.a_2) this.target).i(input);
    }

    @Override
    public final void b(v1_2 item) {
        ((j0_2) this.target).b(item);
    }

    @Override
    public final Object c(d4.i_2 completer) {
        switch (this.kind) {
            case 0:
                a0_2 cameraX = (a0_2) this.target;
                cameraX.n.e();
                g0.h0_2 repository = cameraX.a;
                ca.a_2 deinitFuture;
                synchronized (repository.a) {
                    // With no cameras registered, the pending deinit future is reused, or the
                    // ready future j0.k_2.c is used if none exists.
                    if (repository.b.isEmpty()) {
                        deinitFuture = repository.d;
                        if (deinitFuture == null) {
                            deinitFuture = j0.k_2.c;
                        }
                    } else {
                        d4.l_2 pendingDeinit = repository.d;
                        if (pendingDeinit == null) {
                            // Kind 11 of this class stores the completer of this new future in
                            // repository.e, so the future finishes when that completer is set.
                            pendingDeinit = s9.s1_2.a(new CallbackDispatcher(11, repository));
                            repository.d = pendingDeinit;
                        }
                        // Cameras move into c before b is cleared, so they stay tracked while each
                        // release runs.
                        repository.c.addAll(repository.b.values());
                        // Release every camera and let the deinit future complete once all are gone
                        for (g0.b0_2 camera : (Collection<g0.b0_2>) repository.b.values()) {
                            camera.e().a(new b_2(9, repository, camera), lb_2.a());
                        }
                        repository.b.clear();
                        deinitFuture = pendingDeinit;
                    }
                }
                // Once deinit completes, b_2 kind 1 runs on cameraX.d with the shutdown completer.
                deinitFuture.a(new b_2(1, cameraX, completer), cameraX.d);
                return "CameraX shutdownInternal";
            case 11:
                g0.h0_2 cameraRepository = (g0.h0_2) this.target;
                synchronized (cameraRepository.a) {
                    // Stored under the repository lock, the same lock held while cameras are
                    // released in kind 0.
                    cameraRepository.e = completer;
                }
                return "CameraRepository-deinit";
            case 15:
                o0.k_2 future = (o0.k_2) this.target;
                future.p = completer;
                return "SettableFuture hashCode: " + future.hashCode();
            case 16:
                ((o0.m_2) this.target).B = completer;
                return "SurfaceOutputImpl close future complete";
            case 24:
                t.m_2 control = (t.m_2) this.target;
                // The completer is handed to a task on the control's executor c rather than
                // completed on the calling thread.
                control.c.execute(new sc.z_2(4, control, completer));
                return "updateSessionConfigAsync";
            case 26:
                j1_2 fetcher = (j1_2) this.target;
                ((Executor) fetcher.w).execute(new sc.z_2(9, fetcher, completer));
                return "FetchData for CameraAvailability";
            default:
                ((v0.s_2) this.target).k.set(completer);
                return "textureViewImpl_waitForNextFrame";
        }
    }

    @Override
    public final Object d() {
        int kind = this.kind;
        Object source = this.target;
        switch (kind) {
            case 19:
                s8.i_2 store = (s8.i_2) (s8.c_2) source;
                store.getClass();
                int initValue = o8.a_2.e;
                ya.s_2 builder = new ya.s_2();
                builder.b = null;
                builder.c = new ArrayList();
                builder.d = null;
                builder.a = "";
                HashMap metricsMap = new HashMap();
                SQLiteDatabase database = store.b();
                database.beginTransaction();
                try {
                    // The row callback fills metricsMap and builder for each dropped-event row;
                    // the result is committed only if reading completes without throwing.
                    o8.a_2 metrics = (o8.a_2) s8.i_2.t(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]), new com.getcapacitor.i_2(store, metricsMap, builder, 5));
                    database.setTransactionSuccessful();
                    return metrics;
                } finally {
                    database.endTransaction();
                }
            case 20:
                s8.i_2 eventStore = (s8.i_2) (s8.d_2) source;
                // Cutoff is the current time minus the maximum age d; for example, 1,000,000 minus
                // 600,000 gives 400,000, so only events stamped before 400,000 ms count as too
                // old.
                long cutoffMillis = eventStore.b.e() - eventStore.d.d;
                SQLiteDatabase eventDatabase = eventStore.b();
                eventDatabase.beginTransaction();
                try {
                    String[] args = {String.valueOf(cutoffMillis)};
                    Cursor cursor = eventDatabase.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args);
                    try {
                        // Each transport's stale count is recorded as dropped with reason
                        // MESSAGE_TOO_OLD before the rows are deleted, so the loss stays visible
                        // in the dropped-event counts.
                        while (cursor.moveToNext()) {
                            eventStore.j(cursor.getInt(0), o8.c_2.MESSAGE_TOO_OLD, cursor.getString(1));
                        }
                    } finally {
                        cursor.close();
                    }
                    // Reuses args, so the deleted rows are the ones just counted, inside the same
                    // transaction.
                    int deletedRows = eventDatabase.delete("events", "timestamp_ms < ?", args);
                    eventDatabase.setTransactionSuccessful();
                    return Integer.valueOf(deletedRows);
                } finally {
                    eventDatabase.endTransaction();
                }
            case 21:
                s8.i_2 metricsStore = (s8.i_2) (s8.c_2) ((c7.g_2) source).i;
                SQLiteDatabase metricsDatabase = metricsStore.b();
                metricsDatabase.beginTransaction();
                try {
                    metricsDatabase.compileStatement("DELETE FROM log_event_dropped").execute();
                    // Clearing the dropped counts and stamping the upload time share one
                    // transaction, so either both apply or neither does.
                    metricsDatabase.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + metricsStore.b.e()).execute();
                    metricsDatabase.setTransactionSuccessful();
                    return null;
                } finally {
                    metricsDatabase.endTransaction();
                }
            default:
                ya.s_2 uploader = (ya.s_2) source;
                // Each context returned by g is passed to U with 1 and false.
                for (l8.i_2 context : (Iterable<l8.i_2>) ((s8.i_2) (s8.d_2) uploader.b).g(new ab.b_2(28))) {
                    ((b2_2) uploader.c).U(context, 1, false);
                }
                return null;
        }
    }

    @Override
    public final void e(Object value) {
        ((b1.g0_2) this.target).i(value);
    }

    @Override
    public final void f(Boolean granted) {
        PermissionRequest permissionRequest = (PermissionRequest) this.target;
        if (granted.booleanValue()) {
            permissionRequest.grant(permissionRequest.getResources());
        } else {
            permissionRequest.deny();
        }
    }

    @Override
    public final void g(Object value) {
        switch (this.kind) {
            case 4:
                GeolocationPlugin.f((GeolocationPlugin) this.target, (f.a_2) value);
                return;
            default:
                ((kotlin.jvm.functions.Function1) ((s1.s0_2) this.target).getValue()).invoke(value);
                return;
        }
    }

    @Override
    public final Object h(com.getcapacitor.e_2 source) {
        // Returns target whatever source is passed.
        return this.target;
    }

    @Override
    public final void i(Exception exception) {
        nc.d_2 helper = (nc.d_2) this.target;
        String message = exception.getMessage();
        if (message != null) {
            Log.e("OSBARCMLKitHelper", message);
        }
        helper.b();
    }

    @Override
    public final void w(aa.i_2 task) {
        PushNotificationsPlugin.c((PushNotificationsPlugin) this.target, task);
    }

    /**
     * POSTs a gzip-compressed JSON batch and maps the outcome to a status result. Connection
     * failures give 500 and encode or write failures give 400. Redirects 301, 302 and 307 return
     * the Location URL, other non-200 codes return the code alone, and 200 parses the body for a
     * next-request delay.
     */
    public final e7.b_2 send(b2_2 request) throws IOException {
        j8.b_2 backend = (j8.b_2) this.target;
        URL url = (URL) request.b;
        String logTag = "TRuntime." + "CctTransportBackend";
        if (Log.isLoggable(logTag, Log.INFO)) {
            Log.i(logTag, String.format("Making request to: %s", url));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connect timeout is fixed at 30 seconds; the read timeout comes from backend.g.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(backend.g);
        connection.setDoOutput(true);
        // Redirects are not followed here, so the 301, 302 or 307 response reaches the caller with
        // its Location header.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.9"));
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) request.d;
        if (apiKey != null) {
            // The API key header is sent only when the request carries a key.
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Only opening and writing the gzip-encoded body is mapped to error status codes
        try {
            OutputStream outputStream = connection.getOutputStream();
            try {
                // The nested try blocks close the gzip stream and then the output stream,
                // attaching any close failure as suppressed to the original error.
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
                try {
                    mb.h_2 encoderHolder = backend.a;
                    k8.i_2 batch = (k8.i_2) request.c;
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
                    na.d_2 config = (na.d_2) encoderHolder.a;
                    na.e_2 encoder = new na.e_2(writer, config.a, config.b, config.c, config.d);
                    encoder.f(batch);
                    encoder.h();
                    // Flushing pushes the buffered characters into the gzip stream before close
                    // writes the gzip trailer.
                    encoder.b.flush();
                } catch (Throwable writeError) {
                    try {
                        gzipOutputStream.close();
                    } catch (Throwable closeError) {
                        writeError.addSuppressed(closeError);
                    }
                    throw writeError;
                }
                gzipOutputStream.close();
            } catch (Throwable streamError) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable closeError) {
                        streamError.addSuppressed(closeError);
                    }
                }
                throw streamError;
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (ConnectException | UnknownHostException e) {
            pe_2.b("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new e7.b_2(500, null, 0L);
        } catch (la.b_2 | IOException e) {
            pe_2.b("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new e7.b_2(400, null, 0L);
        }
        // Any failure from this point on, including reading the status, propagates to the caller
        // instead of being mapped to 400 or 500.
        int responseCode = connection.getResponseCode();
        String statusTag = "TRuntime." + "CctTransportBackend";
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", Integer.valueOf(responseCode)));
        }
        String tag = "CctTransportBackend";
        pe_2.a(tag, "Content-Type: %s", connection.getHeaderField("Content-Type"));
        pe_2.a(tag, "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            String location = connection.getHeaderField("Location");
            return new e7.b_2(responseCode, new URL(location), 0L);
        } else if (responseCode != 200) {
            return new e7.b_2(responseCode, null, 0L);
        }
        InputStream inputStream = connection.getInputStream();
        e7.b_2 response;
        try {
            InputStream responseStream;
            // The body is decompressed only when the server declares gzip encoding; otherwise it
            // is read as is.
            if ("gzip".equals(connection.getHeaderField("Content-Encoding"))) {
                responseStream = new GZIPInputStream(inputStream);
            } else {
                responseStream = inputStream;
            }
            try {
                // Field a of the parsed body becomes the third value of the result.
                long nextRequestMillis = k8.m_2.a(new BufferedReader(new InputStreamReader(responseStream))).a;
                response = new e7.b_2(responseCode, null, nextRequestMillis);
            } catch (Throwable readError) {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (Throwable closeError) {
                        readError.addSuppressed(closeError);
                    }
                }
                throw readError;
            }
            if (responseStream != null) {
                responseStream.close();
            }
        } catch (Throwable streamError) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable closeError) {
                    streamError.addSuppressed(closeError);
                }
            }
            throw streamError;
        }
        if (inputStream != null) {
            inputStream.close();
        }
        return response;
    }

    // Replaces the shared list with a copy that lacks the first occurrence of this entry
    public final void removeEntry() {
        md.e_2 entry = (md.e_2) this.target;
        // Held across the whole copy, so two removals cannot both start from the same old list and
        // drop each other's change.
        synchronized (c2.o_2.c) {
            Object entries = c2.o_2.h;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entries, "<this>");
            ArrayList remaining = new ArrayList<>(ad.o_2.c((Iterable) entries));
            Iterator iterator = ((Iterable) entries).iterator();
            boolean removed = false;
            while (iterator.hasNext()) {
                Object element = iterator.next();
                boolean keep = true;
                // Only the first element equal to entry is skipped; later duplicates stay. With no
                // match, the copy has the same contents as before.
                if (!removed && kotlin.jvm.internal.Intrinsics.areEqual(element, entry)) {
                    removed = true;
                    keep = false;
                }
                if (keep) {
                    remaining.add(element);
                }
            }
            // The field now points at the new list; the old list object itself is never modified.
            c2.o_2.h = remaining;
        }
    }

    @Override
    public final u4.o1_2 s(View view, u4.o1_2 insets) {
        int kind = this.kind;
        if (kind == 8) {
            return SystemBars.c((SystemBars) this.target, view, insets);
        }
        int bottomInset = 0;
        if (kind == 12) {
            View paddedView = (View) this.target;
            int payActivityFlag = H5PayActivity.z;
            // Top padding comes from insets.d() and bottom padding from insets.a(); left and right
            // stay zero.
            paddedView.setPadding(0, insets.d(), 0, insets.a());
            return insets;
        }
        MainActivity mainActivity = (MainActivity) this.target;
        boolean resumed = MainActivity.resumed;
        u4.l1_2 insetsImpl = insets.a;
        l4.c_2 systemInsets = insetsImpl.g(647);
        l4.c_2 imeInsets = insetsImpl.g(8);
        boolean imeVisible = insetsImpl.q(8);
        // Bottom padding equals the keyboard height while the keyboard is shown, and zero
        // otherwise.
        view.setPadding(0, 0, 0, imeVisible ? imeInsets.d : 0);
        view.setBackgroundColor(MainActivity.backgroundColor);
        // The keyboard padding already covers the bottom while it is shown
        if (!imeVisible) {
            bottomInset = systemInsets.d;
        }
        int topInset = systemInsets.b;
        int rightInset = systemInsets.c;
        int leftInset = systemInsets.a;
        com.getcapacitor.Bridge bridge = mainActivity.getBridge();
        if (bridge != null && bridge.getWebView() != null) {
            float density = mainActivity.getResources().getDisplayMetrics().density;
            // A zero or negative density falls back to 1 so the divisions below stay finite.
            if (density <= 0.0f) {
                density = 1.0f;
            }
            // Pixels become CSS pixels by dividing by density and rounding; for example, 96 px at
            // density 3.0 gives 32, and 100 px gives 33.
            int topCss = Math.round(topInset / density);
            int rightCss = Math.round(rightInset / density);
            int bottomCss = Math.round(bottomInset / density);
            int leftCss = Math.round(leftInset / density);
            String vendor = MainActivity.getVendor();
            // The whole script runs inside try and catch, so an error in the page does not escape
            // evaluation.
            String script = "try{var r=document.documentElement;r.dataset.deviceBrand='" + vendor + "';window.__XQ_DEVICE_BRAND__='" + vendor + "';r.style.setProperty('--safe-area-inset-top','" + topCss + "px');r.style.setProperty('--safe-area-inset-right','" + rightCss + "px');r.style.setProperty('--safe-area-inset-bottom','" + bottomCss + "px');r.style.setProperty('--safe-area-inset-left','" + leftCss + "px');}catch(e){}";
            mainActivity.getBridge().getWebView().evaluateJavascript(script, null);
        }
        // Returns the static u4.o1_2.b instead of the incoming insets, unlike the other branches.
        return u4.o1_2.b;
    }
}
