// Stand-in for Dagger-style Provider (datatransport scheduler).
package app.callbacks;

public interface SchedulerSource {
    Object get();
}
