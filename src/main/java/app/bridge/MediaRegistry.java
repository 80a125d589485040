/*
 * Maps random UUID tokens to cached media so the WebView can load files through URLs that carry no
 * path, keeping at most 512 entries in order of last registration. The class lock guards the map,
 * and MediaRequestClient takes it too when looking up a token. validateEntry ties each use to the
 * current session user and to the file being unchanged.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public abstract class MediaRegistry {
  public static final LinkedHashMap<String, CachedMedia> entries = new LinkedHashMap<>();

  public static synchronized void validateEntry(String token, CachedMedia media) {
    AuthSession.requireUserId(media.id);
    // The entry must still be the very object registered under this token, so an evicted entry
    // fails even if a lookup already returned it.
    if (entries.get(token) != media
        || !media.file.isFile()
        || media.file.length() != media.size
        || media.file.lastModified() != media.lastModified)
      throw new SecurityException("媒体访问已撤销");
  }

  public static WebResourceResponse errorResponse(
      int statusCode, String reason, Map<String, String> headers) {
    return new WebResourceResponse(
        "text/plain", "UTF-8", statusCode, reason, headers, new ByteArrayInputStream(new byte[0]));
  }

  public static synchronized String buildMediaUrl(
      Bridge bridge, long id, File file, String extension) {
    AuthSession.requireUserId(id);
    // Unknown or missing extensions fall back to video/mp4.
    String mimeType =
        "png".equals(extension)
            ? "image/png"
            : "jpg".equals(extension) || "jpeg".equals(extension)
                ? "image/jpeg"
                : "webm".equals(extension)
                    ? "video/webm"
                    : "mov".equals(extension) ? "video/quicktime" : "video/mp4";
    String token = registerMedia(id, file, mimeType);
    Uri baseUrl = Uri.parse(bridge.getLocalUrl());
    // Same scheme and authority as the app's local URL, which MediaRequestClient recognizes.
    return baseUrl.getScheme() + "://" + baseUrl.getAuthority() + "/__xq_media/" + token;
  }

  public static synchronized String registerMedia(long id, File file, String mimeType) {
    String token = null;
    for (Map.Entry<String, CachedMedia> entry : entries.entrySet()) {
      CachedMedia media = entry.getValue();
      if (media.id == id
          && media.file.equals(file)
          && media.size == file.length()
          && media.lastModified == file.lastModified()
          && media.mimeType.equals(mimeType)) {
        token = entry.getKey();
        break;
      }
    }
    // Reinserting a reused token moves it to the end, so eviction below removes the entry
    // registered or reused longest ago.
    if (token != null) entries.put(token, entries.remove(token));
    else {
      token = UUID.randomUUID().toString();
      // At 512 entries the oldest is dropped before adding.
      if (entries.size() >= 512) entries.remove(entries.keySet().iterator().next());
      entries.put(token, new CachedMedia(id, file, mimeType));
    }
    return token;
  }
}
