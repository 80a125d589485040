// Stand-in for Alipay SDK PayResultActivity.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayResultActivity extends Activity {
}
