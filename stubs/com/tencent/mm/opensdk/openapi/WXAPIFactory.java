// Stand-in for the WeChat open SDK (WXAPIFactory): talks to the WeChat app (package com.tencent.mm) by intents.
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WXAPIFactory {
  public static final String WECHAT_PACKAGE = "com.tencent.mm";

  private WXAPIFactory() {}

  /**
   * checkSignature is ignored here, unlike the WeChat SDK, which uses it to decide whether to
   * verify the WeChat app's signature.
   */
  public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
    return new Api(context, appId);
  }

  private static final class Api implements IWXAPI {
    private final Context context;
    private String appId;

    Api(Context context, String appId) {
      this.context = context;
      this.appId = appId;
    }

    @Override
    public boolean isWXAppInstalled() {
      try {
        context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
        return true;
      } catch (PackageManager.NameNotFoundException e) {
        return false;
      }
    }

    @Override
    public boolean registerApp(String appId) {
      // This only stores the id and reports whether WeChat is installed, unlike the WeChat SDK,
      // which also registers the app with WeChat.
      this.appId = appId;
      return isWXAppInstalled();
    }

    @Override
    public boolean sendReq(BaseReq request) {
      if (!isWXAppInstalled()) return false;
      Bundle extras = new Bundle();
      request.toBundle(extras);
      Intent intent = new Intent()
          .setClassName(WECHAT_PACKAGE, WECHAT_PACKAGE + ".plugin.base.stub.WXEntryActivity")
          .putExtras(extras)
          .putExtra("_mmessage_appPackage", context.getPackageName())
          .putExtra("_mmessage_content", "weixin://sendreq?appid=" + appId)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        context.startActivity(intent);
        return true;
      } catch (ActivityNotFoundException | SecurityException e) {
        return false;
      }
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
      // Only sign-in answers (command type 1) are read back.
      if (intent == null || intent.getIntExtra("_wxapi_command_type", 0) != 1) return false;
      handler.onResp(new SendAuth.Resp(intent.getExtras()));
      return true;
    }
  }
}
