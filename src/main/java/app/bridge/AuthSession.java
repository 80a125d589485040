/*
 * Keeps the process-wide chat login state and decides whether a user id and token may open local
 * chat data. verifySession tries the in-memory hash first, then the stored credentials plus the
 * encrypted offline file, and only then asks the permission endpoint. A confirmed answer is
 * written back through saveOfflineSession and into the two static fields. clearSession tears this
 * state down, and requireUserId is the check other classes call before touching per-user data.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;

import com.xq.app.ChatRealtimeService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthSession {
  // 鉴权请求使用8秒超时。
  public static final OkHttpClient client;

  static {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    TimeUnit unit = TimeUnit.SECONDS;
    builder.connectTimeout(8L, unit);
    builder.readTimeout(8L, unit);
    builder.writeTimeout(8L, unit);
    // With redirects off, a 3xx answer is not followed and fails the 2xx check in verifySession.
    builder.followRedirects(false);
    builder.followSslRedirects(false);
    client = builder.build();
  }

  /**
   * Id of the verified user, or 0 when no session is active; volatile so requireUserId sees a
   * cleared session without taking the lock.
   */
  public static volatile long sessionUserId;
  /**
   * SHA-256 of "tenantId:token" for the active session (32 bytes), zeroed and nulled by
   * clearSession.
   */
  public static byte[] sessionTokenHash;

  /**
   * Fails with an IOException when the system reports no active network; if the connectivity
   * service is unavailable the check is skipped. The call blocks until the response arrives.
   */
  public static Response sendRequest(Context context, Request request) throws IOException {
    android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null && connectivityManager.getActiveNetwork() == null)
      throw new IOException("当前无网络连接");
    return client.newCall(request).execute();
  }

  public static synchronized void verifySession(
      Context context, long userId, String token, String tenantId)
      throws	IOException,InvalidKeyException,NoSuchAlgorithmException,BadPaddingException,
      IllegalBlockSizeException,NoSuchPaddingException, JSONException {
    // Stays 0 unless the reply has code 0 and a data.user object, so any other body ends in the
    // mismatch check, because userId is already known to be positive.
    long remoteUserId = 0;
    if (userId <= 0
        || token == null
        || token.isEmpty()
        || token.length() > 8192
        || !tenantId.matches("[0-9]{1,18}"))
      throw new SecurityException("登录凭据无效");
    var digest = MessageDigest.getInstance("SHA-256");
    // Hashing tenant and token together means the same token under another tenant gives a
    // different hash.
    byte[] tokenHash = digest.digest((tenantId + ":" + token).getBytes(StandardCharsets.UTF_8));
    // 当前进程内重复校验同一Token不再访问网络。
    if (sessionUserId == userId
        && sessionTokenHash != null
        && MessageDigest.isEqual(sessionTokenHash, tokenHash)) return;
    // 切换账号时立即清空内存授权。
    if (sessionUserId != userId) clearSession(context, false);

    // Succeeds only when stored credentials match all three inputs and local-session.bin holds
    // this hash; it then sets the session without any network call.
    if (restoreLocalSession(context, userId, token, tenantId, tokenHash)) return;
    var builder = new Request.Builder();
    builder.url("https://www.app.example/api/system/auth/get-permission-info");
    builder.header(
        "Authorization",
        "Bearer " + token);
    builder.header("tenant-id", tenantId);
    Request request = builder.build();
    // IOException (no network, timeouts, the retryable statuses, body read errors) keeps
    // local-session.bin, while SecurityException or JSONException deletes it.
    try (Response response = sendRequest(context, request)) {
      // 服务端故障按网络错误处理，保留离线凭据。
      if (response.code() >= 500 || response.code() == 408 || response.code() == 429)
        throw new IOException("身份服务暂不可用");
      // Any other non-2xx status, including an unfollowed redirect, or a missing body counts as a
      // rejected credential.
      if (response.code() < 200 || response.code() >= 300 || response.body() == null)
        throw new SecurityException("本地库身份验证失败");
      JSONObject remote = new JSONObject(response.body().string());
      JSONObject data = remote.optJSONObject("data");
      JSONObject user = data == null ? null : data.optJSONObject("user");
      // Example: {"code":0,"data":{"user":{"id":42}}} gives 42; a missing id gives 0.
      if (remote.optInt("code", -1) == 0 && user != null) remoteUserId = user.optLong("id", 0);
      if (remoteUserId != userId) throw new SecurityException("本地库账号不匹配");
    } catch (IOException error) {
      // 联网验证失败时清空内存会话，保留离线凭据。
      clearSession(context, false);
      // Callers see a SecurityException even when verification could not reach a verdict.
      throw new SecurityException("首次使用或登录凭据变更后需要联网验证", error);
    } catch (Exception error) {
      // Rejections and malformed replies also delete the offline file, so the next call cannot
      // restore from it.
      clearSession(context, true);
      throw error;
    }
    // The file stores only the id and the Base64 hash, not the token.
    JSONObject info = new JSONObject();
    info.put("userId", remoteUserId);
    info.put("tokenHash", android.util.Base64.encodeToString(tokenHash, android.util.Base64.NO_WRAP));
    // Saved before the fields are set, so if writing fails the exception propagates and no
    // in-memory session exists.
    saveOfflineSession(context, info);
    sessionUserId = remoteUserId;
    sessionTokenHash = tokenHash;
  }

  public static JSONObject readOfflineSession(Context context)
      throws IOException,
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException,
          JSONException {
    File file = new File(CacheStore.chatDir(context), "local-session.bin");
    // A missing file or one above 4096 bytes is refused before any decryption.
    if (!file.isFile() || file.length() > 4096) throw new SecurityException("离线凭据不可用");
    var buffer = new ByteArrayOutputStream();
    try (FileInputStream input = new FileInputStream(file)) {
      CacheStore.decryptStream(CacheStore.getChatStoreKey(), input, buffer);
    }
    return new JSONObject(buffer.toString("UTF-8"));
  }

  public static void requireUserId(long userId) {
    // With no session the id is 0, so every call throws.
    if (userId <= 0 || userId != sessionUserId)
      throw new SecurityException("本地库会话无效或账号不匹配");
  }

  public static synchronized void clearSession(Context context, boolean removeCredentials) {
    // Memory state is cleared first so concurrent requireUserId calls fail at once, before the
    // service, databases and cached files are released.
    sessionUserId = 0;
    if (sessionTokenHash != null) Arrays.fill(sessionTokenHash, (byte) 0);
    sessionTokenHash = null;
    context.stopService(new Intent(context, ChatRealtimeService.class));
    LocalChatStore.closeAllDatabases();
    ChatFiles.clearCache(context);
    if (removeCredentials)
      new File(CacheStore.chatDir(context), "local-session.bin").delete();
  }

  public static boolean restoreLocalSession(
      Context context, long userId, String token, String tenantId, byte[] tokenHash) {
    try {
      JSONObject credentials = CacheStore.loadAuthCredentials(context);
      // A missing stored field falls back to a default that cannot equal the validated inputs.
      if (credentials == null
          || credentials.optLong("userId", 0) != userId
          || !tenantId.equals(credentials.optString("tenantId", ""))
          || !token.equals(credentials.optString("accessToken", ""))) return false;
      JSONObject info = readOfflineSession(context);
      byte[] storedHash =
          android.util.Base64.decode(info.optString("tokenHash", ""), android.util.Base64.NO_WRAP);
      long storedUserId = info.optLong("userId", 0);
      // Both hashes must be 32 bytes, the SHA-256 length, so an absent or damaged tokenHash fails
      // here.
      if (userId <= 0
          || userId != storedUserId
          || tokenHash == null
          || storedHash == null
          || tokenHash.length != 32
          || storedHash.length != 32
          || !MessageDigest.isEqual(tokenHash, storedHash)) return false;
      sessionUserId = userId;
      sessionTokenHash = tokenHash;
      return true;
    } catch (Exception ignored) {
      // Any failure just means no offline restore, and verifySession falls through to the network.
      return false;
    }
  }

  public static void saveOfflineSession(Context context, JSONObject info)
      throws IOException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    File file = new File(CacheStore.chatDir(context), "local-session.bin");
    // Writing to a .part file and renaming it means a failed write leaves any previous
    // local-session.bin untouched.
    File temp = new File(CacheStore.chatDir(context), "local-session.part");
    try {
      byte[] plainBytes = info.toString().getBytes(StandardCharsets.UTF_8);
      try (FileOutputStream output = new FileOutputStream(temp)) {
        CacheStore.encryptStream(
            CacheStore.getChatStoreKey(), new ByteArrayInputStream(plainBytes), output);
      } finally {
        // The plaintext bytes are zeroed whether or not encryption succeeded.
        Arrays.fill(plainBytes, (byte) 0);
      }
      if (!temp.renameTo(file)) throw new IOException("无法保存离线凭据");
    } finally {
      // After a successful rename the .part file no longer exists; on failure this removes the
      // partial file.
      temp.delete();
    }
  }
}
