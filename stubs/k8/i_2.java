// Stand-in for Firebase datatransport (BatchedLogRequest): called members only.
package k8;

public class i_2 {
}
