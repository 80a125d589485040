// Stand-in for AndroidX Core (NotificationManagerCompat): only the members the code calls.
package notification;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationHelper {
    public NotificationManager notificationManager;

    public NotificationHelper(Context context) {}
}
