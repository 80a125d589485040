// Stand-in for Firebase datatransport (LogResponse): called members only.
package k8;

import java.io.BufferedReader;

public class m_2 {
    public long a;

    public static m_2 a(BufferedReader reader) {
        return null;
    }
}
