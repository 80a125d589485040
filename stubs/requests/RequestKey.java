// Stand-in for a bundled library request key (marker).
package requests;

public class RequestKey {
}
