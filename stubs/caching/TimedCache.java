// Stand-in for a bundled library timed cache.
package caching;

public class TimedCache {
    public TimedCache(Object clock) {}
}
