// Stand-in for the Alipay SDK (statistics log): only the member the code calls.
package stats;

public class PaymentLog {
    public static void record(biz.BizContext context, String type, String name, String value) {}
}
