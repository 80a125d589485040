package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 端侧加密存储的公共部分：目录、设备密钥、加密文件格式、登录凭据保险箱、补齐世代与字节范围解析。
 * The device key ("xq_chat_store" in AndroidKeyStore) wraps everything else: the per-user database
 * keys, the vault files and the per-file keys of XQMEDIA3 attachments.
 */
public abstract class CacheStore {
  private static final String KEY_ALIAS = "xq_chat_store";
  private static final long MAGIC_V2 = 6363952708344955186L; // "XQMEDIA2", also the block AAD tag
  private static final long MAGIC_V3 = 6363952708344955187L; // "XQMEDIA3"
  private static final int BLOCK = 262144;
  private static final long MAX_PLAIN = 83886080L;
  private static final SecureRandom RANDOM = new SecureRandom();

  // 设备级目录，不在 ChatFiles.clearCache 清理的明文缓存内。
  public static File chatDir(Context context) {
    File dir = new File(context.getNoBackupFilesDir(), "chat-store");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("无法创建本地存储目录");
    return dir;
  }

  public static File userCacheDir(Context context, long userId) {
    File dir = new File(chatDir(context), "u" + userId);
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("无法创建账号存储目录");
    return dir;
  }

  /** The AES-256 GCM key of the device key store, made on first use; its bytes never leave it. */
  public static synchronized SecretKey getChatStoreKey() throws IOException {
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      if (store.containsAlias(KEY_ALIAS)) return (SecretKey) store.getKey(KEY_ALIAS, null);
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setKeySize(256)
          .build());
      return generator.generateKey();
    } catch (GeneralSecurityException error) {
      throw new IOException("设备密钥不可用", error);
    }
  }

  /** A random 32-byte key per user, kept wrapped by the device key. Each call returns a fresh copy. */
  public static synchronized byte[] getOrCreateDbKey(Context context, long userId) {
    File file = new File(chatDir(context), "db-u" + userId + ".key");
    try {
      byte[] stored = readSealed(file);
      if (stored != null) {
        if (stored.length != 32) throw new IllegalStateException("数据库密钥损坏");
        return stored;
      }
      byte[] key = new byte[32];
      RANDOM.nextBytes(key);
      writeSealed(file, key);
      return key;
    } catch (IOException | GeneralSecurityException error) {
      throw new IllegalStateException("数据库密钥不可用", error);
    }
  }

  public static synchronized String getOrCreateDeviceId(Context context) {
    SharedPreferences prefs = prefs(context);
    String id = prefs.getString("device_id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      if (!prefs.edit().putString("device_id", id).commit()) throw new IllegalStateException("设备号无法保存");
    }
    return id;
  }

  public static EncryptedFile openEncryptedFile(File file)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
          BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    return new EncryptedFile(getChatStoreKey(), file);
  }

  /**
   * Writes the XQMEDIA3 format EncryptedFile reads: 36-byte header (magic, block size, length, file
   * id), the random file key wrapped by the device key (nonce 12 + 48, header as AAD), a header tag
   * (nonce 12 + tag 16), then 262144-byte blocks each as nonce 12 + ciphertext + tag 16 with the
   * XQMEDIA2 magic, file id, index and size as AAD. The header goes in last, once the length is known.
   */
  public static void encryptToFile(File target, InputStream input)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException {
    SecretKey deviceKey = getChatStoreKey();
    byte[] fileId = new byte[16];
    byte[] fileKeyBytes = new byte[32];
    RANDOM.nextBytes(fileId);
    RANDOM.nextBytes(fileKeyBytes);
    SecretKey fileKey = new javax.crypto.spec.SecretKeySpec(fileKeyBytes, "AES");
    byte[] plain = new byte[BLOCK];
    try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
      out.setLength(0);
      out.seek(124);
      long length = 0;
      for (int index = 0; ; index++) {
        int size = input.readNBytes(plain, 0, BLOCK);
        if (size <= 0) break;
        length += size;
        if (length > MAX_PLAIN) throw new IOException("文件过大");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, fileKey);
        cipher.updateAAD(ByteBuffer.allocate(32).putLong(MAGIC_V2).put(fileId).putInt(index).putInt(size).array());
        out.write(cipher.getIV());
        out.write(cipher.doFinal(plain, 0, size));
        if (size < BLOCK) break;
      }
      byte[] header = ByteBuffer.allocate(36).putLong(MAGIC_V3).putInt(BLOCK).putLong(length).put(fileId).array();
      Cipher wrap = Cipher.getInstance("AES/GCM/NoPadding");
      wrap.init(Cipher.ENCRYPT_MODE, deviceKey);
      wrap.updateAAD(header);
      byte[] wrapped = wrap.doFinal(fileKeyBytes);
      Cipher tag = Cipher.getInstance("AES/GCM/NoPadding");
      tag.init(Cipher.ENCRYPT_MODE, fileKey);
      tag.updateAAD(header);
      byte[] headerTag = tag.doFinal();
      out.seek(0);
      out.write(header);
      out.write(wrap.getIV());
      out.write(wrapped);
      out.write(tag.getIV());
      out.write(headerTag);
    } finally {
      Arrays.fill(fileKeyBytes, (byte) 0);
      Arrays.fill(plain, (byte) 0);
    }
  }

  /** Small files: a 12-byte nonce, then the AES-GCM ciphertext with its tag. */
  public static void encryptStream(SecretKey key, InputStream input, OutputStream output)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException {
    byte[] plain = input.readAllBytes();
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      output.write(cipher.getIV());
      output.write(cipher.doFinal(plain));
    } finally {
      Arrays.fill(plain, (byte) 0);
    }
  }

  public static void decryptStream(SecretKey key, InputStream input, OutputStream output)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
          BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    byte[] nonce = input.readNBytes(12);
    if (nonce.length != 12) throw new IOException("加密数据不完整");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
    byte[] plain = cipher.doFinal(input.readAllBytes());
    try {
      output.write(plain);
    } finally {
      Arrays.fill(plain, (byte) 0);
    }
  }

  // The login vault is device-wide, readable before any session.

  public static synchronized JSONObject loadAuthCredentials(Context context) throws IOException, GeneralSecurityException, JSONException {
    byte[] bytes = readSealed(new File(chatDir(context), "auth-vault.bin"));
    return bytes == null ? null : new JSONObject(utf8(bytes));
  }

  public static synchronized void saveAuthCredentials(Context context, JSONObject credential) throws IOException, GeneralSecurityException {
    if (credential == null) throw new IllegalArgumentException("登录凭据无效");
    writeSealed(new File(chatDir(context), "auth-vault.bin"), credential.toString().getBytes(StandardCharsets.UTF_8));
  }

  public static synchronized JSONArray loadRememberedAccounts(Context context) throws IOException, GeneralSecurityException, JSONException {
    byte[] bytes = readSealed(new File(chatDir(context), "auth-accounts.bin"));
    return bytes == null ? new JSONArray() : new JSONArray(utf8(bytes));
  }

  public static synchronized void saveRememberedAccounts(Context context, JSONArray accounts) throws IOException, GeneralSecurityException {
    if (accounts == null) throw new IllegalArgumentException("账号列表无效");
    writeSealed(new File(chatDir(context), "auth-accounts.bin"), accounts.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Deletes the stored credential; the remembered account list stays. */
  public static synchronized void deleteAuthVault(Context context) throws IOException {
    File file = new File(chatDir(context), "auth-vault.bin");
    if (file.exists() && !file.delete()) throw new IOException("无法删除登录凭据");
  }

  /** Deletes the credential only when it is the one of this token and user (a kicked session). */
  public static synchronized boolean clearAuthVaultIfMatch(Context context, String token, long userId)
      throws IOException, GeneralSecurityException, JSONException {
    JSONObject credential = loadAuthCredentials(context);
    if (credential == null || userId <= 0 || token == null || token.isEmpty()
        || credential.optLong("userId", 0) != userId || !token.equals(credential.optString("accessToken", "")))
      return false;
    deleteAuthVault(context);
    return true;
  }

  /** The stored credential's accessToken when it belongs to userId, else null. */
  public static synchronized String computeSessionKey(Context context, long userId)
      throws IOException, GeneralSecurityException, JSONException {
    JSONObject credential = loadAuthCredentials(context);
    if (credential == null || userId <= 0 || credential.optLong("userId", 0) != userId) return null;
    String token = credential.optString("accessToken", "");
    return token.isEmpty() ? null : token;
  }

  // The gap generation is one device-wide counter, saved before a value is handed out.

  public static synchronized long getOrInitGeneration(Context context) {
    SharedPreferences prefs = prefs(context);
    long generation = prefs.getLong("gap_generation", 0);
    if (generation <= 0) {
      generation = 1;
      if (!prefs.edit().putLong("gap_generation", generation).commit()) throw new IllegalStateException("补齐世代无法保存");
    }
    return generation;
  }

  public static synchronized long getGapGeneration(Context context) {
    return getOrInitGeneration(context);
  }

  public static synchronized long nextGapGeneration(Context context) {
    long generation = getOrInitGeneration(context) + 1;
    if (!prefs(context).edit().putLong("gap_generation", generation).commit()) throw new IllegalStateException("补齐世代无法保存");
    return generation;
  }

  public static long markGapFill(Context context) {
    return nextGapGeneration(context);
  }

  /**
   * One "bytes=" range against size: returns {start, count}; no range gives the whole file. For
   * size 100, "bytes=10-19" gives {10, 10}, "bytes=90-" {90, 10}, "bytes=-5" {95, 5}.
   */
  public static long[] parseByteRange(long size, String range) {
    if (range == null) return new long[] {0, size};
    var matcher = java.util.regex.Pattern.compile("(?i)\\s*bytes\\s*=\\s*(\\d*)\\s*-\\s*(\\d*)\\s*").matcher(range);
    if (!matcher.matches() || matcher.group(1).isEmpty() && matcher.group(2).isEmpty())
      throw new IllegalArgumentException("范围无效");
    if (matcher.group(1).isEmpty()) {
      long suffix = Long.parseLong(matcher.group(2));
      if (suffix <= 0 || size <= 0) throw new IllegalArgumentException("范围无法满足");
      long count = Math.min(suffix, size);
      return new long[] {size - count, count};
    }
    long start = Long.parseLong(matcher.group(1));
    long end = matcher.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(matcher.group(2)), size - 1);
    if (start >= size || end < start) throw new IllegalArgumentException("范围无法满足");
    return new long[] {start, end - start + 1};
  }

  public static String getKeyValue(SQLiteDatabase database, String key) {
    try (Cursor cursor = database.rawQuery("SELECT value FROM local_kv WHERE key = ?", key)) {
      return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
    }
  }

  // Schema steps 2 and 3 of LocalChatStore.openDatabase (inside its upgrade transaction).
  public static void ensurePostTables(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS local_post (scene TEXT NOT NULL, post_id INTEGER NOT NULL, sort_order INTEGER NOT NULL, author_user_id INTEGER, is_liked INTEGER NOT NULL DEFAULT 0, likes_count INTEGER NOT NULL DEFAULT 0, data TEXT NOT NULL, PRIMARY KEY(scene, post_id))");
    ensurePostFileTable(db);
    db.execSQL("CREATE TABLE IF NOT EXISTS local_comment (comment_id INTEGER PRIMARY KEY, post_id INTEGER NOT NULL, sort_order INTEGER NOT NULL, data TEXT NOT NULL, media_local TEXT)");
    db.execSQL("CREATE TABLE IF NOT EXISTS local_feed_author (author_user_id INTEGER PRIMARY KEY, avatar_object TEXT, avatar_local TEXT)");
  }

  public static void ensureSocialTables(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS local_social_cache (bucket TEXT PRIMARY KEY, value TEXT NOT NULL)");
    ensureSocialFileTable(db);
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("xq_chat_store", Context.MODE_PRIVATE);
  }

  private static String utf8(byte[] bytes) {
    try {
      return new String(bytes, StandardCharsets.UTF_8);
    } finally {
      Arrays.fill(bytes, (byte) 0);
    }
  }

  // Small secret files: sealed by encryptStream with the device key, written to a .part file and renamed.
  private static byte[] readSealed(File file) throws IOException, GeneralSecurityException {
    if (!file.isFile()) return null;
    var buffer = new ByteArrayOutputStream();
    try (FileInputStream input = new FileInputStream(file)) {
      decryptStream(getChatStoreKey(), input, buffer);
    }
    return buffer.toByteArray();
  }

  private static void writeSealed(File file, byte[] plain) throws IOException, GeneralSecurityException {
    File temp = new File(file.getPath() + ".part");
    try {
      try (FileOutputStream output = new FileOutputStream(temp)) {
        encryptStream(getChatStoreKey(), new ByteArrayInputStream(plain), output);
      }
      if (!temp.renameTo(file)) throw new IOException("无法保存加密文件");
    } finally {
      temp.delete();
    }
  }

  /** Feed files above this total are trimmed, least recently used first, down to three quarters. */
  private static final long FEED_CACHE_BYTES = 256L * 1024 * 1024;

  public static void ensurePostFileTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS local_post_file (post_id INTEGER NOT NULL, order_index INTEGER NOT NULL, media_object TEXT, media_local TEXT, UNIQUE(post_id, order_index))");
  }

  public static void ensureSocialFileTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS local_social_file (owner_kind TEXT NOT NULL, owner_id INTEGER NOT NULL, order_index INTEGER NOT NULL, media_local TEXT, UNIQUE(owner_kind, owner_id, order_index))");
  }

  // Posts of a scene in page order, with the like state, the cached author avatar and the cached files.
  public static JSONArray loadFeedPage(Context context, String scene, long userId) throws Exception {
    if (scene == null || scene.isEmpty()) throw new IllegalArgumentException("动态场景无效");
    var db = LocalChatStore.openDatabase(context, userId);
    File root = CacheStore.userCacheDir(context, userId);
    var posts = new JSONArray();
    try (Cursor cursor = db.rawQuery("SELECT p.post_id, p.data, p.is_liked, p.likes_count, a.avatar_local FROM local_post p LEFT JOIN local_feed_author a ON a.author_user_id = p.author_user_id WHERE p.scene = ? ORDER BY p.sort_order", new Object[] { scene })) {
      while (cursor.moveToNext()) {
        var post = new JSONObject(cursor.getString(1));
        post.put("isLiked", cursor.getInt(2) != 0);
        post.put("likes", cursor.getInt(3));
        post.put("authorAvatarLocal", feedLocal(root, cursor.isNull(4) ? null : cursor.getString(4)));
        var files = post.optJSONArray("files");
        if (files != null) for (int i = 0; i < files.length(); i++) {
          var file = files.optJSONObject(i);
          if (file == null) continue;
          try (Cursor row = db.rawQuery("SELECT media_local FROM local_post_file WHERE post_id = ? AND order_index = ?", new Object[] { cursor.getLong(0), file.optInt("orderIndex", i) })) {
            file.put("mediaLocal", feedLocal(root, row.moveToFirst() && !row.isNull(0) ? row.getString(0) : null));
          }
        }
        posts.put(post);
      }
    }
    return posts;
  }

  // Replaces a scene's page. A file row keeps its media_local while its media_object is unchanged.
  public static void replaceFeedPosts(Context context, long userId, String scene, JSONArray posts) throws Exception {
    if (scene == null || scene.isEmpty()) throw new IllegalArgumentException("动态场景无效");
    var db = LocalChatStore.openDatabase(context, userId);
    db.beginTransaction();
    try {
      db.execSQL("DELETE FROM local_post WHERE scene = ?", new Object[] { scene });
      for (int index = 0; index < posts.length(); index++) {
        var post = posts.getJSONObject(index);
        long postId = post.optLong("postId", post.optLong("id"));
        db.execSQL("INSERT OR REPLACE INTO local_post (scene, post_id, sort_order, author_user_id, is_liked, likes_count, data) VALUES (?, ?, ?, ?, ?, ?, ?)",
            new Object[] { scene, postId, index, post.optLong("authorUserId"), post.optBoolean("isLiked") ? 1 : 0, Math.max(0, post.optInt("likes")), post.toString() });
        var files = post.optJSONArray("files");
        int count = files == null ? 0 : files.length();
        db.execSQL("DELETE FROM local_post_file WHERE post_id = ? AND order_index >= ?", new Object[] { postId, count });
        for (int i = 0; i < count; i++) {
          var file = files.optJSONObject(i);
          if (file == null) continue;
          db.execSQL("INSERT INTO local_post_file (post_id, order_index, media_object) VALUES (?, ?, ?) ON CONFLICT(post_id, order_index) DO UPDATE SET media_local = CASE WHEN local_post_file.media_object IS excluded.media_object THEN local_post_file.media_local END, media_object = excluded.media_object",
              new Object[] { postId, file.optInt("orderIndex", i), file.optString("objectPath", file.optString("mediaObject", "")) });
        }
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public static JSONArray loadPostComments(Context context, long userId, long postId) throws Exception {
    var db = LocalChatStore.openDatabase(context, userId);
    File root = CacheStore.userCacheDir(context, userId);
    var comments = new JSONArray();
    try (Cursor cursor = db.rawQuery("SELECT data, media_local FROM local_comment WHERE post_id = ? ORDER BY sort_order", new Object[] { postId })) {
      while (cursor.moveToNext()) {
        var comment = new JSONObject(cursor.getString(0));
        comment.put("mediaLocal", feedLocal(root, cursor.isNull(1) ? null : cursor.getString(1)));
        comments.put(comment);
      }
    }
    return comments;
  }

  // Replaces a post's comments; a comment that stays keeps its cached file.
  public static void replacePostComments(Context context, long userId, long postId, JSONArray comments) throws Exception {
    var db = LocalChatStore.openDatabase(context, userId);
    db.beginTransaction();
    try {
      var kept = new java.util.HashMap<Long, String>();
      try (Cursor cursor = db.rawQuery("SELECT comment_id, media_local FROM local_comment WHERE post_id = ?", new Object[] { postId })) {
        while (cursor.moveToNext()) kept.put(cursor.getLong(0), cursor.isNull(1) ? null : cursor.getString(1));
      }
      db.execSQL("DELETE FROM local_comment WHERE post_id = ?", new Object[] { postId });
      for (int index = 0; index < comments.length(); index++) {
        var comment = comments.getJSONObject(index);
        long commentId = comment.optLong("commentId", comment.optLong("id"));
        db.execSQL("INSERT OR REPLACE INTO local_comment (comment_id, post_id, sort_order, data, media_local) VALUES (?, ?, ?, ?, ?)",
            new Object[] { commentId, postId, index, comment.toString(), kept.get(commentId) });
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // The saved call data of a bucket (without userId) is the whole result; an empty object when none.
  public static JSONObject loadSocialCache(Context context, long userId, String bucket, JSONObject data) throws Exception {
    try (Cursor cursor = LocalChatStore.openDatabase(context, userId).rawQuery("SELECT value FROM local_social_cache WHERE bucket = ?", new Object[] { bucket })) {
      return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : new JSONObject();
    }
  }

  public static void storeSocialCache(Context context, long userId, String bucket, JSONObject data) throws Exception {
    var value = new JSONObject(data.toString());
    value.remove("userId");
    LocalChatStore.openDatabase(context, userId).execSQL("INSERT OR REPLACE INTO local_social_cache (bucket, value) VALUES (?, ?)", new Object[] { bucket, value.toString() });
  }

  public static void cacheAvatar(Context context, long userId, long authorUserId, String objectPath, String relative) {
    if (authorUserId <= 0) throw new IllegalArgumentException("头像参数无效");
    LocalChatStore.openDatabase(context, userId).execSQL("INSERT OR REPLACE INTO local_feed_author (author_user_id, avatar_object, avatar_local) VALUES (?, ?, ?)", new Object[] { authorUserId, objectPath, relative });
  }

  // Drops the least recently used feed files (by their .used marker) once the feed cache is too large;
  // the caller holds ChatFiles.LOCK.
  public static void trimFeedCache(Context context, long userId) throws Exception {
    File root = CacheStore.userCacheDir(context, userId);
    var files = new java.util.ArrayList<File>();
    long total = feedFiles(new File(root, "feed"), files);
    if (total <= FEED_CACHE_BYTES) return;
    files.sort(java.util.Comparator.comparingLong(new LastUsedTimeFunction()));
    for (File file : files) {
      if (total <= FEED_CACHE_BYTES / 4 * 3) break;
      total -= feedDrop(context, userId, root, file);
    }
  }

  // "size" counts the feed files; "invalidate" marks a post and drops its files; "clear" drops all feed files.
  public static long handleCacheCommand(Context context, long userId, String action, long postId) throws Exception {
    File root = CacheStore.userCacheDir(context, userId);
    File target = new File(root, "feed");
    if ("invalidate".equals(action)) {
      if (postId <= 0) throw new IllegalArgumentException("动态编号无效");
      LocalChatStore.openDatabase(context, userId).execSQL("INSERT OR REPLACE INTO local_kv (key, value) VALUES (?, ?)", new Object[] { "feed:invalid:" + postId, "1" });
      target = new File(target, "p/" + postId);
    } else if (!"size".equals(action) && !"clear".equals(action)) throw new IllegalArgumentException("缓存操作无效");
    var files = new java.util.ArrayList<File>();
    long total = feedFiles(target, files);
    if ("size".equals(action)) return total;
    // A download that started before this point sees the new generation and does not save.
    synchronized (ChatFiles.LOCK) {
      ChatFiles.GENERATION.incrementAndGet();
      for (File file : files) feedDrop(context, userId, root, file);
    }
    return total;
  }

  // A cached path is reported only while its file exists.
  private static String feedLocal(File root, String relative) {
    return relative != null && new File(root, relative).isFile() ? relative : "";
  }

  // Collects the feed data files (not markers, temp files or thumbnails) and returns their size.
  private static long feedFiles(File dir, java.util.List<File> out) {
    long total = 0;
    File[] children = dir.listFiles();
    if (children != null) for (File child : children) {
      String name = child.getName();
      if (child.isDirectory()) total += feedFiles(child, out);
      else if (!name.endsWith(".used") && !name.endsWith(".source") && !name.endsWith(".part") && !name.contains(".thumb-")) {
        out.add(child);
        total += child.length();
      }
    }
    return total;
  }

  // Deletes one feed file with its markers, thumbnails and plaintext copies; returns its size. The
  // caller holds ChatFiles.LOCK, under which files are renamed into place, and takes no lockFor
  // inside it, since ensureFeedFile takes lockFor first and LOCK inside.
  private static long feedDrop(Context context, long userId, File root, File file) throws Exception {
    String relative = file.getPath().substring(root.getPath().length() + 1).replace(File.separatorChar, '/');
    long size = file.length();
    ChatFiles.evictCachedFiles(context, relative, userId);
    file.delete();
    new File(file.getPath() + ".used").delete();
    new File(file.getPath() + ".source").delete();
    return size;
  }
}
