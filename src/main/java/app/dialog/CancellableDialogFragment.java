/*
 * Forwards cancel events to an optional public listener and supplies its dialog from a public
 * field, or else builds an empty AlertDialog from the host activity. Both fields are read only
 * when the framework calls onCancel or onCreateDialog, so they must be set before then.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import validation.ActivityValidator;

public class CancellableDialogFragment extends DialogFragment {

    public DialogInterface.OnCancelListener cancelListener;

    public Dialog dialog;

    public AlertDialog alertDialog;

    public CancellableDialogFragment() {}

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener listener = this.cancelListener;
        if (listener != null) {
            listener.onCancel(dialogInterface);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // A preset dialog is returned as is; otherwise the alert dialog is built once, cached in
        // alertDialog, and reused on later calls.
        Dialog dialog = this.dialog;
        if (dialog == null) {
            this.setShowsDialog(false);

            if (alertDialog == null) {
                final Activity activity = this.getActivity();
                ActivityValidator.checkActivity(activity);
                alertDialog = new AlertDialog.Builder(activity).create();
            }

            dialog = alertDialog;
        }
        return dialog;
    }

    public CancellableDialogFragment(int i) {}
}
