// Stand-in for Firebase datatransport (BackendRegistry, marker).
package backend;

public class BackendDirectory {
}
