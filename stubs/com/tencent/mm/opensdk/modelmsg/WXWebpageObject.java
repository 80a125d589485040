// Stand-in for the WeChat open SDK (WXWebpageObject): a web page link as share content.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public final class WXWebpageObject implements WXMediaMessage.IMediaObject {
  public String webpageUrl;

  @Override
  public void serialize(Bundle bundle) {
    bundle.putString("_wxwebpageobject_webpageUrl", webpageUrl);
  }
}
