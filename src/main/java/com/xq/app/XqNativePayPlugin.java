/*
 * A Capacitor plugin that starts an Alipay payment from an order string and reports its result
 * status. payAlipay validates the input and claims the paying flag, so each plugin instance runs
 * one payment at a time. It then runs the blocking payV2 on a separate thread in runPayment, which
 * settles the call and always releases the flag.
 */
package com.xq.app;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "XqNativePay")
public class XqNativePayPlugin extends Plugin {
  private final AtomicBoolean paying = new AtomicBoolean();

  @PluginMethod
  public void payAlipay(PluginCall call) {
    String orderInfo = call.getString("orderInfo", null);
    Activity activity = getActivity();
    // Bad input is rejected before the flag is claimed, so it can never leave paying stuck at
    // true.
    if (orderInfo == null || orderInfo.trim().isEmpty() || activity == null || activity.isFinishing()) {
      call.reject("无法打开支付，请返回订单重试");
      return;
    }
    // A payment started while another is running is rejected, not queued.
    if (!paying.compareAndSet(false, true)) {
      call.reject("支付正在进行中");
      return;
    }
    new Thread(() -> runPayment(activity, orderInfo, call), "alipay-checkout").start();
  }

  private void runPayment(Activity activity, String orderInfo, PluginCall call) {
    try {
      PayTask task = new PayTask(activity);
      Map<String, String> result = task.payV2(orderInfo, true);
      String status = result.get("resultStatus");
      // Status 6001 is rejected as a cancellation. Every other status, including null, is resolved
      // unchanged for the caller to interpret.
      if ("6001".equals(status)) {
        call.reject("已取消支付");
      } else {
        JSObject payload = new JSObject();
        payload.put("result", status);
        call.resolve(payload);
      }
    } catch (RuntimeException unexpected) {
      call.reject("支付状态待确认，请查看订单");
    } finally {
      // The flag is released whichever way the payment ends.
      paying.set(false);
    }
  }
}
