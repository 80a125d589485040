/*
 * Drives the ChatStore plugin, and AuthVault once, through Page the way the web page calls it,
 * against StandInServer, which knows token t7 for user 7 and t8 for user 8. The call, ok and
 * refused helpers wrap the page call: ok asserts success and returns the data object, and refused
 * asserts failure and returns the error message, so tests compare the exact user-facing text. The
 * session is process-wide, so setUp closes it and most tests open user 7's session first. tearDown
 * turns server answering back on because one test switches it off. The last three tests call
 * CacheStore directly to check byte-range parsing and the encrypted media file format.
 */
package com.xq.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.bridge.CacheStore;
import app.bridge.EncryptedFile;
import app.bridge.LocalChatStore;
import com.getcapacitor.JSObject;
import com.xq.app.host.Page;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.StandInServer;

/** ChatStore's session, conversation, message, sync state, encrypted cache and device calls through the plugin as the page calls it, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ChatStorePluginTest {
    private Page page;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        server = StandInServer.start();
        server.addToken("t7", 7);
        server.addToken("t8", 8);
        page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
        ok("closeSession"); // the session is process-wide: start each test without one
    }

    @After
    public void tearDown() {
        server.answering(true);
    }

    /**
     * Reads pairs as alternating key and value. An odd count throws on the last key, and a
     * non-String key throws ClassCastException.
     */
    static JSONObject data(Object... pairs) throws Exception {
        JSONObject data = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) data.put((String) pairs[i], pairs[i + 1]);
        return data;
    }

    private JSObject call(String plugin, String method, Object... pairs) throws Exception {
        JSObject answer = page.call(plugin, method, data(pairs));
        assertTrue(method + " unanswered", answer != null);
        return answer;
    }

    /**
     * When the answer has no data object, this returns an empty object, so calls like closeSession
     * can use it too.
     */
    private JSONObject ok(String method, Object... pairs) throws Exception {
        JSObject answer = call("ChatStore", method, pairs);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    private String refused(String method, Object... pairs) throws Exception {
        JSObject answer = call("ChatStore", method, pairs);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private void open7() throws Exception {
        ok("openSession", "userId", 7, "token", "t7");
    }

    /**
     * Builds the message shape saveMessages accepts. sendState is absent, and the sync test adds
     * it where needed.
     */
    private static JSONObject message(long conversationId, long serverId, long senderId, long createdAt, String content) throws Exception {
        return data("conversationId", conversationId, "serverId", serverId, "senderId", senderId, "createdAt", createdAt, "content", content);
    }

    @Test
    public void sessionOpensOnlyForAKnownTokenAndGuardsEveryCall() throws Exception {
        // The token must belong to the given user: a wrong token and user 8 with user 7's token
        // are both refused with the same message.
        assertEquals("本地存储身份验证失败，请联网重新登录", refused("openSession", "userId", 7, "token", "wrong"));
        assertEquals("本地存储身份验证失败，请联网重新登录", refused("openSession", "userId", 8, "token", "t7"));
        open7();
        ok("listConversationSummaries", "userId", 7);
        // Once a session is open, calls for any other user are refused. After closeSession, the
        // same refusal applies to user 7 as well.
        assertEquals("禁止访问其他账号的本地存储", refused("listConversationSummaries", "userId", 8));
        ok("closeSession");
        assertEquals("禁止访问其他账号的本地存储", refused("listConversationSummaries", "userId", 7));
    }

    @Test
    public void sessionIsRestoredOfflineFromTheVaultAfterASwitch() throws Exception {
        // The vault credential holds token t7, which is what lets user 7's session come back later
        // without the server.
        JSObject written = call("AuthVault", "write", "credential", data("userId", 7, "tenantId", "1", "accessToken", "t7"));
        assertTrue(written.getBoolean("success"));
        open7(); // online: saves the offline session file
        server.answering(false);
        // The switch clears user 7's session in memory; user 8 has no offline session, so it fails offline.
        assertEquals("本地存储身份验证失败，请联网重新登录", refused("openSession", "userId", 8, "token", "t8"));
        // A failed switch to another user still leaves no session for user 7.
        assertEquals("禁止访问其他账号的本地存储", refused("getSyncState", "userId", 7));
        // An unchanged request count proves the reopen was served from the vault and offline
        // session file, not the network.
        int requests = server.requestCount();
        open7();
        assertEquals("restored without asking the server", requests, server.requestCount());
        ok("getSyncState", "userId", 7);
        // A token the vault does not hold still has to go to the server.
        assertEquals("本地存储身份验证失败，请联网重新登录", refused("openSession", "userId", 7, "token", "other"));
    }

    @Test
    public void conversationsSaveListSyncAndDelete() throws Exception {
        open7();
        // Two input shapes: conversationId with title, and id with nickname. isTop given as 1 and
        // isMuted as true are both accepted.
        JSONArray conversations = new JSONArray()
            .put(data("conversationId", 11, "title", "甲", "peerUserId", 21, "isTop", 1))
            .put(data("id", 12, "nickname", "乙", "isMuted", true));
        ok("saveConversationSnapshots", "userId", 7, "conversations", conversations);
        ok("saveMessages", "userId", 7, "conversationId", 11, "messages", new JSONArray()
            .put(message(11, 101, 21, 1000, "你好")).put(message(11, 102, 7, 2000, "在吗")));
        JSONArray list = ok("listConversationSummaries", "userId", 7).getJSONArray("conversations");
        assertEquals(2, list.length());
        // The order of the summaries is not asserted, so conversation 11 is picked out by id.
        JSONObject first = list.getJSONObject(0).getLong("conversationId") == 11 ? list.getJSONObject(0) : list.getJSONObject(1);
        assertEquals("甲", first.getString("title"));
        assertTrue(first.getBoolean("isTop"));
        assertEquals(2, first.getInt("localCount"));
        // Only 101 counts as unread, since 102 was sent by user 7 himself. The last message is
        // 102's, the one with the later createdAt of 2000.
        assertEquals(1, first.getInt("unreadCount"));
        assertEquals("在吗", first.getString("lastMessage"));
        JSONObject sync = ok("getConversationSync", "userId", 7, "conversationId", 11);
        assertEquals(102, sync.getLong("maxServerId"));
        assertEquals(2, sync.getLong("localCount"));
        // Deleting returns the highest server id held, 102, as the clear watermark.
        assertEquals(102, ok("deleteConversation", "userId", 7, "conversationId", 11).getLong("clearMessageId"));
        assertEquals(0, ok("getConversationSync", "userId", 7, "conversationId", 11).getLong("localCount"));
        // A resync cannot bring the cleared messages back.
        ok("saveMessages", "userId", 7, "conversationId", 11, "messages", new JSONArray().put(message(11, 101, 21, 1000, "你好")));
        assertEquals(0, ok("listMessages", "userId", 7, "conversationId", 11).getJSONArray("messages").length());
    }

    @Test
    public void messagesPageSearchDeleteAndMarkRead() throws Exception {
        open7();
        JSONArray messages = new JSONArray();
        // For i from 1 to 5: server ids 101 to 105, createdAt 1000*i, and sender 7 for even i
        // (102, 104) or peer 21 for odd i (101, 103, 105).
        for (int i = 1; i <= 5; i++) messages.put(message(11, 100 + i, i % 2 == 0 ? 7 : 21, 1000L * i, "消息50%_" + i));
        ok("saveMessages", "userId", 7, "conversationId", 11, "messages", messages);
        ok("saveMessages", "userId", 7, "conversationId", 12, "messages", new JSONArray().put(message(12, 201, 22, 9000, "消息50%_另一个")));
        // Newest first with limit 2 gives 105 then 104.
        JSONArray page1 = ok("listMessages", "userId", 7, "conversationId", 11, "limit", 2).getJSONArray("messages");
        assertEquals(105, page1.getJSONObject(0).getLong("serverId"));
        assertEquals(104, page1.getJSONObject(1).getLong("serverId"));
        JSONObject last = page1.getJSONObject(1);
        // The cursor is the last row's createdAt and localId, and it returns the three older
        // messages, starting at 103.
        JSONArray page2 = ok("listMessages", "userId", 7, "conversationId", 11, "limit", 10,
            "beforeCreatedAt", last.getLong("createdAt"), "beforeLocalId", last.getLong("localId")).getJSONArray("messages");
        assertEquals(3, page2.length());
        assertEquals(103, page2.getJSONObject(0).getLong("serverId"));
        // conversationId 0 (bound as a number) searches everywhere; the % and _ are matched literally.
        assertEquals(6, ok("searchMessages", "userId", 7, "conversationId", 0, "keyword", "50%_").getJSONArray("messages").length());
        assertEquals(1, ok("searchMessages", "userId", 7, "conversationId", 12, "keyword", "50%_").getJSONArray("messages").length());
        // Without conversationId, this keyword finds nothing.
        assertEquals(0, ok("searchMessages", "userId", 7, "keyword", "50%x").getJSONArray("messages").length());
        ok("deleteMessage", "userId", 7, "conversationId", 11, "serverId", 103);
        assertEquals(4, ok("listMessages", "userId", 7, "conversationId", 11).getJSONArray("messages").length());
        assertEquals(2, unread(11)); // 101 and 105 from the peer (103 was deleted)
        ok("markConversationRead", "userId", 7, "conversationId", 11);
        assertEquals(0, unread(11));
        // Marking conversation 11 read leaves conversation 12's single peer message unread.
        assertEquals(1, unread(12));
    }

    /**
     * Looks up one conversation's unreadCount in the summaries, and fails if the conversation is
     * not listed.
     */
    private int unread(long conversationId) throws Exception {
        JSONArray list = ok("listConversationSummaries", "userId", 7).getJSONArray("conversations");
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getLong("conversationId") == conversationId) return list.getJSONObject(i).getInt("unreadCount");
        throw new AssertionError("no conversation " + conversationId);
    }

    @Test
    public void syncStateAcksAndTheGapFlag() throws Exception {
        open7();
        JSONObject state = ok("getSyncState", "userId", 7);
        // The sync state reports the same device id that CacheStore creates and then keeps.
        assertEquals(CacheStore.getOrCreateDeviceId(RuntimeEnvironment.getApplication()), state.getString("deviceId"));
        // 12 is unsent, so the contiguous watermark stops at 11.
        JSONObject unsent = message(11, 12, 7, 1200, "c").put("sendState", 0);
        ok("saveMessages", "userId", 7, "conversationId", 11, "messages", new JSONArray()
            .put(message(11, 10, 21, 1000, "a")).put(message(11, 11, 21, 1100, "b")).put(unsent).put(message(11, 13, 21, 1300, "d")));
        // Ids 10 and 11 are contiguous; unsent 12 blocks the watermark, and 13 lies beyond it.
        assertEquals(11, ok("getSyncState", "userId", 7).getLong("contiguousAckedServerId"));
        // Advancing to 13 moves the watermark. Asking for 12, which is below it, reports advanced
        // false and leaves it at 13.
        assertTrue(ok("advanceAck", "userId", 7, "serverId", 13).getBoolean("advanced"));
        assertFalse(ok("advanceAck", "userId", 7, "serverId", 12).getBoolean("advanced"));
        assertEquals(13, ok("getSyncState", "userId", 7).getLong("contiguousAckedServerId"));
        // A message the chat service stores waits as its conversation's pending ack until reported.
        LocalChatStore.importMessageFromPayload(RuntimeEnvironment.getApplication(), 7, data("conversationId", 11, "messageId", 14, "senderId", 21), false);
        assertEquals("[{\"conversationId\":11,\"messageId\":14}]", ok("listPendingSyncAcks", "userId", 7).getJSONArray("acks").toString());
        ok("markSyncAckReported", "userId", 7, "conversationId", 11, "messageId", 14);
        // Once the ack is reported, importing the same message again does not queue it again.
        LocalChatStore.importMessageFromPayload(RuntimeEnvironment.getApplication(), 7, data("conversationId", 11, "messageId", 14, "senderId", 21), false);
        assertEquals(0, ok("listPendingSyncAcks", "userId", 7).getJSONArray("acks").length());

        // Conversation 11 starts out needing a gap fill, and noteConversationCaughtUp clears that.
        assertTrue(ok("getConversationSync", "userId", 7, "conversationId", 11).getBoolean("gapFillRequired"));
        ok("noteConversationCaughtUp", "userId", 7, "conversationId", 11);
        assertFalse(ok("getConversationSync", "userId", 7, "conversationId", 11).getBoolean("gapFillRequired"));
        // markGapFill issues a new generation and sets the flag on the conversation again. Each
        // call returns a different generation, and catching up clears the flag again.
        long generation = ok("markGapFill").getLong("gapGeneration");
        JSONObject sync = ok("getConversationSync", "userId", 7, "conversationId", 11);
        assertTrue(sync.getBoolean("gapFillRequired"));
        assertEquals(generation, sync.getLong("gapGeneration"));
        assertNotEquals(generation, ok("markGapFill").getLong("gapGeneration"));
        ok("noteConversationCaughtUp", "userId", 7, "conversationId", 11);
        assertFalse(ok("getConversationSync", "userId", 7, "conversationId", 11).getBoolean("gapFillRequired"));
    }

    @Test
    public void encryptedCacheKeysWriteListQuarantineAndRead() throws Exception {
        open7();
        // Keys must name the session's user: chat_messages_7_… and user_profile_7 are accepted,
        // chat_messages_8_11 is refused as another account's, and "other" is refused as an invalid
        // key.
        ok("writeChatCache", "userId", 7, "key", "chat_messages_7_11", "value", "[1,2]");
        ok("writeChatCache", "userId", 7, "key", "user_profile_7", "value", "{\"nick\":\"甲\"}");
        assertEquals("缓存不属于当前账号", refused("writeChatCache", "userId", 7, "key", "chat_messages_8_11", "value", "x"));
        assertEquals("缓存键无效", refused("writeChatCache", "userId", 7, "key", "other", "value", "x"));
        JSONObject entries = ok("listChatCache", "userId", 7).getJSONObject("entries");
        assertEquals("[1,2]", entries.getString("chat_messages_7_11"));
        assertEquals(2, entries.length());
        // readCachedUser returns the value stored under user_profile_7.
        assertEquals("{\"nick\":\"甲\"}", ok("readCachedUser", "userId", 7).getString("value"));
        // A write without a value removes the key, leaving one entry.
        ok("writeChatCache", "userId", 7, "key", "chat_messages_7_11");
        assertEquals(1, ok("listChatCache", "userId", 7).getJSONObject("entries").length());
        ok("quarantineLegacyCache", "userId", 7, "entries", data("legacy_user", "old"));
        // One bad key, here one containing a space, makes the whole quarantine call fail.
        assertEquals("封存旧缓存失败", refused("quarantineLegacyCache", "userId", 7, "entries", data("legacy_user", "old", "bad key", "x")));
    }

    @Test
    public void deviceIdIsStableAndAuditInfoNamesTheDevice() throws Exception {
        // No session is open here, since setUp closed it, yet the device id calls still succeed
        // and return the same id each time.
        String id = ok("getDeviceId").getString("deviceId");
        assertEquals(id, ok("getDeviceId").getString("deviceId"));
        JSONObject info = ok("getAuditDeviceInfo");
        assertEquals("android", info.getString("platform"));
        assertTrue(info.getString("model").contains(android.os.Build.MODEL));
    }

    @Test
    public void byteRangesAreParsedAsStartAndCount() {
        // The result is {start, count}: no header means the whole file, and "bytes=10-19" is
        // inclusive, so 10 bytes from 10.
        assertArrayEquals(new long[] {0, 100}, CacheStore.parseByteRange(100, null));
        assertArrayEquals(new long[] {10, 10}, CacheStore.parseByteRange(100, "bytes=10-19"));
        // An open end runs to the last byte (90 to 99 gives 10 bytes), and a suffix of 5 means the
        // last 5 bytes, starting at 95.
        assertArrayEquals(new long[] {90, 10}, CacheStore.parseByteRange(100, "bytes=90-"));
        assertArrayEquals(new long[] {95, 5}, CacheStore.parseByteRange(100, "bytes=-5"));
        // Refused: a start at or past the 100-byte length, a reversed range, a zero suffix, an
        // empty range and a unit other than bytes.
        for (String bad : new String[] {"bytes=100-", "bytes=20-10", "bytes=-0", "bytes=-", "items=1-2"})
            assertThrows(bad, IllegalArgumentException.class, () -> CacheStore.parseByteRange(100, bad));
        // A zero-length file has no byte that any range could cover.
        assertThrows(IllegalArgumentException.class, () -> CacheStore.parseByteRange(0, "bytes=0-"));
    }

    @Test
    public void tamperedXqmedia3FilesAreRefusedAndEmptyOnesRead() throws Exception {
        File file = File.createTempFile("media", ".bin");
        // Encrypts 100 zero bytes, so every later difference comes from the flipped bytes alone.
        CacheStore.encryptToFile(file, new ByteArrayInputStream(new byte[100]));
        flip(file, 124 + 12 + 5); // one ciphertext byte of block 0
        // With only block data changed, the file still opens, and reading from offset 10 fails
        // with an IOException.
        try (EncryptedFile encrypted = CacheStore.openEncryptedFile(file); InputStream in = encrypted.openStream(10, () -> {})) {
            assertThrows(java.io.IOException.class, in::read);
        }
        // Flipping the same byte again restores it, so only the header change below is in effect.
        flip(file, 124 + 12 + 5);
        flip(file, 30); // a file id byte of the header
        // A changed header byte fails at open with AEADBadTagException, before any block is read.
        assertThrows(javax.crypto.AEADBadTagException.class, () -> CacheStore.openEncryptedFile(file).close());
        File empty = File.createTempFile("empty", ".bin");
        CacheStore.encryptToFile(empty, new ByteArrayInputStream(new byte[0]));
        // Empty input still produces a file that opens and reports a plaintext length of 0.
        try (EncryptedFile encrypted = CacheStore.openEncryptedFile(empty)) {
            assertEquals(0, encrypted.plaintextLength);
        }
    }

    /**
     * XORs the byte at offset with 1, flipping its lowest bit; two calls at one offset restore the
     * file.
     */
    private static void flip(File file, long offset) throws Exception {
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            raw.seek(offset);
            int value = raw.read();
            raw.seek(offset);
            raw.write(value ^ 1);
        }
    }
}
