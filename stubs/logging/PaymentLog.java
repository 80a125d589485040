// Stand-in for the Alipay SDK (statistics log): only the member the code calls.
package logging;

public class PaymentLog {
    public static void log(biz.BizContext context, String value) {}
}
