package com.xq.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import com.xq.app.host.DeviceHost;
import com.xq.app.host.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FlashPrivacy.setProtected sets and clears FLAG_SECURE, and only clears a flag it set. */
@RunWith(RobolectricTestRunner.class)
public class FlashPrivacyPluginTest {
    private static void setProtected(Page page, Object enabled) throws Exception {
        assertTrue(page.call("FlashPrivacy", "setProtected", new JSONObject().put("enabled", enabled)).getBoolean("success"));
    }

    @Test
    public void setsAndClearsSecureFlag() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity.getBridge());
        setProtected(page, true);
        assertTrue(DeviceHost.isSecure(activity.getWindow()));
        setProtected(page, false);
        assertFalse(DeviceHost.isSecure(activity.getWindow()));
    }

    @Test
    public void leavesAFlagItDidNotSet() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity.getBridge());
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setProtected(page, true);
        setProtected(page, false);
        assertTrue(DeviceHost.isSecure(activity.getWindow()));
    }
}
