// Stand-in for Play Services Tasks (OnCanceledListener).
package tasks;

public interface CancelListener {
    void onCanceled();
}
