// Stand-in for the WeChat open SDK (WXMediaMessage): title, description, thumbnail and content of a share.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public final class WXMediaMessage {
  public interface IMediaObject {
    void serialize(Bundle bundle);
  }

  public String title;
  public String description;
  public byte[] thumbData;
  public IMediaObject mediaObject;

  public WXMediaMessage(IMediaObject mediaObject) {
    this.mediaObject = mediaObject;
  }
}
