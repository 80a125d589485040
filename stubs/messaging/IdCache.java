// Stand-in for Firebase Messaging TopicsStore (shared weak instance).
package messaging;

import java.lang.ref.WeakReference;

public class IdCache {
    public static WeakReference cache;
    public Object value;
}
