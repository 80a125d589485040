// Stand-in for the Alipay SDK (preference store): only the member the code calls.
package storage;

import android.content.Context;

public class PreferenceStore {
    public static void put(Context context, String key, String value, String extra) {}
}
