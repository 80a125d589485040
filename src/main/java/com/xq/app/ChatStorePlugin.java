/*
 * Connects the web layer to per-account encrypted local storage: a SQLCipher database opened
 * through LocalChatStore, cache folders from CacheStore, and media files handled by ChatFiles.
 * Methods that take a userId first pass it through authorize, and then do their work or reject the
 * call with a short message. Remote downloads run on the bounded mediaExecutor through
 * runMediaJob. Local file reads take a localReadSlots permit in openLocalMedia, are queued by
 * priority as ChatStoreTask, and give the permit back in the finally block of serveLocalMedia.
 * Background jobs call authorize again before they resolve. Feed downloads also check
 * ChatFiles.GENERATION and the per-post invalid markers that manageFeedCache can clear.
 */
package com.xq.app;

import android.content.Context;
import android.database.Cursor;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import app.bridge.AuthSession;
import app.bridge.CacheStore;
import app.bridge.ChatFiles;
import app.bridge.ChatStoreTask;
import app.bridge.EncryptedFile;
import app.bridge.LocalChatStore;
import app.bridge.MediaRegistry;
import app.bridge.PriorityTask;

/**
 * 端侧加密存储插件：聊天记录、动态缓存与本地媒体文件的读写入口。
 * 每个插件方法先校验 userId 属于当前会话账号。
 */
@CapacitorPlugin(name = "ChatStore")
public class ChatStorePlugin extends Plugin {
  /**
   * A static counter shared by every instance of the plugin. Nothing in this class advances it.
   * localReadSequence returns this same instance, so any order it gives comes from the code that
   * increments it.
   */
  private static final AtomicLong LOCAL_READ_SEQUENCE = new AtomicLong();

  // 远端下载队列有界；本地读取按优先级排队，视频单独一条线程
  private final java.util.concurrent.ThreadPoolExecutor mediaExecutor =
      new java.util.concurrent.ThreadPoolExecutor(2, 2, 0, java.util.concurrent.TimeUnit.MILLISECONDS, new java.util.concurrent.LinkedBlockingQueue<>(64));
  /**
   * The PriorityBlockingQueue has no bound, so this pool never rejects a task because it is full.
   * With two core threads, a task waits in the queue, and so is ordered by priority, only while
   * both threads are busy. openLocalMedia only submits PriorityTask instances here.
   */
  private final java.util.concurrent.ThreadPoolExecutor localMediaExecutor =
      new java.util.concurrent.ThreadPoolExecutor(2, 2, 0, java.util.concurrent.TimeUnit.MILLISECONDS, new java.util.concurrent.PriorityBlockingQueue<>());
  /**
   * Uses one thread, so video reads run one at a time and cannot take over the two general
   * local-read threads.
   */
  private final java.util.concurrent.ThreadPoolExecutor videoReadExecutor =
      new java.util.concurrent.ThreadPoolExecutor(1, 1, 0, java.util.concurrent.TimeUnit.MILLISECONDS, new java.util.concurrent.PriorityBlockingQueue<>());
  /**
   * Sets the limit on local reads in flight at 128, because the two priority queues have no bound
   * of their own. openLocalMedia takes a permit before it queues a read, and serveLocalMedia
   * releases it in its finally block.
   */
  private final java.util.concurrent.Semaphore localReadSlots = new java.util.concurrent.Semaphore(128);
  /**
   * releasePlainCache makes the same ChatFiles.clearCache call when the web layer asks for it.
   */
  @Override public void load() { ChatFiles.clearCache(getContext()); } // 启动时清理明文缓存

  /**
   * 认证门禁：userId 必须是当前会话账号，否则拒绝调用。
   */
  private boolean authorize(PluginCall call, long userId) {
    try {
      // Only SecurityException is caught. Any other exception from requireUserId goes up to the
      // caller. On rejection this method has already called call.reject, so callers just return
      // and must not reject the call a second time.
      AuthSession.requireUserId(userId);
      return true;
    } catch (SecurityException rejected) {
      call.reject("禁止访问其他账号的本地存储");
      return false;
    }
  }

  // 生成缓存文件的预览地址：优先缩略图，其次加密原图；不可用时返回空串
  private String cachedPreview(long userId, String localPath) {
    try {
      File thumbnail = ChatFiles.findThumbnail(getContext(), localPath, userId);
      // A thumbnail is always registered with the png extension, whatever type the source file
      // has.
      if (thumbnail != null) return MediaRegistry.buildMediaUrl(bridge, userId, thumbnail, "png");
      // localPath is resolved inside the account's cache folder. This follows the same layout as
      // the relative paths that feedRelative and listMessages build.
      File original = new File(CacheStore.userCacheDir(getContext(), userId), localPath);
      if (EncryptedFile.isEncryptedFile(original)) return MediaRegistry.buildMediaUrl(bridge, userId, original, "jpg");
    } catch (Exception ignored) {}
    // Any failure, or no usable file, gives an empty string. One missing preview therefore leaves
    // a blank field and does not make the whole feed listing fail.
    return "";
  }

  /**
   * A public static way into the private serveLocalMedia, taking the same arguments that
   * openLocalMedia passes to ChatStoreTask. serveLocalMedia always releases one localReadSlots
   * permit, so each use must match one permit taken in openLocalMedia.
   */
  public static void invokeOpenLocalMedia(ChatStorePlugin plugin, PluginCall call, long userId, String kind,
                                          String url, JSONObject data) { plugin.serveLocalMedia(call, userId, kind, url, data); }

  /**
   * Returns the shared counter itself, so every caller increments the same sequence.
   */
  public static AtomicLong localReadSequence() {
    return LOCAL_READ_SEQUENCE;
  }

  /**
   * getFeedPosition and saveFeedPosition both use this method; the save flag chooses between
   * writing to the local_kv table and reading from it.
   */
  private void feedPosition(PluginCall call, boolean save) {
    long userId = call.getData().optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    try {
      String scope = call.getString("scope", "");
      // 场景格式：last，或 HOME_场景|数字|大写标识
      if (!scope.matches("last|HOME_(RECOMMEND|FOLLOWING|NEARBY)\\|[0-9]{0,12}\\|[A-Z_]{1,16}")) throw new IllegalArgumentException("缓存场景无效");
      SQLiteDatabase database = LocalChatStore.openDatabase(getContext(), userId);
      String key = "feed:position:" + scope;
      if (save) {
        String value = call.getString("value", "");
        // Values longer than 1024 characters are rejected. INSERT OR REPLACE then overwrites any
        // earlier position for the same scope.
        if (value.length() > 1024) throw new IllegalArgumentException("浏览位置无效");
        database.execSQL("INSERT OR REPLACE INTO local_kv(key, value) VALUES(?,?)", new Object[] { key, value });
        call.resolve();
        return;
      }
      JSObject result = new JSObject();
      // When no row exists, the call resolves with an empty object that has no "value" field. Any
      // exception, for reads as well as writes, ends in the same rejection message.
      try (Cursor cursor = database.rawQuery("SELECT value FROM local_kv WHERE key = ?", key)) {
        if (cursor.moveToFirst()) result.put("value", cursor.getString(0));
      }
      call.resolve(result);
    } catch (Exception e) { call.reject("浏览位置存储失败"); }
  }

  // 按文件类型生成账号缓存目录下的相对路径
  private static String feedRelative(String type, JSONObject data) {
    // Each branch checks that its ids are positive and that orderIndex is between 0 and 20 before
    // it builds the path. Only digits and a checked lowercase hex key go into the path, so the
    // result always stays under feed/. For postPlayback, orderIndex defaults to -1, so a missing
    // index is rejected here; for the other types it defaults to 0.
    if ("postPlayback".equals(type)) {
      long postId = data.optLong("postId");
      int orderIndex = data.optInt("orderIndex", -1);
      String cacheKey = data.optString("cacheKey", "");
      if (postId <= 0 || orderIndex < 0 || orderIndex > 20 || !cacheKey.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("播放缓存参数无效");
      // For example, postId 42, orderIndex 0 and a 64-character hex key K give
      // "feed/p/42/play-0-K.bin", next to the plain post image "feed/p/42/0.bin".
      return "feed/p/" + postId + "/play-" + orderIndex + "-" + cacheKey + ".bin";
    }
    if ("post".equals(type)) {
      long postId = data.optLong("postId", 0L);
      int orderIndex = data.optInt("orderIndex", 0);
      if (postId <= 0 || orderIndex < 0 || orderIndex > 20) throw new IllegalArgumentException("动态图片参数无效");
      return "feed/p/" + postId + "/" + orderIndex + ".bin";
    }
    if ("comment".equals(type)) {
      long commentId = data.optLong("commentId", 0L);
      if (commentId <= 0) throw new IllegalArgumentException("评论文件参数无效");
      return "feed/c/" + commentId + ".bin";
    }
    if ("avatar".equals(type)) {
      long authorUserId = data.optLong("authorUserId", 0L);
      if (authorUserId <= 0) throw new IllegalArgumentException("头像参数无效");
      return "feed/a/" + authorUserId + ".bin";
    }
    if ("convAvatar".equals(type)) {
      long conversationId = data.optLong("conversationId", 0L);
      if (conversationId <= 0) throw new IllegalArgumentException("会话头像参数无效");
      // The "c" prefix keeps conversation avatars apart from user avatars in the same folder.
      // Conversation 7 gives "feed/a/c7.bin", while user 7 gives "feed/a/7.bin".
      return "feed/a/c" + conversationId + ".bin";
    }
    if ("listing".equals(type)) {
      long ownerId = data.optLong("ownerId", 0L);
      int orderIndex = data.optInt("orderIndex", 0);
      if (ownerId <= 0 || orderIndex < 0 || orderIndex > 20) throw new IllegalArgumentException("相亲贴图片参数无效");
      return "feed/l/" + ownerId + "/" + orderIndex + ".bin";
    }
    // Any type not handled above, other than "account", ends here with an exception that the
    // caller turns into a rejection.
    if (!"account".equals(type)) throw new IllegalArgumentException("动态文件类型无效");
    long ownerId = data.optLong("ownerId", 0L);
    int orderIndex = data.optInt("orderIndex", 0);
    if (ownerId <= 0 || orderIndex < 0 || orderIndex > 20) throw new IllegalArgumentException("资料图片参数无效");
    return "feed/u/" + ownerId + "/" + orderIndex + ".bin";
  }

  // 下载任务入队；执行前再次校验账号
  private void runMediaJob(PluginCall call, long userId, Runnable job) {
    try {
      // mediaExecutor has two threads and a queue of 64. When two jobs are running and 64 are
      // waiting, the next execute throws at once and the call is rejected as busy. The job runs
      // only if authorize passes again on the worker thread, and the job itself must resolve or
      // reject the call.
      mediaExecutor.execute(() -> { if (authorize(call, userId)) job.run(); });
    } catch (RejectedExecutionException e) { call.reject("文件缓存繁忙，请稍后重试"); }
  }

  @PluginMethod
  public void readCachedUser(PluginCall call) {
    long userId = call.getData().optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    try {
      // 键按已校验的 userId 拼接
      JSObject result = new JSObject();
      // The key contains the userId that was just verified, so this call can only read the current
      // account's profile entry.
      result.put("value", LocalChatStore.readSecureCache(getContext(), "user_profile_" + userId, userId));
      call.resolve(result);
    } catch (Exception e) { call.reject("读取本机资料失败"); }
  }

  @PluginMethod
  public void releasePlainCache(PluginCall call) {
    // This method takes no userId and does no authorize check. It runs the same clearing as load
    // and always resolves.
    ChatFiles.clearCache(getContext());
    call.resolve();
  }

  @PluginMethod
  public void openSession(PluginCall call) {
    try {
      Context context = getContext();
      JSONObject data = call.getData();
      // This method does not call authorize; AuthSession.verifySession receives the userId, token
      // and tenantId. tenantId falls back to "1". Every failure becomes one rejection that asks
      // the user to log in again online.
      AuthSession.verifySession(context, data.optLong("userId", 0L), data.optString("token", ""), data.optString("tenantId", "1"));
      call.resolve();
    } catch (Exception e) { call.reject("本地存储身份验证失败，请联网重新登录"); }
  }

  @PluginMethod
  public void closeSession(PluginCall call) {
    // This method takes no userId check and resolves without condition once clearSession returns.
    AuthSession.clearSession(getContext(), true);
    call.resolve();
  }

  @PluginMethod
  public void saveConversationSnapshots(PluginCall call) {
    long userId = call.getData().optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    JSONArray conversations = call.getData().optJSONArray("conversations");
    // The userId <= 0 check runs after authorize, so a missing or zero id is first judged by
    // AuthSession.requireUserId. The same order is used by the similar methods below.
    if (userId <= 0 || conversations == null) { call.reject("缺少用户或会话"); return; }
    try { LocalChatStore.upsertConversations(getContext(), userId, conversations); call.resolve(); }
    catch (Exception e) { call.reject("保存会话列表失败"); }
  }

  @PluginMethod
  public void listConversationSummaries(PluginCall call) {
    long userId = call.getData().optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    if (userId <= 0) { call.reject("缺少用户"); return; }
    try { JSObject result = new JSObject(); result.put("conversations", LocalChatStore.listConversations(getContext(), userId)); call.resolve(result); }
    catch (Exception e) { call.reject("读取会话摘要失败"); }
  }

  @PluginMethod
  public void deleteConversation(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    long conversationId = data.optLong("conversationId", 0L);
    if (userId <= 0 || conversationId <= 0) { call.reject("缺少用户或会话"); return; }
    // Resolves with whatever object clearConversation returns, converted to a JSObject.
    try { call.resolve(JSObject.fromJSONObject(LocalChatStore.clearConversation(getContext(), userId, conversationId))); }
    catch (Exception e) { call.reject("删除本地会话失败"); }
  }

  @PluginMethod
  public void deleteMessage(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    long conversationId = data.optLong("conversationId", 0L);
    long serverId = data.optLong("serverId", 0L);
    if (userId <= 0 || conversationId <= 0 || serverId <= 0) { call.reject("缺少用户、会话或消息"); return; }
    try { LocalChatStore.deleteMessage(getContext(), userId, conversationId, serverId); call.resolve(); }
    catch (Exception e) { call.reject("删除本地消息失败"); }
  }

  @PluginMethod
  public void getConversationSync(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    long conversationId = data.optLong("conversationId", 0L);
    if (userId <= 0 || conversationId <= 0) { call.reject("缺少用户或会话"); return; }
    try { call.resolve(JSObject.fromJSONObject(LocalChatStore.getSyncStatus(getContext(), userId, conversationId))); }
    catch (Exception e) { call.reject("读取会话同步状态失败"); }
  }

  @PluginMethod
  public void listMessages(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    long conversationId = data.optLong("conversationId", 0L);
    if (userId <= 0 || conversationId <= 0) { call.reject("缺少用户或会话"); return; }
    // Both cursors default to Long.MAX_VALUE, so a request with no cursor sets no upper limit on
    // the page it loads. limit defaults to 30 and is passed on as received.
    long beforeCreatedAt = data.optLong("beforeCreatedAt", Long.MAX_VALUE);
    long beforeLocalId = data.optLong("beforeLocalId", Long.MAX_VALUE);
    int limit = data.optInt("limit", 30);
    try {
      JSObject result = new JSObject();
      JSONArray messages = LocalChatStore.loadMessagesBefore(getContext(), userId, conversationId, beforeCreatedAt, beforeLocalId, limit);
      for (int index = 0; index < messages.length(); index++) {
        JSONObject message = messages.getJSONObject(index);
        JSONArray files = message.optJSONArray("files");
        if (files != null) for (int fileIndex = 0; fileIndex < files.length(); fileIndex++) {
          JSONObject row = files.getJSONObject(fileIndex);
          String role = row.optString("role", "");
          String mediaObject = row.optString("mediaObject", "");
          // 本地附件已落盘但未登记时补登记
          if (row.optString("mediaLocal", "").isEmpty() && role.matches("[a-z0-9_-]{1,32}")
              && (mediaObject.startsWith("__xq_media/") || mediaObject.contains("/__xq_media/")
                  || mediaObject.startsWith("_capacitor_file_/")
                  || mediaObject.startsWith("localfile:") || mediaObject.startsWith("blob:"))) {
            // For example, conversation 5, serverId 900 and role "media" give
            // "files/5/900-media.bin". The role pattern above limits which characters can reach
            // this path.
            String relative = "files/" + conversationId + "/" + message.optLong("serverId") + "-" + role + ".bin";
            // The row is updated in memory only after setMediaLocalPath succeeds. Failures are
            // ignored, so one bad attachment does not fail the whole page.
            if (new java.io.File(CacheStore.userCacheDir(getContext(), userId), relative).isFile()) try {
              LocalChatStore.setMediaLocalPath(getContext(), userId, message.optLong("serverId"), role, relative);
              row.put("mediaLocal", relative);
            } catch (Exception ignored) {}
          }
          // 视频消息附带已缓存的缩略图地址
          if (message.optInt("contentType") == 2 && "media".equals(role)) try {
            java.io.File poster = ChatFiles.findThumbnail(getContext(), row.optString("mediaLocal", ""), userId);
            if (poster != null) message.put("localPreviewUrl",
                MediaRegistry.buildMediaUrl(bridge, userId, poster, "png"));
          } catch (Exception ignored) {}
        }
      }
      result.put("messages", messages);
      call.resolve(result);
    }
    catch (Exception e) { call.reject("读取聊天记录失败"); }
  }

  @PluginMethod
  public void saveMessages(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    JSONArray messages = data.optJSONArray("messages");
    if (userId <= 0 || messages == null) { call.reject("缺少用户或消息"); return; }
    // Passes the whole request object along with the messages, so the other fields of the request
    // reach saveConversationMessages.
    try { LocalChatStore.saveConversationMessages(getContext(), userId, data, messages); call.resolve(); }
    catch (Exception e) { call.reject("保存聊天记录失败"); }
  }

  @PluginMethod
  public void listPendingMedia(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    long conversationId = data.optLong("conversationId", 0L);
    if (userId <= 0 || conversationId <= 0) { call.reject("缺少用户或会话"); return; }
    try { JSObject result = new JSObject(); result.put("files", LocalChatStore.listPendingMediaFiles(getContext(), userId, conversationId)); call.resolve(result); }
    catch (Exception e) { call.reject("读取待下载文件失败"); }
  }

  @PluginMethod
  public void storeRemoteMedia(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    long conversationId = data.optLong("conversationId", 0L);
    long serverId = data.optLong("serverId", 0L);
    String role = data.optString("role", "");
    String url = data.optString("url", "");
    if (userId <= 0 || conversationId <= 0 || serverId <= 0) { call.reject("缺少聊天文件参数"); return; }
    // The checks above run on the bridge thread. The download runs later on mediaExecutor, and
    // role, url and ext are passed to ChatFiles without further checks here.
    runMediaJob(call, userId, () -> {
      try {
        String path = ChatFiles.cacheChatAttachment(getContext(), userId, conversationId, serverId, role, url, data.optString("ext", ""));
        JSObject result = new JSObject(); result.put("path", path); call.resolve(result);
      } catch (Exception e) { call.reject("保存聊天文件失败"); }
    });
  }

  @PluginMethod
  public void writeChatCache(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    String key = data.optString("key", "");
    // 结构闸口：只收聊天/资料缓存键，格式不符一律拒写
    if (!key.matches("chat_(failed_messages|messages|voice_transcripts|post_transcripts)_[0-9]+_[0-9]+|user_profile_[0-9]+|chat_search_[0-9]+")) {
      call.reject("缓存键无效"); return;
    }
    // 归属闸口：缓存键内嵌的用户号必须就是当前账号
    if (!key.matches("chat_(failed_messages|messages|voice_transcripts|post_transcripts)_" + userId + "_[0-9]+|user_profile_" + userId + "|chat_search_" + userId)) {
      // With userId 17, the key "chat_messages_17_5" passes both checks. "chat_messages_18_5"
      // passes the format check but fails here. Splitting the two checks gives each failure its
      // own message.
      call.reject("缓存不属于当前账号"); return;
    }
    // value 为 null 时删除该缓存键
    try {
      // JSONObject.isNull is true both for a missing "value" and for JSON null, so leaving the
      // value out also deletes the entry.
      String value = data.isNull("value") ? null : data.optString("value", null);
      SQLiteDatabase localDatabase = LocalChatStore.openDatabase(getContext(), userId);
      // Keys get the "secure-cache:" prefix. This keeps them apart from the "feed:" and "conv:"
      // keys stored in the same local_kv table.
      if (value == null) localDatabase.execSQL("DELETE FROM local_kv WHERE key = ?", new Object[] { "secure-cache:" + key });
      else localDatabase.execSQL(
          "INSERT INTO local_kv (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value",
          new Object[] { "secure-cache:" + key, value });
      call.resolve();
    } catch (Exception e) { call.reject("保存加密缓存失败"); }
  }

  @Override
  public void handleOnDestroy() {
    // shutdownNow drops queued tasks and interrupts running ones. After this, execute throws
    // RejectedExecutionException, which runMediaJob and openLocalMedia turn into busy rejections.
    mediaExecutor.shutdownNow();
    localMediaExecutor.shutdownNow();
    videoReadExecutor.shutdownNow();
  }

  @PluginMethod
  public void openLocalMedia(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    // "path" is a path relative to the account's cache folder, not a URL. ext defaults to "bin"
    // and chooses both the queue and the branch used in serveLocalMedia.
    String url = data.optString("path", "");
    String kind = data.optString("ext", "bin");
    if (userId <= 0 || url.isEmpty()) { call.reject("缺少本地文件"); return; }
    try {
      File root = CacheStore.userCacheDir(getContext(), userId); File original = new File(root, url);
      // 只允许账号缓存目录内的 files/ 与 feed/ 文件
      if ((!url.startsWith("files/") && !url.startsWith("feed/")) || !original.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !original.isFile()) {
        call.reject("本地附件不存在", "MEDIA_NOT_CACHED"); return;
      }
      // tryAcquire does not block: when all 128 permits are in use, the call is rejected at once.
      // The IOException and SecurityException cases happen before a permit is taken. A
      // RejectedExecutionException after this point releases the permit before it rejects.
      if (!localReadSlots.tryAcquire()) { call.reject("本地文件读取繁忙，请稍后重试"); return; }
      // 头像最先读取，视频最后
      int priority = url.startsWith("feed/a/") ? 0 : kind.matches("(?i)mp4|mov|m4v|webm|mkv") ? 2 : 1;
      var executor = kind.matches("(?i)mp4|mov|m4v|webm|mkv") ? videoReadExecutor : localMediaExecutor;
      executor.execute(new PriorityTask(priority, new ChatStoreTask(this, call, userId, kind, url, data)));
    }
    catch (IOException | SecurityException e) { call.reject("本地附件不可用", "MEDIA_NOT_CACHED"); }
    catch (RejectedExecutionException e) { localReadSlots.release(); call.reject("本地文件读取繁忙，请稍后重试"); }
  }

  /**
   * Runs on a read thread. It checks authorize at the start and again after the slow file work, so
   * a session change while the read runs ends in rejection. The finally block returns the permit
   * on every path, including those early returns.
   */
  private void serveLocalMedia(PluginCall call, long userId, String kind, String url, JSONObject data) {
    try {
      if (!authorize(call, userId)) return;
    // Uses the same video pattern as openLocalMedia, so the branch taken here matches the executor
    // the task was queued on.
    if (kind.matches("(?i)mp4|mov|m4v|webm|mkv")) {
      Context context = getContext(); File upgraded;
      // ChatFiles.lockFor(userId, url) makes work on the same file wait its turn across the video
      // thread and the general read threads.
      synchronized (ChatFiles.lockFor(userId, url)) { upgraded = ChatFiles.upgradeFile(context, userId, url, kind); }
      if (!authorize(call, userId)) return;
      JSObject upgradedResult = new JSObject(); upgradedResult.put("path", MediaRegistry.buildMediaUrl(bridge, userId, upgraded, kind)); call.resolve(upgradedResult); return;
    }
      if (data.optBoolean("thumbnail", false)) {
        Context context = getContext();
        File poster = ChatFiles.findThumbnail(context, url, userId);
        // The thumbnail is looked up without the lock first. The lock is only taken when a
        // thumbnail has to be made.
        if (poster == null) {
          synchronized (ChatFiles.lockFor(userId, url)) {
            poster = ChatFiles.makeThumbnail(context, url, userId);
          }
        }
        if (!authorize(call, userId)) return;
        JSObject result = new JSObject();
        result.put("path", MediaRegistry.buildMediaUrl(bridge, userId, poster, "png"));
        call.resolve(result);
        return;
      }
      Context context = getContext();
      File plain;
      synchronized (ChatFiles.lockFor(userId, url)) {
        // This branch returns an absolute path to the decrypted file in the plain cache, not a
        // MediaRegistry URL. load and releasePlainCache clear that plain cache.
        plain = ChatFiles.decryptToCache(context, userId, url, kind);
      }
      if (!authorize(call, userId)) return;
      JSObject result = new JSObject();
      result.put("path", plain.getAbsolutePath());
      call.resolve(result);
    } catch (Exception e) { call.reject("打开聊天文件失败"); }
    finally { localReadSlots.release(); }
  }

  @PluginMethod
  public void storeFeedMedia(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    // The request field "kind" chooses the path layout in feedRelative, and also which table is
    // updated below.
    String type = data.optString("kind", "");
    String url = data.optString("url", "");
    if (userId <= 0 || url.isEmpty()) { call.reject("缺少动态文件"); return; }
    // 入队前记下缓存世代，下载后与落库前各复核一次
      long snapshotGeneration = ChatFiles.GENERATION.get();
      runMediaJob(call, userId, () -> {
        try {
      // Any change of ChatFiles.GENERATION between the snapshot and this check throws, and the
      // call is rejected with the generic save failure message.
      if (snapshotGeneration != ChatFiles.GENERATION.get()) throw new IllegalStateException("缓存已失效");
      // For posts, a value of "1" under "feed:invalid:<postId>" stops the download. The restore
      // action of manageFeedCache deletes that key.
      if (("post".equals(type) || "postPlayback".equals(type)) && "1".equals(CacheStore.getKeyValue(LocalChatStore.openDatabase(getContext(), userId), "feed:invalid:" + data.optLong("postId", 0L)))) throw new IllegalStateException("动态缓存已失效");
      String relative = feedRelative(type, data);
      // The download runs outside ChatFiles.LOCK, so other jobs are not blocked while it is in
      // progress. This is why both checks are repeated under the lock before anything is written
      // to the database.
      ChatFiles.ensureFeedFile(getContext(), userId, relative, url);
      synchronized (ChatFiles.LOCK) {
        if (snapshotGeneration != ChatFiles.GENERATION.get()) throw new IllegalStateException("缓存已失效");
        if (("post".equals(type) || "postPlayback".equals(type)) && "1".equals(CacheStore.getKeyValue(LocalChatStore.openDatabase(getContext(), userId), "feed:invalid:" + data.optLong("postId", 0L)))) throw new IllegalStateException("动态缓存已失效");
        // postPlayback has no branch of its own, so its file is only written to disk and its path
        // returned.
        if ("post".equals(type)) {
        SQLiteDatabase postDatabase = LocalChatStore.openDatabase(getContext(), userId);
        CacheStore.ensurePostFileTable(postDatabase);
        // On conflict, media_local is only replaced when the stored media_object equals the
        // incoming objectPath. A row that now points at a different object keeps its own local
        // file.
        postDatabase.execSQL(
            "INSERT INTO local_post_file(post_id, order_index, media_object, media_local) VALUES (?, ?, ?, ?) ON CONFLICT(post_id, order_index) DO UPDATE SET media_local = excluded.media_local WHERE local_post_file.media_object = excluded.media_object",
            new Object[] {
                data.optLong("postId", 0L), data.optInt("orderIndex", 0),
                data.optString("objectPath", ""), relative });
      } else if ("comment".equals(type)) {
        // A plain UPDATE: when no local_comment row has this id, nothing changes and the call
        // still resolves with the path.
        LocalChatStore.openDatabase(getContext(), userId).execSQL("UPDATE local_comment SET media_local = ? WHERE comment_id = ?",
            new Object[] { relative, data.optLong("commentId", 0L) });
      } else if ("avatar".equals(type)) {
        CacheStore.cacheAvatar(getContext(), userId, data.optLong("authorUserId", 0L),
            data.optString("objectPath", ""), relative);
      } else if ("convAvatar".equals(type)) {
        long conversationId = data.optLong("conversationId", 0L);
        if (userId > 0 && conversationId > 0 && !relative.isEmpty()) {
          LocalChatStore.openDatabase(getContext(), userId).execSQL(
              "UPDATE local_conversation SET avatar_local = ? WHERE conversation_id = ?",
              new Object[] { relative, conversationId });
        }
      } else if ("listing".equals(type) || "account".equals(type)) {
        SQLiteDatabase socialDatabase = LocalChatStore.openDatabase(getContext(), userId);
        CacheStore.ensureSocialFileTable(socialDatabase);
        // owner_kind stores "listing" or "account", so rows for the same ownerId and orderIndex
        // from the two types do not overwrite each other.
        socialDatabase.execSQL(
            "INSERT INTO local_social_file (owner_kind, owner_id, order_index, media_local) VALUES (?, ?, ?, ?) ON CONFLICT(owner_kind, owner_id, order_index) DO UPDATE SET media_local = excluded.media_local",
            new Object[] { type, data.optLong("ownerId", 0L), data.optInt("orderIndex", 0), relative });
      }
      JSObject result = new JSObject();
      result.put("path", relative);
      // 缓存瘦身
      CacheStore.trimFeedCache(getContext(), userId);
      call.resolve(result);
      }
    } catch (Exception e) { call.reject("保存动态文件失败"); }
    });
  }

  @PluginMethod
  public void listChatCache(PluginCall call) {
    long userId = call.getData().optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    try {
      JSObject result = new JSObject(); result.put("entries", LocalChatStore.loadSecureCache(getContext(), userId));
      call.resolve(result);
    } catch (Exception e) { call.reject("读取加密缓存失败"); }
  }

  @PluginMethod
  public void quarantineLegacyCache(PluginCall call) {
    long userId = call.getData().optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    try {
      JSONObject entries = call.getData().optJSONObject("entries");
      // A missing entries field, or one that is not an object, is rejected before
      // quarantineOldCache is called.
      if (entries == null) throw new IllegalArgumentException("旧缓存无效");
      LocalChatStore.quarantineOldCache(getContext(), userId, entries);
      call.resolve();
    } catch (Exception e) { call.reject("封存旧缓存失败"); }
  }

  @PluginMethod
  public void searchMessages(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    long conversationId = data.optLong("conversationId", 0L);
    String keyword = data.optString("keyword", ""); int limit = data.optInt("limit", 20); int offset = data.optInt("offset", 0);
    // The trimmed keyword is only used for the emptiness check. The keyword as received is what
    // gets searched. limit defaults to 20 and offset to 0.
    if (userId <= 0 || keyword.trim().isEmpty()) { call.reject("缺少搜索关键字"); return; }
    try {
      JSObject result = new JSObject(); result.put("messages", LocalChatStore.searchMessages(getContext(), userId, conversationId, keyword, limit, offset));
      call.resolve(result);
    } catch (Exception e) { call.reject("搜索聊天记录失败"); }
  }

  @PluginMethod
  public void manageFeedCache(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    try {
      // restore：撤销指定动态的失效标记
      if ("restore".equals(call.getString("action", ""))) {
        JSONArray postIds = data.optJSONArray("postIds");
        // Accepts at most 50 ids. All deletes share one transaction, so an id of zero or below
        // throws before setTransactionSuccessful, and endTransaction rolls back the whole batch.
        // For example, [3, 0] leaves post 3 still marked as invalid.
        if (postIds == null || postIds.length() > 50) throw new IllegalArgumentException("核验编号无效");
        SQLiteDatabase restoreDatabase = LocalChatStore.openDatabase(getContext(), userId); restoreDatabase.beginTransaction();
        try { for (int index = 0; index < postIds.length(); index++) { long postId = postIds.getLong(index); if (postId <= 0) throw new IllegalArgumentException("编号无效"); restoreDatabase.execSQL("DELETE FROM local_kv WHERE key = ?", new Object[] { "feed:invalid:" + postId }); } restoreDatabase.setTransactionSuccessful(); } finally { restoreDatabase.endTransaction(); }
        call.resolve(); return;
      }
      // Any other action is passed to CacheStore.handleCacheCommand, and the number it returns is
      // reported as "bytes".
      long total = CacheStore.handleCacheCommand(getContext(), userId, call.getString("action", ""), data.optLong("postId", 0L));
      JSObject result = new JSObject();
      result.put("bytes", total);
      call.resolve(result);
    } catch (Exception e) { call.reject("动态缓存操作失败，请重试"); }
  }

  @PluginMethod
  public void getDeviceId(PluginCall call) {
    try {
      JSObject result = new JSObject();
      // This method takes no userId and does no authorize check; the id comes only from
      // CacheStore.
      result.put("deviceId", CacheStore.getOrCreateDeviceId(getContext()));
      call.resolve(result);
    } catch (Exception e) { call.reject("设备号不可用"); }
  }

  @PluginMethod
  public void getAuditDeviceInfo(PluginCall call) {
    JSObject result = new JSObject();
    result.put("platform", "android");
    result.put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
    result.put("osVersion", android.os.Build.VERSION.RELEASE);
    try {
      // getPackageInfo throws when the package is not found. The catch then reports an empty
      // appVersion, so this method always resolves.
      android.content.pm.PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      result.put("appVersion", info.versionName);
    } catch (Exception e) { result.put("appVersion", ""); }
    call.resolve(result);
  }

  @PluginMethod
  public void markConversationRead(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    long conversationId = data.optLong("conversationId", 0L);
    if (userId <= 0 || conversationId <= 0) { call.reject("缺少用户或会话"); return; }
    try {
      // 只标记对方发来的未读消息
      if (userId > 0 && conversationId > 0) {
        // read_at gets the current time in milliseconds. The IS NULL condition keeps the first
        // read time of messages that are already read.
        LocalChatStore.openDatabase(getContext(), userId).execSQL(
            "UPDATE local_message SET read_at = ? WHERE conversation_id = ? AND sender_id <> ? AND read_at IS NULL",
            new Object[] { System.currentTimeMillis(), conversationId, userId });
      }
      call.resolve();
    }
    catch (Exception e) { call.reject("标记本机已读失败"); }
  }

  @PluginMethod
  public void markGapFill(PluginCall call) {
    try {
      JSObject result = new JSObject();
      // Takes no userId and returns the generation value that CacheStore.markGapFill gives back.
      result.put("gapGeneration", CacheStore.markGapFill(getContext()));
      call.resolve(result);
    } catch (Exception e) { call.reject("标记需要补齐失败"); }
  }

  @PluginMethod
  public void noteConversationCaughtUp(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    long conversationId = data.optLong("conversationId", 0L);
    if (userId <= 0 || conversationId <= 0) { call.reject("缺少用户或会话"); return; }
    try {
      Context context = getContext();
      SQLiteDatabase database = LocalChatStore.openDatabase(context, userId);
      // 记下会话追平时的补齐世代
      long generation = CacheStore.getGapGeneration(context);
      // Conversation 8 gets the key "conv:8:generation", with the generation stored as a decimal
      // string and replaced by each later call.
      database.execSQL("INSERT INTO local_kv (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value",
          new Object[] { "conv:" + conversationId + ":generation", Long.toString(generation) });
      call.resolve();
    } catch (Exception e) { call.reject("记录会话同步状态失败"); }
  }

  @PluginMethod
  public void getSyncState(PluginCall call) {
    long userId = call.getData().optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    if (userId <= 0) { call.reject("缺少用户"); return; }
    try { call.resolve(JSObject.fromJSONObject(LocalChatStore.loadSyncState(getContext(), userId))); }
    catch (Exception e) { call.reject("读取同步水位失败"); }
  }

  @PluginMethod
  public void listPendingSyncAcks(PluginCall call) {
    long userId = call.getData().optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    if (userId <= 0) { call.reject("缺少用户"); return; }
    try { JSObject result = new JSObject(); result.put("acks", LocalChatStore.listPendingSyncAcks(getContext(), userId)); call.resolve(result); }
    catch (Exception e) { call.reject("读取待确认游标失败"); }
  }

  @PluginMethod
  public void markSyncAckReported(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    long conversationId = data.optLong("conversationId", 0L);
    long messageId = data.optLong("messageId", 0L);
    if (userId <= 0 || conversationId <= 0 || messageId <= 0) { call.reject("缺少游标参数"); return; }
    try { LocalChatStore.markSyncAcked(getContext(), userId, conversationId, messageId); call.resolve(); }
    catch (Exception e) { call.reject("记录游标失败"); }
  }

  @PluginMethod
  public void advanceAck(PluginCall call) {
    JSONObject ack = call.getData();
    long userId = ack.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    long serverId = ack.optLong("serverId", 0L);
    if (userId <= 0) { call.reject("缺少用户"); return; }
    try {
      JSObject result = new JSObject();
      // Returns whatever advanceContiguousAck reports under "advanced"; serverId is passed on as
      // received.
      result.put("advanced", LocalChatStore.advanceContiguousAck(getContext(), userId, serverId));
      call.resolve(result);
    } catch (Exception e) { call.reject("更新同步水位失败"); }
  }

  @PluginMethod
  public void listFeedPosts(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    String scene = data.optString("scene", "");
    if (userId <= 0) { call.reject("缺少用户"); return; }
    try {
      JSObject result = new JSObject();
      JSONArray posts = CacheStore.loadFeedPage(getContext(), scene, userId);
      for (int index = 0; index < posts.length(); index++) {
        JSONObject post = posts.getJSONObject(index);
        String avatar = cachedPreview(userId, post.optString("authorAvatarLocal", ""));
        // If the stored avatar path gives no preview, this tries the path that storeFeedMedia
        // writes for the "avatar" type. For example, authorUserId 9 gives "feed/a/9.bin".
        if (avatar.isEmpty()) avatar = cachedPreview(userId, "feed/a/" + post.optLong("authorUserId") + ".bin");
        post.put("localAvatarPreview", avatar);
        JSONArray files = post.optJSONArray("files");
        if (files == null) continue;
        for (int position = 0; position < files.length(); position++) {
          JSONObject file = files.getJSONObject(position);
          // Each file gets a previewUrl. It is an empty string when neither a thumbnail nor an
          // encrypted original can be found.
          file.put("previewUrl", cachedPreview(userId, file.optString("mediaLocal", "")));
        }
      }
      result.put("posts", posts);
      call.resolve(result);
    } catch (Exception e) { call.reject("读取动态缓存失败"); }
  }

  @PluginMethod
  public void saveFeedPosts(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    String scene = data.optString("scene", "");
    JSONArray posts = data.optJSONArray("posts");
    if (userId <= 0) { call.reject("缺少用户"); return; }
    // A missing posts array is passed on as an empty array instead of being rejected.
    try { CacheStore.replaceFeedPosts(getContext(), userId, scene, posts == null ? new JSONArray() : posts); call.resolve(); }
    catch (Exception e) { call.reject("保存动态缓存失败"); }
  }

  @PluginMethod
  public void getFeedPosition(PluginCall call) {
    feedPosition(call, false);
  }

  @PluginMethod
  public void saveFeedPosition(PluginCall call) {
    feedPosition(call, true);
  }

  @PluginMethod
  public void updateFeedLike(PluginCall call) {
    JSONObject data = call.getData();
    // optLong with no default gives 0 when userId is missing, and authorize then judges that 0.
    long userId = data.optLong("userId");
    if (!authorize(call, userId)) return;
    long postId = data.optLong("postId");
    if (postId <= 0) { call.reject("动态编号无效"); return; }
    try {
      int liked = data.optBoolean("isLiked") ? 1 : 0;
      int likes = data.optInt("likes");
      SQLiteDatabase database = LocalChatStore.openDatabase(getContext(), userId);
      database.execSQL("UPDATE local_post SET is_liked = ?, likes_count = ? WHERE post_id = ?",
          new Object[] { liked, Math.max(0, likes), postId });
      call.resolve();
    } catch (Exception e) { call.reject("保存点赞状态失败"); }
  }

  @PluginMethod
  public void listPostComments(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    long postId = data.optLong("postId", 0L);
    if (userId <= 0 || postId <= 0) { call.reject("缺少用户或动态"); return; }
    try { JSObject result = new JSObject(); result.put("comments", CacheStore.loadPostComments(getContext(), userId, postId)); call.resolve(result); }
    catch (Exception e) { call.reject("读取评论缓存失败"); }
  }

  @PluginMethod
  public void savePostComments(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    long postId = data.optLong("postId", 0L);
    JSONArray comments = data.optJSONArray("comments");
    if (userId <= 0 || postId <= 0) { call.reject("缺少用户或动态"); return; }
    // A missing comments array is passed on as an empty array instead of being rejected.
    try { CacheStore.replacePostComments(getContext(), userId, postId, comments == null ? new JSONArray() : comments); call.resolve(); }
    catch (Exception e) { call.reject("保存评论缓存失败"); }
  }

  @PluginMethod
  public void listSocialCache(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    String bucket = data.optString("bucket", "");
    if (userId <= 0 || bucket.isEmpty()) { call.reject("缺少缓存参数"); return; }
    // The whole request object goes along with the bucket, so CacheStore reads any other
    // parameters it needs from it.
    try { call.resolve(JSObject.fromJSONObject(CacheStore.loadSocialCache(getContext(), userId, bucket, data))); }
    catch (Exception e) { call.reject("读取资料缓存失败"); }
  }

  @PluginMethod
  public void saveSocialCache(PluginCall call) {
    JSONObject data = call.getData();
    long userId = data.optLong("userId", 0L);
    if (!authorize(call, userId)) return;
    String bucket = data.optString("bucket", "");
    if (userId <= 0 || bucket.isEmpty()) { call.reject("缺少缓存参数"); return; }
    // As in listSocialCache, the bucket and the full request object go to CacheStore, which
    // decides what to store.
    try { CacheStore.storeSocialCache(getContext(), userId, bucket, data); call.resolve(); }
    catch (Exception e) { call.reject("保存资料缓存失败"); }
  }
}
