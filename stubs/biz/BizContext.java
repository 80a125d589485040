// Stand-in for the Alipay SDK (BizContext, marker).
package biz;

public class BizContext {
}
