package com.xq.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.xq.app.host.Page;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startRegistersThePluginsAndDispatchesACallByName() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("UnreadBadge", "VoiceMessageAudio", "AlbumLibrary", "ChatStore", "AuthVault",
                "LocationHeading", "WechatShare", "PosterStorage", "FlashPrivacy", "XqNativePay"),
            activity.getBridge().getPluginNames());

        Page page = new Page(activity.getBridge());
        JSObject result = page.call("FlashPrivacy", "setProtected", new JSONObject().put("enabled", true));
        assertTrue(result.toString(), result.getBoolean("success"));
        JSObject missing = page.call("FlashPrivacy", "noSuchMethod", null);
        assertEquals("UNIMPLEMENTED", missing.getJSONObject("error").getString("code"));
    }
}
