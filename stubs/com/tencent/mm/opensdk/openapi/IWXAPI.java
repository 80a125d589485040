// Stand-in for the WeChat open SDK (IWXAPI): the app's handle on the WeChat app.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
  boolean isWXAppInstalled();

  boolean registerApp(String appId);

  boolean sendReq(BaseReq request);

  boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
