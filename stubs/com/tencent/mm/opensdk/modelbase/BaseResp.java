// Stand-in for the WeChat open SDK (BaseResp): WeChat's answer, read back from intent extras.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
  public interface ErrCode {
    int ERR_OK = 0;
  }

  public int errCode;
  public String errStr;
  public String transaction;

  public void fromBundle(Bundle bundle) {
    errCode = bundle.getInt("_wxapi_baseresp_errcode");
    errStr = bundle.getString("_wxapi_baseresp_errstr");
    transaction = bundle.getString("_wxapi_baseresp_transaction");
  }
}
