// Stand-in for Firebase datatransport (CctTransportBackend.HttpResponse): called members only.
package e7;

import java.net.URL;

public class b_2 {
    public b_2(int code, URL redirectUrl, long nextRequestMillis) {
    }
}
