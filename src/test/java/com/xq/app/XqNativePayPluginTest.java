package com.xq.app;

import static org.junit.Assert.assertEquals;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.xq.app.host.Page;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** XqNativePay.payAlipay through the Alipay stand-in (unpaid), and the status rules. */
@RunWith(RobolectricTestRunner.class)
public class XqNativePayPluginTest {
    private static final JSONObject ORDER = new JSONObject(Map.of("orderInfo", "app_id=1&biz_content=x"));

    private static Page page() {
        return new Page(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }

    private static String error(JSObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void payAlipayRefusesEmptyOrderAndGetsTheUnpaidAnswer() throws Exception {
        Page page = page();
        assertEquals("无法打开支付，请返回订单重试", error(page.call("XqNativePay", "payAlipay", new JSONObject().put("orderInfo", " "))));
        assertEquals("已取消支付", error(page.call("XqNativePay", "payAlipay", ORDER)));
    }

    /** The checkout answered by the test: the status it is given, after the latch opens. */
    @Implements(PayTask.class)
    public static class ShadowPayTask {
        static String status;
        static CountDownLatch release = new CountDownLatch(0);

        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showLoading) throws InterruptedException {
            release.await();
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", status);
            return result;
        }
    }

    @Test
    @Config(shadows = ShadowPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
    public void paidAnswerResolvesAndOnePaymentRunsAtATime() throws Exception {
        Page page = page();
        ShadowPayTask.status = "9000";
        ShadowPayTask.release = new CountDownLatch(1);
        String first = page.post("XqNativePay", "payAlipay", ORDER);
        page.await(first, 100);
        assertEquals("支付正在进行中", error(page.call("XqNativePay", "payAlipay", ORDER)));
        ShadowPayTask.release.countDown();
        assertEquals("9000", page.await(first, 2000).getJSONObject("data").getString("result"));
    }
}
