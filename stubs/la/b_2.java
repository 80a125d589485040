// Stand-in for Firebase datatransport (EncodingException): called members only.
package la;

public class b_2 extends RuntimeException {
}
