// Stand-in for Play Services Tasks (OnFailureListener).
package tasks;

public interface FailureListener {
    void onFailure(Exception e);
}
