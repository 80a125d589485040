// Stand-in for the Alipay SDK (config fetch result): only the member the code calls.
package shared;

public class ConfigResult {
    public Object payload;
}
