/*
 * Receives answers from the WeChat SDK. Each launch or new intent goes to the SDK's handleIntent
 * with this activity as the event handler, and then the activity finishes. Only sign-in (SendAuth)
 * responses are passed on, to WechatSharePlugin.receiveAuth; requests and all other response types
 * are dropped.
 */
package com.xq.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xq.app.WechatSharePlugin;

/**
 * WeChat starts this activity with its answer; a sign-in answer goes to WechatSharePlugin, then the
 * activity closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handle(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent in step with the newest launch before that launch is handled.
    setIntent(intent);
    handle(intent);
  }

  private void handle(Intent intent) {
    WXAPIFactory.createWXAPI(this, null, false).handleIntent(intent, this);
    finish();
  }

  @Override
  public void onReq(BaseReq request) {}

  @Override
  public void onResp(BaseResp response) {
    // Other response types, such as share results, end here with no effect.
    if (response instanceof SendAuth.Resp) {
      WechatSharePlugin.receiveAuth((SendAuth.Resp) response);
    }
  }
}
