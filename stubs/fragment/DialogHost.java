// Stand-in for AndroidX Fragment (DialogFragment internals: dismiss listener, dialog).
package fragment;

import android.content.DialogInterface;

public class DialogHost {
    public DialogInterface.OnDismissListener dismissListener;
    public DialogInterface dialog;
}
