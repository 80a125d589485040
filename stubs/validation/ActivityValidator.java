// Stand-in for Play Services Preconditions (activity check): only the member the code calls.
package validation;

import android.app.Activity;

public class ActivityValidator {
    public static void checkActivity(Activity activity) {}
}
