// Stand-in for Firebase Messaging TopicsSubscriber.
package messaging;

import android.content.Context;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class TokenTask {
    /**
     * Every argument is ignored here and nothing is kept.
     */
    public TokenTask(com.google.firebase.messaging.FirebaseMessaging messaging, config.RegistrationConfig config,
            IdCache cache, camera.ClientOptions options, Context context, ScheduledThreadPoolExecutor executor) {}
}
