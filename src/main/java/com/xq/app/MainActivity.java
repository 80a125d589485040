/*
 * Hosts the Capacitor bridge and keeps the display fixed: font scale is pinned to 1.0, and on
 * devices outside the Xiaomi family the density is recomputed from the screen width. On create,
 * start and resume the activity runs the same steps in order: fix font scale, adjust WebView
 * settings, inject the vendor tag into the page, reset the audio mode, then restyle the window for
 * edge-to-edge drawing with transparent, light system bars. Two instance flags make the full
 * density rewrite and the delayed WebView tasks run only once, and the static resumed flag tracks
 * foreground state.
 */
package com.xq.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.lifecycle.j0_2;

import bars.BarAppearanceController;
import bars.DecorController;
import bars.DecorFitting;

import app.bridge.MediaRequestClient;
import app.bridge.ParentViewFixClient;

import app.callbacks.CallbackDispatcher;
import app.callbacks.ReconnectTask;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import contrast.ContrastEnforcement;

import display.CutoutSupport;

import java.util.Locale;

import views.Api30BarController;
import views.Api35BarController;
import views.InsetsListeners;
import views.InsetsRequests;
import views.LegacyBarController;

/**
 * 主活动：注册自带插件，并统一窗口样式、字号密度与 WebView 设置。
 */
public class MainActivity extends BridgeActivity {

    /**
     * Set true in onResume and set false in onPause before super runs; volatile so reads on other
     * threads see the latest value.
     */
    public static volatile boolean resumed;

    // 窗口、WebView 及其父容器共用的底色
    public static final int backgroundColor = Color.parseColor("#F4F1F8");
    /**
     * Guards configureWebView so its three ReconnectTask posts happen once per activity instance,
     * even though onCreate, onStart, onResume and every configuration change call it.
     */
    public boolean webViewSetupPosted = false;
    /**
     * False until fixFontScale has done one full density and font-scale rewrite on a non-Xiaomi
     * device; onConfigurationChanged clears it to force another.
     */
    public boolean fontScaleFixed = false;

    /**
     * Matches on manufacturer and brand together, lowercased with Locale.US so case does not
     * matter, and a null Build field counts as empty; for example, manufacturer "Xiaomi" with
     * brand "Redmi" gives "xiaomi redmi", which matches.
     */
    public static boolean isXiaomiFamily() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String brand = Build.BRAND == null ? "" : Build.BRAND;
        String flavor = (manufacturer + " " + brand).toLowerCase(Locale.US);
        return flavor.contains("xiaomi")
            || flavor.contains("redmi")
            || flavor.contains("poco")
            || flavor.contains("blackshark");
    }

    /**
     * 把 fontScale 固定为 1.0；非小米系设备再按屏宽换算 densityDpi，使屏幕宽度对应 440dp，
     * 结果夹在 120–800dpi 之间。仅在宽度 > 0 时写 densityDpi。
     */
    public static void applyDisplayDensity(Context context, Configuration config) {
        // fontScale is forced on every device, so config keeps this change even when the Xiaomi
        // early return below skips the density step.
        config.fontScale = 1.0f;
        if (isXiaomiFamily()) {
            return;
        }
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int widthPx = dm != null ? dm.widthPixels : 0;
        if (widthPx <= 0) {
            return;
        }
        // Since dp = px * 160 / dpi, solving for 440dp gives dpi = width * 160 / 440; a
        // 1080px-wide screen gives 392.7, rounded to 393, and a 3000px screen gives 1091, clamped
        // to 800.
        int targetDpi = Math.round(widthPx * 160f / 440f);
        targetDpi = Math.max(120, Math.min(targetDpi, 800));
        config.densityDpi = targetDpi;
    }

    /**
     * 把 WebView 的 textZoom 恢复成 100，异常直接吞。
     */
    public static void resetTextZoom(MainActivity act) {
        // Catches Throwable, so a missing bridge or any failure in the settings calls leaves
        // textZoom unchanged without raising an error.
        try {
            Bridge bridge = act.bridge;
            WebView webView = bridge != null ? bridge.getWebView() : null;
            if (webView == null) return;
            WebSettings settings = webView.getSettings();
            if (settings == null) return;
            settings.setTextZoom(100);
        } catch (Throwable ignored) {
        }
    }

    public static String getVendor() {
        // Xiaomi-family devices are checked first, so a device matching both checks reports
        // "xiaomi"; the result is always one of the three literals.
        if (isXiaomiFamily()) return "xiaomi";
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String brand = Build.BRAND == null ? "" : Build.BRAND;
        String flavor = (manufacturer + " " + brand).toLowerCase(Locale.US);
        if (flavor.contains("vivo") || flavor.contains("iqoo")) return "vivo";
        return "other";
    }

    /**
     * Every styling step runs inside one try block, so a Throwable at any step skips the remaining
     * steps silently and can leave the window partly styled.
     */
    public final void applyWindowStyle() {
        try {
            Window window = getWindow();
            if (window == null) return;

            // 内容铺到系统栏下方，系统栏透明，底色与 Web 背景一致
            DecorFitting.setFitsSystemWindows(window, false);

            // The cutout settings and the read-modify-write of LayoutParams apply only on API 28
            // and above.
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams params = window.getAttributes();
                CutoutSupport.configure(params);
                window.setAttributes(params);
            }

            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);

            // Both calls run only on API 29 and above.
            if (Build.VERSION.SDK_INT >= 29) {
                ContrastEnforcement.disable(window);
                j0_2.k(window);
            }

            View decor = window.getDecorView();
            // The decor view takes the shared colour so areas under the transparent bars match the
            // page.
            decor.setBackgroundColor(backgroundColor);

            // 按系统版本选择系统栏外观控制实现，统一使用浅色系统栏
            DecorController controller = new DecorController(decor);
            BarAppearanceController helper;
            if (Build.VERSION.SDK_INT >= 35) {
                helper = new Api35BarController(window, controller);
            } else if (Build.VERSION.SDK_INT >= 30) {
                helper = new Api30BarController(window, controller);
            } else {
                helper = new LegacyBarController(window, controller);
            }
            helper.setLightStatusBars(true);
            helper.setLightNavigationBars(true);

            // The WebView may not exist yet when this runs, so its background chain is painted
            // only once the bridge holds one.
            if (bridge != null && bridge.getWebView() != null) {
                transparentWebViewChain(bridge.getWebView());
            }
        } catch (Throwable ignored) {
        }
    }

    private void transparentWebViewChain(WebView webView) {
        webView.setBackgroundColor(backgroundColor);

        // The parent takes the same colour so any area the WebView does not cover matches the
        // window.
        View parent = (View) webView.getParent();
        if (parent != null) {
            parent.setBackgroundColor(backgroundColor);
            // 在 WebView 的父容器上挂 insets 监听并立即请求分发
            InsetsListeners.set(parent, new CallbackDispatcher(23, this));
            InsetsRequests.request(parent);
        }
    }

    @Override
    public final void attachBaseContext(Context context) {
        // Copies the configuration so the shared object is not modified, then builds a context
        // from the copy before calling super, so the activity's resources start with the pinned
        // font scale and density.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        applyDisplayDensity(context, configuration);
        super.attachBaseContext(context.createConfigurationContext(configuration));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge.
        registerPlugin(UnreadBadgePlugin.class);
        registerPlugin(VoiceMessageAudioPlugin.class);
        registerPlugin(AlbumLibraryPlugin.class);
        registerPlugin(ChatStorePlugin.class);
        registerPlugin(AuthVaultPlugin.class);
        registerPlugin(LocationHeadingPlugin.class);
        registerPlugin(WechatSharePlugin.class);
        registerPlugin(PosterStoragePlugin.class);
        registerPlugin(FlashPrivacyPlugin.class);
        registerPlugin(XqNativePayPlugin.class);

        // 须在 super.onCreate 创建 Bridge 之前加入
        bridgeBuilder.addWebViewListener(new ParentViewFixClient());

        super.onCreate(savedInstanceState);

        // 用自己的 WebViewClient 替换 Bridge 默认的那个
        // The same client instance is stored on the bridge and also set on the WebView.
        bridge.setWebViewClient(new MediaRequestClient(bridge, bridge));
        // The bridge exists from here on, so the following steps can reach the WebView; onStart
        // and onResume repeat the same five steps.
        fixFontScale();

        configureWebView();
        injectDeviceBrand();
        resetAudioMode();
        applyWindowStyle();
    }

    @Override
    public final void onStart() {
        super.onStart();
        fixFontScale();
        configureWebView();
        injectDeviceBrand();
        resetAudioMode();
        applyWindowStyle();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        fixFontScale();
        configureWebView();
        injectDeviceBrand();
        resetAudioMode();
        applyWindowStyle();
    }

    @Override
    public final void onPause() {
        resumed = false;
        super.onPause();
    }

    // 配置变化时重新套用密度与字号，并让 fixFontScale 重新完整写一次资源配置。
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Adjusts newConfig before passing it to super, so the activity sees the pinned font scale
        // and density instead of the system values; a null config goes to super unchanged.
        if (newConfig != null) {
            applyDisplayDensity(this, newConfig);
        }
        super.onConfigurationChanged(newConfig);
        fontScaleFixed = false;
        fixFontScale();
        configureWebView();
        applyWindowStyle();
    }

    /**
     * On Xiaomi-family devices only fontScale is corrected, and only when it differs from 1.0 by
     * more than 0.001, so 1.15 is rewritten and 1.0004 is left alone. Other devices get one full
     * rewrite through applyDisplayDensity, then only the same fontScale check until fontScaleFixed
     * is cleared.
     */
    public final void fixFontScale() {
        try {
            if (isXiaomiFamily()) {
                Configuration config = getResources().getConfiguration();
                if (config != null && Math.abs(config.fontScale - 1.0f) > 0.001f) {
                    Configuration next = new Configuration(config);
                    next.fontScale = 1.0f;
                    getResources().updateConfiguration(next, getResources().getDisplayMetrics());
                }
                return;
            }

            if (!fontScaleFixed) {
                Configuration config = new Configuration(getResources().getConfiguration());
                applyDisplayDensity(this, config);
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                fontScaleFixed = true;
            } else {
                Configuration config = getResources().getConfiguration();
                if (config != null && Math.abs(config.fontScale - 1.0f) > 0.001f) {
                    Configuration next = new Configuration(config);
                    next.fontScale = 1.0f;
                    getResources().updateConfiguration(next, getResources().getDisplayMetrics());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets the vendor string from getVendor both as a data-deviceBrand attribute on the root
     * element and as a window global. The script's own try/catch hides page-side errors, and the
     * null callback discards the result.
     */
    public final void injectDeviceBrand() {
        if (bridge == null || bridge.getWebView() == null) return;
        String vendor = getVendor();
        String script = String.format(Locale.US,
            "try{var r=document.documentElement;" +
                "r.dataset.deviceBrand='%s';" +
                "window.__XQ_DEVICE_BRAND__='%s';" +
                "}catch(e){}",
            vendor, vendor);
        bridge.getWebView().evaluateJavascript(script, null);
    }

    public final void configureWebView() {
        if (bridge == null) return;
        WebView webView = bridge.getWebView();
        if (webView == null) return;

        // Hides scrollbars, fading edges and overscroll effects, and turns off haptic feedback, on
        // every call.
        webView.setVerticalScrollBarEnabled(false);
        webView.setHapticFeedbackEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);

        WebSettings settings = webView.getSettings();
        if (settings != null) {
            // 字号固定为 100% 与默认尺寸，并关闭缩放
            settings.setTextZoom(100);
            settings.setDefaultFontSize(16);
            settings.setDefaultFixedFontSize(14);
            settings.setMinimumFontSize(8);
            settings.setMinimumLogicalFontSize(8);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
        }

        if (!webViewSetupPosted) {
            webViewSetupPosted = true;
            // 只安排一次：立即、300ms、1000ms 后各执行一次
            webView.post(new ReconnectTask(29, this));
            webView.postDelayed(new ReconnectTask(29, this), 300);
            webView.postDelayed(new ReconnectTask(29, this), 1000);
        }
    }

    /**
     * Returns the audio mode to MODE_NORMAL each time the activity is created, started or resumed;
     * a missing service is skipped and exceptions are ignored.
     */
    public final void resetAudioMode() {
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {}
    }
}
