// Stand-in for the WeChat open SDK (WXOpenBusinessView): opens a WeChat business page with a query.
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class WXOpenBusinessView {
  public static class Req extends BaseReq {
    public String businessType;
    public String query;

    @Override
    public int getType() {
      return 26;
    }

    @Override
    public void toBundle(Bundle bundle) {
      super.toBundle(bundle);
      bundle.putString("_openbusinessview_businessType", businessType);
      bundle.putString("_openbusinessview__query_info", query);
    }
  }
}
