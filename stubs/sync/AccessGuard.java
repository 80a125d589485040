// Stand-in for Firebase datatransport (SynchronizationGuard, marker).
package sync;

public class AccessGuard {
}
