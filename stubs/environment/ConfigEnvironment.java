// Stand-in for the Alipay SDK (global environment): only the members the code calls.
package environment;

import android.content.Context;

public class ConfigEnvironment {
    public Context context;

    public static ConfigEnvironment getInstance() { return null; }
}
