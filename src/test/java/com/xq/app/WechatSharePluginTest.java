package com.xq.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.getcapacitor.JSObject;
import com.xq.app.host.DeviceHost;
import com.xq.app.host.Page;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WeChat authorizeReceipt (answered through WXEntryActivity), confirmReceipt and share. */
@RunWith(RobolectricTestRunner.class)
public class WechatSharePluginTest {
    private static final String APP_ID = "wx0123456789abcdef";
    private MainActivity activity;
    private Page page;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity.getBridge());
    }

    private static String error(JSObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    private Intent sentToWechat() {
        Intent last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) last = next;
        assertEquals("com.tencent.mm", last.getComponent().getPackageName());
        return last;
    }

    @Test
    public void authorizeReceiptWaitsForTheMatchingAnswer() throws Exception {
        JSONObject data = new JSONObject().put("appId", APP_ID);
        assertEquals("请先安装微信", error(page.call("WechatShare", "authorizeReceipt", data)));

        DeviceHost.installWechat(activity);
        String first = page.post("WechatShare", "authorizeReceipt", data);
        assertNull(page.await(first, 200));
        assertEquals("微信授权进行中", error(page.call("WechatShare", "authorizeReceipt", data)));
        String state = sentToWechat().getStringExtra("_wxapi_sendauth_req_state");
        DeviceHost.answerWechat(0, "OTHER", "another-state");
        assertNull(page.await(first, 200));
        DeviceHost.answerWechat(0, "CODE1", state);
        assertEquals("CODE1", page.await(first, 1000).getJSONObject("data").getString("code"));

        String second = page.post("WechatShare", "authorizeReceipt", data);
        page.await(second, 200);
        DeviceHost.answerWechat(-4, null, sentToWechat().getStringExtra("_wxapi_sendauth_req_state"));
        assertEquals("微信授权未完成", error(page.await(second, 1000)));
    }

    @Test
    public void confirmReceiptSendsTheEncodedQuery() throws Exception {
        JSONObject data = new JSONObject().put("appId", APP_ID).put("mchId", "123").put("packageInfo", "a&b=c d");
        assertEquals("无法打开收款页，请更新微信后重试", error(page.call("WechatShare", "confirmReceipt", data)));
        DeviceHost.installWechat(activity);
        assertTrue(page.call("WechatShare", "confirmReceipt", data).getBoolean("success"));
        assertEquals("appId=" + APP_ID + "&mchId=123&package=a%26b%3Dc%20d",
            sentToWechat().getStringExtra("_openbusinessview__query_info"));
    }

    @Test
    public void shareChecksItsInputAndSendsAWebpageWithThumbnail() throws Exception {
        DeviceHost.installWechat(activity);
        JSONObject good = new JSONObject().put("appId", APP_ID).put("url", "https://www.app.example/invite?c=1");
        assertEquals("微信分享暂不可用，请稍后重试", error(page.call("WechatShare", "share", new JSONObject(good.toString()).put("url", "http://www.app.example/"))));
        assertEquals("不支持的微信分享方式", error(page.call("WechatShare", "share", new JSONObject(good.toString()).put("scene", "favorite"))));

        JSObject answer = page.call("WechatShare", "share", good.put("scene", "timeline"));
        assertTrue(answer.getJSONObject("data").getBoolean("launched"));
        Intent sent = sentToWechat();
        assertEquals("https://www.app.example/invite?c=1", sent.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals(1, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(sent.getByteArrayExtra("_wxobject_thumbdata")));
        assertEquals(96, thumb.getWidth());
        assertEquals(96, thumb.getHeight());
    }
}
