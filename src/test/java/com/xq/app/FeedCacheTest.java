/*
 * Checks the feed, comment, position and social caches that ChatStore exposes. It reuses
 * ChatMediaTest's page launch and its ok, refused and data helpers, and StandInServer serves one
 * JPEG at /feed/p1.jpg as the download source for stored media. savePage writes a two-post
 * HOME_RECOMMEND page for user 7 in which only the first post's object path varies. store adds
 * userId 7 and that url to a storeFeedMedia call and returns the stored relative path. The last
 * test reaches the private static feedRelative by reflection and turns its
 * IllegalArgumentException into "refused".
 */
package com.xq.app;

import static com.xq.app.ChatMediaTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xq.app.host.MediaHost;
import com.xq.app.host.Page;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/** The feed cache and the profile cache through ChatStore as the page calls it, and feedRelative's refusals. */
@RunWith(RobolectricTestRunner.class)
public class FeedCacheTest {
    private Page page;
    private String url;

    @Before
    public void setUp() throws Exception {
        page = ChatMediaTest.openPage(ChatMediaTest.launch());
        StandInServer.start().putFile("/feed/p1.jpg", MediaHost.jpeg(32, 32), "image/jpeg");
        url = StandInServer.start().url("/feed/p1.jpg");
    }

    private JSONObject ok(String method, Object... pairs) throws Exception {
        return ChatMediaTest.ok(page, method, pairs);
    }

    private String refused(String method, Object... pairs) throws Exception {
        return ChatMediaTest.refused(page, method, pairs);
    }

    /**
     * Post 1 has author 3, 2 likes and the given object path. Post 2 has author 4 and a file that
     * is never stored, so it keeps an empty preview.
     */
    private void savePage(String object) throws Exception {
        ok("saveFeedPosts", "userId", 7, "scene", "HOME_RECOMMEND", "posts", new JSONArray()
            .put(data("postId", 1, "authorUserId", 3, "likes", 2, "files", new JSONArray().put(data("objectPath", object))))
            .put(data("postId", 2, "authorUserId", 4, "files", new JSONArray().put(data("objectPath", "/feed/p2.jpg")))));
    }

    private JSONArray posts() throws Exception {
        return ok("listFeedPosts", "userId", 7, "scene", "HOME_RECOMMEND").getJSONArray("posts");
    }

    private String store(Object... pairs) throws Exception {
        // copyOf pads four null slots, and arraycopy fills them with userId 7 and the url.
        Object[] all = java.util.Arrays.copyOf(pairs, pairs.length + 4);
        System.arraycopy(new Object[] { "userId", 7, "url", url }, 0, all, pairs.length, 4);
        return ok("storeFeedMedia", all).getString("path");
    }

    @Test
    public void feedPostsCarryStoredFilesLikesAndComments() throws Exception {
        savePage("/feed/p1.jpg");
        // Each kind maps to its own path: post gives feed/p/postId/orderIndex.bin, avatar gives
        // feed/a/authorUserId.bin, listing gives feed/l/ownerId/orderIndex.bin, and comment gives
        // feed/c/commentId.bin.
        assertEquals("feed/p/1/0.bin", store("kind", "post", "postId", 1, "orderIndex", 0, "objectPath", "/feed/p1.jpg"));
        assertEquals("feed/a/3.bin", store("kind", "avatar", "authorUserId", 3, "objectPath", "/a3.jpg"));
        assertEquals("feed/l/4/1.bin", store("kind", "listing", "ownerId", 4, "orderIndex", 1));
        // The like update overrides the saved page, raising likes from 2 to 5.
        ok("updateFeedLike", "userId", 7, "postId", 1, "isLiked", true, "likes", 5);
        JSONObject first = posts().getJSONObject(0), second = posts().getJSONObject(1);
        assertEquals(1, first.getLong("postId"));
        assertTrue(first.getBoolean("isLiked"));
        assertEquals(5, first.getInt("likes"));
        assertEquals("feed/a/3.bin", first.getString("authorAvatarLocal"));
        // Stored files get preview URLs under the local media prefix, and files not stored get an
        // empty string.
        assertTrue(first.getString("localAvatarPreview").startsWith("https://localhost/__xq_media/"));
        JSONObject file = first.getJSONArray("files").getJSONObject(0);
        assertEquals("feed/p/1/0.bin", file.getString("mediaLocal"));
        assertTrue(file.getString("previewUrl").startsWith("https://localhost/__xq_media/"));
        assertEquals("", second.getJSONArray("files").getJSONObject(0).getString("previewUrl"));

        // A new page keeps a stored file while its object is unchanged, and drops it when the object changes.
        savePage("/feed/p1.jpg");
        assertEquals("feed/p/1/0.bin", posts().getJSONObject(0).getJSONArray("files").getJSONObject(0).getString("mediaLocal"));
        savePage("/feed/p1-new.jpg");
        assertEquals("", posts().getJSONObject(0).getJSONArray("files").getJSONObject(0).getString("mediaLocal"));
        // Pages are kept per scene, so HOME_FOLLOWING has nothing.
        assertEquals(0, ok("listFeedPosts", "userId", 7, "scene", "HOME_FOLLOWING").getJSONArray("posts").length());

        ok("savePostComments", "userId", 7, "postId", 1, "comments", new JSONArray().put(data("commentId", 11, "content", "好")));
        assertEquals("feed/c/11.bin", store("kind", "comment", "commentId", 11));
        // Comment 12 arrives with no media. Comment 11's content is replaced, yet its stored media
        // path is kept.
        ok("savePostComments", "userId", 7, "postId", 1, "comments", new JSONArray()
            .put(data("commentId", 12)).put(data("commentId", 11, "content", "改")));
        JSONArray comments = ok("listPostComments", "userId", 7, "postId", 1).getJSONArray("comments");
        assertEquals(2, comments.length());
        assertEquals("", comments.getJSONObject(0).getString("mediaLocal"));
        assertEquals("改", comments.getJSONObject(1).getString("content"));
        assertEquals("feed/c/11.bin", comments.getJSONObject(1).getString("mediaLocal"));
    }

    @Test
    public void feedPositionsSaveAndLoadPerScope() throws Exception {
        // The scope may carry extra "|" separated parts after the scene.
        ok("saveFeedPosition", "userId", 7, "scope", "HOME_NEARBY|12|ABC", "value", "{\"top\":30}");
        assertEquals("{\"top\":30}", ok("getFeedPosition", "userId", 7, "scope", "HOME_NEARBY|12|ABC").getString("value"));
        // "last" is an accepted scope, but nothing has been saved under it yet.
        assertFalse(ok("getFeedPosition", "userId", 7, "scope", "last").has("value"));
        // An unknown scene and a 1025-character value are refused with the same message.
        assertEquals("浏览位置存储失败", refused("saveFeedPosition", "userId", 7, "scope", "HOME_OTHER|1|A", "value", "1"));
        assertEquals("浏览位置存储失败", refused("saveFeedPosition", "userId", 7, "scope", "last", "value", "x".repeat(1025)));
    }

    @Test
    public void invalidatedPostRefusesItsMediaUntilRestored() throws Exception {
        savePage("/feed/p1.jpg");
        store("kind", "post", "postId", 1, "orderIndex", 0, "objectPath", "/feed/p1.jpg");
        long size = ok("manageFeedCache", "userId", 7, "action", "size").getLong("bytes");
        assertTrue(size > 0);
        // Invalidating post 1 reports the same byte count as the size taken just before it.
        assertEquals(size, ok("manageFeedCache", "userId", 7, "action", "invalidate", "postId", 1).getLong("bytes"));
        assertEquals("", posts().getJSONObject(0).getJSONArray("files").getJSONObject(0).getString("mediaLocal"));
        // Media for an invalidated post is refused until restore lifts the block, after which the
        // same path is stored again.
        assertEquals("保存动态文件失败", refused("storeFeedMedia", "userId", 7, "kind", "post", "postId", 1, "url", url));
        // An unknown action is refused.
        assertEquals("动态缓存操作失败，请重试", refused("manageFeedCache", "userId", 7, "action", "drop"));
        ok("manageFeedCache", "userId", 7, "action", "restore", "postIds", new JSONArray().put(1));
        assertEquals("feed/p/1/0.bin", store("kind", "post", "postId", 1, "orderIndex", 0, "objectPath", "/feed/p1.jpg"));
    }

    @Test
    public void socialCacheRoundTripsPerBucket() throws Exception {
        JSONArray items = new JSONArray().put(data("ownerId", 4, "name", "小林"));
        ok("saveSocialCache", "userId", 7, "bucket", "listings", "items", items);
        JSONObject back = ok("listSocialCache", "userId", 7, "bucket", "listings");
        assertEquals(items.toString(), back.getJSONArray("items").toString());
        // Items come back exactly as saved, with no userId added, and an empty bucket returns no
        // data keys at all.
        assertFalse(back.has("userId"));
        assertEquals(0, ok("listSocialCache", "userId", 7, "bucket", "profile").length());
    }

    /**
     * feedRelative is private and static, so it is reached by reflection and invoked with a null
     * receiver.
     */
    private static String relative(String type, Object... pairs) throws Exception {
        Method method = ChatStorePlugin.class.getDeclaredMethod("feedRelative", String.class, JSONObject.class);
        method.setAccessible(true);
        try {
            return (String) method.invoke(null, type, data(pairs));
        } catch (InvocationTargetException refused) {
            assertTrue(refused.getCause() instanceof IllegalArgumentException);
            return "refused";
        }
    }

    @Test
    public void feedRelativeRefusesBadParameters() throws Exception {
        // A 64-character lowercase key, used below where a cache key is needed.
        String key = "ab".repeat(32);
        // Refused: orderIndex 21, postId 0, postPlayback without orderIndex, the uppercase key, a
        // negative account orderIndex, and type video with only postId.
        assertEquals("refused", relative("post", "postId", 42, "orderIndex", 21));
        assertEquals("refused", relative("post", "postId", 0));
        assertEquals("refused", relative("postPlayback", "postId", 42, "cacheKey", key));
        assertEquals("refused", relative("postPlayback", "postId", 42, "orderIndex", 0, "cacheKey", key.toUpperCase()));
        assertEquals("refused", relative("account", "ownerId", 4, "orderIndex", -1));
        assertEquals("refused", relative("video", "postId", 42));
    }
}
