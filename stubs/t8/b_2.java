// Stand-in for Firebase datatransport (SynchronizationGuard.CriticalSection): called members only.
package t8;

public interface b_2 {
    Object d();
}
