// Stand-in for Firebase datatransport (ClientHealthMetricsStore): called members only.
package s8;

public interface c_2 {
}
