// Stand-in for Firebase datatransport (Uploader): the fields the code sets.
package upload;

import android.content.Context;
import java.util.concurrent.Executor;

/**
 * Unlike the library class, fields are public, set directly, and nothing uploads.
 */
public class UploadTask {
    public Context context;
    public backend.BackendDirectory backends;
    public storage.EventStorage eventStorage;
    public app.callbacks.SchedulerSource scheduler;
    public Executor executor;
    public sync.AccessGuard guard;
    public timing.TimeSource timeSource;
    public clock.TickSource tickSource;
    public storage.HealthStorage healthStorage;
}
