/*
 * Lets the web layer turn screen-capture protection of the activity window on or off, changing the
 * window flag on the UI thread.
 */
package com.xq.app;

import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

/**
 * Toggles FLAG_SECURE on the activity window; the flag is only cleared again if this plugin set it.
 */
@CapacitorPlugin(name = "FlashPrivacy")
public class FlashPrivacyPlugin extends Plugin {
    /**
     * True only while the flag on the window was added by this plugin.
     */
    private boolean ownsFlag;

    public static void dispatchProtected(FlashPrivacyPlugin plugin, boolean enabled, PluginCall call) {
        plugin.applyProtected(enabled, call);
    }

    @PluginMethod
    public void setProtected(PluginCall call) {
        // A missing or non-boolean enabled value counts as false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", null));
        getActivity().runOnUiThread(() -> dispatchProtected(this, enabled, call));
    }

    private void applyProtected(boolean enabled, PluginCall call) {
        Window w = getActivity().getWindow();
        boolean current =
            (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        // If other code already set the flag, ownsFlag stays false, so a later disable leaves the
        // flag on.
        if (enabled && !current) {
            w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            ownsFlag = true;
        } else if (!enabled && ownsFlag) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            ownsFlag = false;
        }
        call.resolve();
    }

}
