// Stand-in for Firebase datatransport (TransportContext): called members only.
package l8;

public class i_2 {
}
