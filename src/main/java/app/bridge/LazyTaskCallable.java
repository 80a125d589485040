/*
 * Defers one of two jobs behind a Callable, and the constructor that is used chooses the job by
 * setting kind. Kind 0 passes an album plugin, two strings, a ContentResolver and a set to
 * AlbumLibraryPlugin.markHeaderLive and returns its result. Kind 1 gets the process-wide IdCache,
 * builds it from the app's private preferences when none is live, and returns a new TokenTask over
 * the messaging objects, the cache, the context and the executor. The untyped fields hold
 * constructor arguments by slot, so call must cast each slot back to the type its constructor
 * stored there.
 */
package app.bridge;

public final class LazyTaskCallable implements java.util.concurrent.Callable {
  /**
   * 0 selects the album job and 1 selects the messaging job; call treats any value other than 0 as
   * the messaging job.
   */
  public final int kind;
  public final Object owner;
  public final Object first;
  public final Object second;
  public final Object third;
  public final Object fourth;

  public LazyTaskCallable(android.content.Context context, java.util.concurrent.ScheduledThreadPoolExecutor scheduledThreadPoolExecutor, com.google.firebase.messaging.FirebaseMessaging firebaseMessaging, config.RegistrationConfig registrationConfig, camera.ClientOptions clientOptions) {
    this.kind = 1;
    this.owner = context;
    this.first = scheduledThreadPoolExecutor;
    this.second = firebaseMessaging;
    this.third = registrationConfig;
    this.fourth = clientOptions;
  }

  /**
   * contentResolver goes into third and secondText into second, which is the same mapping call
   * reads back.
   */
  public LazyTaskCallable(com.xq.app.AlbumLibraryPlugin albumLibraryPlugin, java.lang.String firstText, android.content.ContentResolver contentResolver, java.lang.String secondText, java.util.Set set) {
    this.kind = 0;
    this.owner = albumLibraryPlugin;
    this.first = firstText;
    this.third = contentResolver;
    this.second = secondText;
    this.fourth = set;
  }

  @Override
  public final Object call() {
    switch (this.kind) {
      case 0:
        var plugin = (com.xq.app.AlbumLibraryPlugin) this.owner;
        var firstText = (java.lang.String) this.first;
        var contentResolver = (android.content.ContentResolver) this.third;
        var secondText = (java.lang.String) this.second;
        var set = (java.util.Set) this.fourth;
        return com.xq.app.AlbumLibraryPlugin.markHeaderLive(plugin, firstText, contentResolver, secondText, set);
      default:
        var context = (android.content.Context) this.owner;
        var scheduledThreadPoolExecutor = (java.util.concurrent.ScheduledThreadPoolExecutor) this.first;
        var firebaseMessaging = (com.google.firebase.messaging.FirebaseMessaging) this.second;
        var registrationConfig = (config.RegistrationConfig) this.third;
        var clientOptions = (camera.ClientOptions) this.fourth;
        messaging.IdCache idCache;
        // The cache instance is shared process-wide through a weak reference.
        synchronized (messaging.IdCache.class) {
          // The reference is null before first use, and get returns null once the cache has been
          // collected. Both cases fall through to building a new cache.
          var weakReference = messaging.IdCache.cache;
          if (weakReference != null) {
            idCache = (messaging.IdCache) messaging.IdCache.cache.get();
          } else {
            idCache = null;
          }
          if (idCache == null) {
            var prefs = context
              .getSharedPreferences("com.google.android.gms.appid", android.content.Context.MODE_PRIVATE);
            var created = new messaging.IdCache();
            synchronized (created) {
              // The cache value is built from the preferences and the executor passed in at
              // construction.
              created.value = com.getcapacitor.e_2.l(prefs, scheduledThreadPoolExecutor);
              idCache = created;
            }
            // Only a weak reference is kept, so the cache can be reclaimed when nothing else holds
            // it, and a later call builds a fresh one.
            messaging.IdCache.cache = new java.lang.ref.WeakReference(created);
          }
        }
        return new messaging.TokenTask(firebaseMessaging, registrationConfig, idCache, clientOptions, context, scheduledThreadPoolExecutor);
    }
  }
}
