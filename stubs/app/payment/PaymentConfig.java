// Stand-in for the Alipay SDK (dynamic cashier config): only the members the code calls.
package app.payment;

import org.json.JSONObject;

public class PaymentConfig {
    public static void update(PaymentConfig config, biz.BizContext context, Object payload) {}

    public JSONObject toJson() { return null; }
}
