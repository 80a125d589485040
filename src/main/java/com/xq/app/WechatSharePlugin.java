/*
 * A Capacitor plugin that bridges JavaScript to the WeChat SDK for three jobs: login authorization
 * (authorizeReceipt), opening the merchant-transfer business view (confirmReceipt) and sharing a
 * web page (share). Only authorization is asynchronous: the static pendingAuth and authState
 * fields let the static receiveAuth, which is given the SDK's auth response, find the waiting
 * call. Only one authorization can be pending at a time. Whichever comes first settles the call:
 * the matching response, a failed send or the timeout. The later ones do nothing because
 * pendingAuth has already been cleared.
 */
package com.xq.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

@CapacitorPlugin(name = "WechatShare")
public class WechatSharePlugin extends Plugin {
  /**
   * Two minutes, counted from a successful sendReq.
   */
  private static final long AUTH_TIMEOUT_MS = 120000;

  /**
   * These fields are static because receiveAuth is static. They are read and written only under
   * the class lock.
   */
  private static PluginCall pendingAuth;
  private static String authState;

  public static synchronized void receiveAuth(SendAuth.Resp response) {
    // A response is ignored when nothing is pending or its state differs from the random token
    // sent with the current request, so a late answer to an earlier request cannot settle a newer
    // call.
    if (pendingAuth == null || !authState.equals(response.state)) return;
    PluginCall call = pendingAuth;
    // The slot is cleared before settling the call. The pending timeout then finds pendingAuth !=
    // call in endAuth and does nothing.
    pendingAuth = null;
    // Success needs both ERR_OK and a non-null code. Anything else rejects.
    if (response.errCode == BaseResp.ErrCode.ERR_OK && response.code != null) {
      JSObject result = new JSObject();
      result.put("code", response.code);
      call.resolve(result);
    } else {
      call.reject("微信授权未完成");
    }
  }

  @PluginMethod
  public void authorizeReceipt(PluginCall call) {
    String appId = call.getString("appId", "");
    IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId, true);
    if (!api.isWXAppInstalled()) {
      call.reject("请先安装微信");
      return;
    }
    api.registerApp(appId);
    // The check and the claim share one lock, so two concurrent calls cannot both take the slot.
    // The loser is rejected immediately.
    synchronized (WechatSharePlugin.class) {
      if (pendingAuth != null) {
        call.reject("微信授权进行中");
        return;
      }
      pendingAuth = call;
      authState = UUID.randomUUID().toString();
    }
    SendAuth.Req request = new SendAuth.Req();
    request.scope = "snsapi_userinfo";
    request.state = authState;
    // If the request never reaches WeChat, endAuth rejects the call and frees the slot, and no
    // timeout is scheduled.
    if (!api.sendReq(request)) {
      endAuth(call);
      return;
    }
    // Rejects the call if WeChat has not answered within the timeout.
    new Handler(Looper.getMainLooper()).postDelayed(() -> endAuth(call), AUTH_TIMEOUT_MS);
  }

  @PluginMethod
  public void confirmReceipt(PluginCall call) {
    String appId = call.getString("appId", "");
    IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId, true);
    api.registerApp(appId);
    WXOpenBusinessView.Req request = new WXOpenBusinessView.Req();
    request.businessType = "requestMerchantTransfer";
    // This builds a percent-encoded query string such as appId=...&mchId=...&package=... from the
    // call's parameters.
    request.query = new Uri.Builder()
        .appendQueryParameter("appId", appId)
        .appendQueryParameter("mchId", call.getString("mchId", null))
        .appendQueryParameter("package", call.getString("packageInfo", null))
        .build()
        .getEncodedQuery();
    // The call resolves once the request is handed to WeChat, not when the transfer finishes.
    if (api.sendReq(request)) {
      call.resolve();
      return;
    }
    call.reject("无法打开收款页，请更新微信后重试");
  }

  @PluginMethod
  public void share(PluginCall call) {
    String appId = call.getString("appId", "").trim();
    String url = call.getString("url", "").trim();
    String scene = call.getString("scene", "session");
    if (!"session".equals(scene) && !"timeline".equals(scene)) {
      call.reject("不支持的微信分享方式");
      return;
    }
    if (!appId.matches("wx[0-9a-fA-F]{16}") || !url.startsWith("https://") || !Patterns.WEB_URL.matcher(url).matches()) {
      call.reject("微信分享暂不可用，请稍后重试");
      return;
    }
    IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId, true);
    if (!api.isWXAppInstalled()) {
      call.reject("请先安装微信");
      return;
    }
    api.registerApp(appId);
    WXWebpageObject media = new WXWebpageObject();
    media.webpageUrl = url;
    WXMediaMessage message = new WXMediaMessage(media);
    message.title = call.getString("title", "两念");
    message.description = call.getString("description", "邀请你加入两念");
    // The app's own icon is drawn into a 96×96 bitmap and PNG-encoded as the share thumbnail. The
    // bitmap is recycled only after its bytes are copied out.
    Drawable drawable = getContext().getApplicationInfo().loadIcon(getContext().getPackageManager());
    if (drawable != null) {
      Bitmap thumbnail = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
      drawable.setBounds(0, 0, 96, 96);
      drawable.draw(new Canvas(thumbnail));
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      thumbnail.compress(Bitmap.CompressFormat.PNG, 100, data);
      message.thumbData = data.toByteArray();
      thumbnail.recycle();
    }
    SendMessageToWX.Req request = new SendMessageToWX.Req();
    request.transaction = "invite-" + System.currentTimeMillis();
    request.message = message;
    // Only "session" and "timeline" pass the earlier check, so anything that is not "timeline"
    // here is "session".
    request.scene = "timeline".equals(scene) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
    // launched=true only means WeChat accepted the request. Whether the user actually shared is
    // not reported.
    if (api.sendReq(request)) {
      JSObject result = new JSObject();
      result.put("launched", true);
      call.resolve(result);
      return;
    }
    call.reject("无法打开微信，请检查微信和应用签名");
  }

  /**
   * This compares identity, so a stale timeout from an earlier call cannot reject a newer
   * authorization that took the slot afterwards.
   */
  private static synchronized void endAuth(PluginCall call) {
    if (pendingAuth == call) {
      pendingAuth = null;
      call.reject("微信授权未完成");
    }
  }
}
