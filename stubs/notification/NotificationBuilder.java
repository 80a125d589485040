// Stand-in for AndroidX Core (NotificationCompat.Builder, renamed): builds the platform Notification.
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationBuilder {
    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    /**
     * These fields are assigned directly, so no length limit is applied.
     * NotificationCompat.Builder's setters cut titles and texts to 5120 characters.
     */
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public boolean silent;
    public boolean showWhen = true;
    public int priority;
    public String category;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        notification.when = System.currentTimeMillis();
    }

    /** Like NotificationCompat: at most 5120 characters. */
    public static CharSequence limitLength(CharSequence cs) {
        return cs != null && cs.length() > 5120 ? cs.subSequence(0, 5120) : cs;
    }

    public void setFlag(int mask, boolean value) {
        notification.flags = value ? notification.flags | mask : notification.flags & ~mask;
    }

    public Notification build() {
        Notification.Builder b = new Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setWhen(notification.when)
            .setShowWhen(showWhen)
            .setPriority(priority)
            .setCategory(category)
            .setSilent(silent);
        Notification n = b.build();
        n.flags |= notification.flags;
        return n;
    }
}
