// Stand-in for the Alipay SDK (H5PayActivity): called members only.
package com.alipay.sdk.app;

public class H5PayActivity {
    public static int z;
}
