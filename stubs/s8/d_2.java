// Stand-in for Firebase datatransport (EventStore): called members only.
package s8;

public interface d_2 {
}
