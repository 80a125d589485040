package com.xq.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;
import java.util.Map;

/** Host lines of the start job: the window and WebView as styled, and an insets dispatch by the system. */
public final class StartHost {
    public static void register(Map<String, HostLine> lines) {
        lines.put("window", (line, host) -> {
            Window window = host.activity().getWindow();
            WebView webView = host.activity().getBridge().getWebView();
            WebSettings settings = webView.getSettings();
            host.print("window statusBarColor=" + window.getStatusBarColor()
                + " navigationBarColor=" + window.getNavigationBarColor()
                + " decorFitsSystemWindows=" + window.decorFitsSystemWindows()
                + " barsAppearance=" + window.getInsetsController().getSystemBarsAppearance()
                + " textZoom=" + settings.getTextZoom()
                + " fontSize=" + settings.getDefaultFontSize() + "/" + settings.getDefaultFixedFontSize()
                + " zoom=" + settings.supportZoom());
            host.print("webview script: " + shadowOf(webView).getLastEvaluatedJavascript());
        });
        // {"host":"insets","top":96,"bottom":48,"ime":0}: the system dispatches insets (px) to the WebView's parent.
        lines.put("insets", (line, host) -> {
            int ime = line.optInt("ime");
            WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, line.optInt("top"), 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, line.optInt("bottom")))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, ime))
                .setVisible(WindowInsets.Type.ime(), ime > 0)
                .build();
            ((View) host.activity().getBridge().getWebView().getParent()).dispatchApplyWindowInsets(insets);
        });
    }
}
