// Stand-in for Play Services Tasks (Task): only the member the tasks/* fragments call.
package tasks;

public abstract class Task {
    public boolean isSuccessful() { return false; }
}
