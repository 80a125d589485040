/*
 * Serves /__xq_media/ requests on the app's own origin by decrypting registered attachments on the
 * fly, and passes every other request to the standard bridge handling. It looks up the token,
 * checks it with MediaRegistry, opens the encrypted file, applies any Range header and returns a
 * stream that revalidates the token on each read. Errors map to 404, 405, 416 or 403, and the file
 * is closed on every path that does not hand it to a stream.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

// 媒体请求校验Token、文件大小和修改时间。
public final class MediaRequestClient extends BridgeWebViewClient {
  public final Bridge localBridge;

  /**
   * bridge goes to the base client; localBridge supplies the local URL used to recognize media
   * requests.
   */
  public MediaRequestClient(Bridge bridge, Bridge localBridge) {
    super(bridge);
    this.localBridge = localBridge;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    Uri baseUrl = Uri.parse(localBridge.getLocalUrl());
    if (!Objects.equals(url.getScheme(), baseUrl.getScheme())
        || !Objects.equals(url.getAuthority(), baseUrl.getAuthority())
        || url.getPath() == null
        || !url.getPath().startsWith("/__xq_media/"))
      return super.shouldInterceptRequest(view, request);
    String token = url.getPath().substring("/__xq_media/".length());
    EncryptedFile source = null;
    CachedMedia media;
    synchronized (MediaRegistry.class) {
      // Uses the same lock as MediaRegistry's synchronized methods; the real checks follow.
      media = MediaRegistry.entries.get(token);
    }
    try {
      if (media == null)
        return MediaRegistry.errorResponse(404, "Not Found", Collections.emptyMap());
      // Session or file changes throw here and end in 403, before the method is checked.
      MediaRegistry.validateEntry(token, media);
      if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod()))
        return MediaRegistry.errorResponse(405, "Method Not Allowed", Collections.emptyMap());
      source = CacheStore.openEncryptedFile(media.file);
      long size = source.plaintextLength;
      String range = null;
      for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet())
        if ("range".equalsIgnoreCase(entry.getKey())) range = entry.getValue();
      long[] selected;
      try {
        selected = CacheStore.parseByteRange(size, range);
      } catch (IllegalArgumentException ignored) {
        source.close();
        return MediaRegistry.errorResponse(
            416, "Range Not Satisfiable", Collections.singletonMap("Content-Range", "bytes */" + size));
      }
      long start = selected[0];
      long count = selected[1];
      var headers = new HashMap<String, String>();
      headers.put("Accept-Ranges", "bytes");
      headers.put("Cache-Control", "no-store");
      headers.put("Content-Length", String.valueOf(count));
      // Example: start 0, count 100, size 1000 gives "bytes 0-99/1000" with status 206; without a
      // Range header the status is 200.
      if (range != null)
        headers.put("Content-Range", "bytes " + start + "-" + (start + count - 1) + "/" + size);
      InputStream stream;
      if ("HEAD".equals(request.getMethod())) {
        source.close();
        stream = new ByteArrayInputStream(new byte[0]);
      } else {
        if (start < 0 || count < 0 || start > size || count > size - start)
          throw new IOException("读取范围无效");
        // Reading to start + count and skipping start leaves exactly count bytes; each read reruns
        // validateEntry, so revoking media mid-playback stops it.
        stream =
            source.openStream(
                start + count,
                () -> MediaRegistry.validateEntry(token, media));
        stream.skip(start);
      }
      return new WebResourceResponse(
          media.mimeType,
          null,
          range == null ? 200 : 206,
          range == null ? "OK" : "Partial Content",
          headers,
          stream);
    } catch (Exception ignored) {
    }
    // Reached when any step threw, including a revoked entry or unreadable file, so the file is
    // closed and the answer is 403.
    if (source != null)
      try {
        source.close();
      } catch (IOException ignored) {
      }
    return MediaRegistry.errorResponse(403, "Forbidden", Collections.emptyMap());
  }
}
