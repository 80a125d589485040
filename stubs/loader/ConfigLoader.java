// Stand-in for the Alipay SDK (config request): only the members the code calls.
package loader;

import android.content.Context;

public class ConfigLoader {
    public ConfigLoader(int kind) {}

    public shared.ConfigResult load(biz.BizContext context, Context ctx, String arg) { return null; }
}
