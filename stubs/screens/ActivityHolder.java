// Stand-in for a bundled library activity holder.
package screens;

import android.app.Activity;

public class ActivityHolder {
    public Activity activity;
}
