/*
 * Tests how the ChatStore plugin handles chat media as the page calls it, with files served by
 * StandInServer. launch installs the key store provider, registers token t7 for user 7 and builds
 * MainActivity; openPage closes any session and opens user 7's. ok and refused make a call and
 * assert success or failure. The first test downloads media for two saved messages, opens them as
 * files or /__xq_media/ URLs and fetches those with and without ranges, then checks revocation.
 * The second checks the URL rule and that roles and paths stay in the account.
 */
package com.xq.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import app.bridge.CacheStore;
import app.bridge.ChatFiles;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.xq.app.host.MediaHost;
import com.xq.app.host.Page;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/** Chat media through ChatStore as the page calls it, the /__xq_media/ URLs and the media URL rules. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    private Page page;
    private Bridge bridge;
    private StandInServer server;

    /** A fresh MainActivity's bridge. */
    static Bridge launch() throws Exception {
        AndroidKeyStoreProvider.install();
        // openSession in openPage relies on this token-to-user mapping.
        StandInServer.start().addToken("t7", 7);
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    /** The page of that bridge, with user 7's session open. */
    static Page openPage(Bridge bridge) throws Exception {
        Page page = new Page(bridge);
        // Closing first makes the page start from no session whatever an earlier test left.
        ok(page, "closeSession");
        ok(page, "openSession", "userId", 7, "token", "t7");
        return page;
    }

    /**
     * Takes alternating keys and values, e.g. data("userId", 7) gives {"userId":7}. An odd count
     * runs past the end of the array.
     */
    static JSONObject data(Object... pairs) throws Exception {
        JSONObject data = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) data.put((String) pairs[i], pairs[i + 1]);
        return data;
    }

    static JSONObject ok(Page page, String method, Object... pairs) throws Exception {
        JSObject answer = page.call("ChatStore", method, data(pairs));
        // A missing reply fails the same way a rejection does.
        assertTrue(method + " " + answer, answer != null && answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    static String refused(Page page, String method, Object... pairs) throws Exception {
        JSObject answer = page.call("ChatStore", method, data(pairs));
        assertFalse(method + " " + answer, answer == null || answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Before
    public void setUp() throws Exception {
        bridge = launch();
        page = openPage(bridge);
        server = StandInServer.start();
    }

    /**
     * A conversation-5 message with one media file at url. createdAt is 1000 + serverId, so the
     * two messages stay distinct.
     */
    private JSONObject message(long serverId, int contentType, String url) throws Exception {
        return data("conversationId", 5, "serverId", serverId, "senderId", 21, "createdAt", 1000 + serverId, "contentType", contentType,
            "files", new JSONArray().put(data("role", "media", "mediaObject", url)));
    }

    @Test
    public void chatMediaIsStoredOpenedAndServedWithRanges() throws Exception {
        byte[] jpg = MediaHost.jpeg(64, 48);
        byte[] mp4 = MediaHost.bytes(300000); // two 262144-byte blocks
        server.putFile("/media/a.jpg", jpg, "image/jpeg");
        server.putFile("/media/v.mp4", mp4, "video/mp4");
        ok(page, "saveMessages", "userId", 7, "conversationId", 5, "messages",
            new JSONArray().put(message(9, 3, server.url("/media/a.jpg"))).put(message(10, 2, server.url("/media/v.mp4"))));
        // Both saved messages list their media as pending until it is stored.
        assertEquals(2, ok(page, "listPendingMedia", "userId", 7, "conversationId", 5).getJSONArray("files").length());

        // The stored path is files/<conversation>/<serverId>-<role>.bin, whatever the ext.
        assertEquals("files/5/9-media.bin", ok(page, "storeRemoteMedia", "userId", 7, "conversationId", 5, "serverId", 9,
            "role", "media", "url", server.url("/media/a.jpg"), "ext", "jpg").getString("path"));
        assertEquals("files/5/10-media.bin", ok(page, "storeRemoteMedia", "userId", 7, "conversationId", 5, "serverId", 10,
            "role", "media", "url", server.url("/media/v.mp4"), "ext", "mp4").getString("path"));
        assertEquals(0, ok(page, "listPendingMedia", "userId", 7, "conversationId", 5).getJSONArray("files").length());
        // Once stored, listMessages carries the local paths. The replace undoes JSON's escaped
        // slashes before the search.
        String listed = ok(page, "listMessages", "userId", 7, "conversationId", 5).toString().replace("\\/", "/");
        assertTrue(listed, listed.contains("files/5/9-media.bin") && listed.contains("files/5/10-media.bin"));

        // Without thumbnail the reply is a plain file path whose bytes match the download.
        File plain = new File(ok(page, "openLocalMedia", "userId", 7, "path", "files/5/9-media.bin", "ext", "jpg").getString("path"));
        assertArrayEquals(jpg, Files.readAllBytes(plain.toPath()));
        // With thumbnail the reply is a /__xq_media/ URL whose body starts with the PNG signature
        // bytes.
        String thumb = ok(page, "openLocalMedia", "userId", 7, "path", "files/5/9-media.bin", "ext", "jpg", "thumbnail", true).getString("path");
        assertTrue(thumb, thumb.startsWith("https://localhost/__xq_media/"));
        WebResourceResponse png = MediaHost.fetch(bridge, thumb, null);
        assertEquals("image/png", png.getMimeType());
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(MediaHost.read(png), 4));

        String video = ok(page, "openLocalMedia", "userId", 7, "path", "files/5/10-media.bin", "ext", "mp4").getString("path");
        WebResourceResponse full = MediaHost.fetch(bridge, video, null);
        assertEquals(200, full.getStatusCode());
        assertEquals("video/mp4", full.getMimeType());
        assertArrayEquals(mp4, MediaHost.read(full));
        // The 10 bytes from 262140 to 262149 cross the 262144 block boundary. Content-Range
        // reports the full size, 300000.
        WebResourceResponse part = MediaHost.fetch(bridge, video, "bytes=262140-262149"); // across the block edge
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 262140-262149/300000", part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(mp4, 262140, 262150), MediaHost.read(part));
        // A range starting at the file size is unsatisfiable (416), and an unknown URL gives 404.
        assertEquals(416, MediaHost.fetch(bridge, video, "bytes=300000-").getStatusCode());
        assertEquals(404, MediaHost.fetch(bridge, "https://localhost/__xq_media/unknown", null).getStatusCode());

        // A changed file revokes its URL; ending the session drops every URL and cuts a stream already open.
        File videoFile = new File(CacheStore.userCacheDir(bridge.getContext(), 7), "files/5/10-media.bin");
        // Moving the file's modification time back 5 s makes the URL's record stale, so it is
        // refused with 403 until a new one is issued.
        assertTrue(videoFile.setLastModified(videoFile.lastModified() - 5000));
        assertEquals(403, MediaHost.fetch(bridge, video, null).getStatusCode());
        video = ok(page, "openLocalMedia", "userId", 7, "path", "files/5/10-media.bin", "ext", "mp4").getString("path");
        WebResourceResponse open = MediaHost.fetch(bridge, video, null);
        ok(page, "closeSession");
        // closeSession breaks a response that is already open and then makes its URL unknown.
        assertThrows(IOException.class, () -> MediaHost.read(open));
        assertEquals(404, MediaHost.fetch(bridge, video, null).getStatusCode());
        // releasePlainCache deletes the plain copy that openLocalMedia wrote.
        ok(page, "releasePlainCache");
        assertFalse(plain.exists());
    }

    @Test
    public void mediaUrlsMustBePlainHttpsAndPathsStayInTheAccount() throws Exception {
        // The scheme is matched regardless of case. User info, a CR LF sequence, an empty host and
        // a space are all rejected.
        assertTrue(ChatFiles.isSafeHttpsUrl("HTTPS://www.app.example/a.jpg"));
        for (String url : new String[] { "https://me@www.app.example/a.jpg",
                "https://www.app.example/a.jpg\r\nX: 1", "https:///a.jpg", "https://www.app.example/a b" }) {
            assertFalse(url, ChatFiles.isSafeHttpsUrl(url));
        }
        server.putFile("/media/b.jpg", MediaHost.bytes(10), "image/jpeg");
        // An http URL and a role that climbs out with ".." both fail with the same save message.
        assertEquals("保存聊天文件失败", refused(page, "storeRemoteMedia", "userId", 7, "conversationId", 5, "serverId", 9,
            "role", "media", "url", "http://www.app.example/media/b.jpg"));
        assertEquals("保存聊天文件失败", refused(page, "storeRemoteMedia", "userId", 7, "conversationId", 5, "serverId", 9,
            "role", "Media/..", "url", server.url("/media/b.jpg")));
        // A path that leaves the account and the account's message database are both reported as
        // missing.
        assertEquals("本地附件不存在", refused(page, "openLocalMedia", "userId", 7, "path", "files/../../u8/x.bin"));
        assertEquals("本地附件不存在", refused(page, "openLocalMedia", "userId", 7, "path", "messages.db"));
    }
}
