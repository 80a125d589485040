// Stand-in for Firebase datatransport (ClientHealthMetricsStore, marker).
package storage;

public class HealthStorage {
}
