/*
 * Keeps each user's chat data (conversations, messages, their attached media files and sync
 * watermarks) in an encrypted SQLCipher database and converts rows to and from org.json objects.
 * openDatabase is the entry point of nearly every public method: it caches one open handle per
 * user id under a shared lock and creates or migrates the schema before first use. Writes go
 * through upsertConversation and upsertMessage inside transactions, and recomputeContiguousAck,
 * storeConversationMaxServerId and updateMessageFileState refresh derived values after them. The
 * local_kv table holds per-conversation counters under keys of the form "conv:<id>:<name>", which
 * the sync-ack, floor and generation logic reads and writes.
 */
package app.bridge;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import app.callbacks.AudioAttributesHelper;
import util.ConvKeys;
import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller shares the one handle cache and lock below.
 */
public abstract class LocalChatStore {
    /**
     * Monitor guarding the handle map and the native-library flag; openDatabase and
     * closeAllDatabases hold it for their whole body.
     */
    public static final Object lock = new Object();
    /**
     * Set after the SQLCipher native library has been loaded once, so later opens skip
     * System.loadLibrary.
     */
    public static boolean nativeLoaded;
    /**
     * Open database handles keyed by user id; an entry is added only after schema set-up succeeds.
     */
    public static final HashMap<Long, SQLiteDatabase> databases = new HashMap<>();

    /**
     * Closes every cached handle that is still open and empties the map, so the next openDatabase
     * call for any user opens and keys the file again.
     */
    public static void closeAllDatabases() {
        synchronized (lock) {
            Iterator iterator = databases.values().iterator();
            while (iterator.hasNext()) {
                SQLiteDatabase database = (SQLiteDatabase) iterator.next();
                if (!database.isOpen()) continue;
                database.close();
            }
            databases.clear();
        }
    }

    /**
     * Returns the cached open handle for the user or opens messages.db in that user's cache
     * directory with the key from CacheStore. The whole body runs under the lock, so two threads
     * cannot open the same user's file at once. Schema upgrades are cumulative: a database at
     * version 2 runs only the steps for versions 3 and 4 and is then stamped 4, all in one
     * transaction, so a failed step leaves the old version number and the steps are retried on the
     * next open.
     */
    public static SQLiteDatabase openDatabase(Context context, long userId) {
        synchronized (lock) {
            // Checked before the cache lookup, so an id that AuthSession rejects never reaches a
            // cached handle.
            AuthSession.requireUserId(userId);
            SQLiteDatabase cached = LocalChatStore.databases.get(userId);
            // A handle that was closed elsewhere is not reused; a new one is opened and replaces
            // it in the map.
            if (cached != null && cached.isOpen()) {
                return cached;
            }
            if (!nativeLoaded) {
                System.loadLibrary("sqlcipher");
                nativeLoaded = true;
            }
            byte[] key = CacheStore.getOrCreateDbKey(context, userId);
            // The key bytes are wiped once the database is open or opening failed.
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openOrCreateDatabase(new File(CacheStore.userCacheDir(context, userId), "messages.db"), key, null, null, null);
                db.execSQL("PRAGMA temp_store = MEMORY");
                // Foreign keys are off by default in SQLite; this is what makes deleting a
                // local_message row cascade to its local_message_file rows.
                db.execSQL("PRAGMA foreign_keys = ON");
                String deviceId = CacheStore.getOrCreateDeviceId(context);
                int version = db.getVersion();
                // Version 0 means a new file; each branch below applies one schema step and the
                // stamp to 4 follows only after all of them ran.
                if (version < 4) {
                    db.beginTransaction();
                    try {
                        if (version < 1) {
                            LocalChatStore.createSchema(db, deviceId);
                        }
                        if (version < 2) {
                            CacheStore.ensurePostTables(db);
                        }
                        if (version < 3) {
                            CacheStore.ensureSocialTables(db);
                        }
                        if (version < 4) {
                            db.execSQL("CREATE TABLE IF NOT EXISTS local_deleted_message (server_id INTEGER PRIMARY KEY, conversation_id INTEGER NOT NULL)");
                        }
                        db.setVersion(4);
                        db.setTransactionSuccessful();
                    }
                    finally {
                        db.endTransaction();
                    }
                }
                // Caching happens last, so the finally block can tell a successful open (handle in
                // the map) from a failed one.
                LocalChatStore.databases.put(userId, db);
                return db;
            }
            finally {
                Arrays.fill(key, (byte)0);
                // A handle whose set-up failed is closed, so a retry does not leak another one.
                if (db != null && LocalChatStore.databases.get(userId) != db) {
                    db.close();
                }
            }
        }
    }

    /**
     * Creates the base tables and indexes with IF NOT EXISTS, so running it on a partly built file
     * is harmless. The unique indexes on server_id and client_token are partial, so any number of
     * rows may leave either column NULL while non-NULL values stay unique. sync_state is limited
     * to the single row id = 1 by its CHECK constraint.
     */
    public static void createSchema(SQLiteDatabase db, String deviceId) {
        db.execSQL("CREATE TABLE IF NOT EXISTS local_conversation (conversation_id INTEGER PRIMARY KEY, conversation_type INTEGER NOT NULL, peer_user_id INTEGER, title TEXT, avatar_object TEXT, avatar_local TEXT, is_top INTEGER NOT NULL DEFAULT 0, is_muted INTEGER NOT NULL DEFAULT 0, hide_notification INTEGER NOT NULL DEFAULT 0, cleared INTEGER NOT NULL DEFAULT 0, extra TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS local_message (local_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, client_token TEXT, conversation_id INTEGER NOT NULL, sender_id INTEGER NOT NULL, content_type INTEGER NOT NULL, content TEXT, quote_server_id INTEGER, mention_users TEXT, created_at INTEGER NOT NULL, send_state INTEGER NOT NULL DEFAULT 1, fail_reason TEXT, recalled INTEGER NOT NULL DEFAULT 0, read_at INTEGER, file_state INTEGER NOT NULL DEFAULT 0, acked INTEGER NOT NULL DEFAULT 0, extra TEXT)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ux_local_message_server_id ON local_message(server_id) WHERE server_id IS NOT NULL");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ux_local_message_client_token ON local_message(client_token) WHERE client_token IS NOT NULL");
        db.execSQL("CREATE INDEX IF NOT EXISTS ix_local_message_conv_time ON local_message(conversation_id, created_at, local_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS ix_local_message_unacked ON local_message(server_id) WHERE acked = 0 AND server_id IS NOT NULL");
        db.execSQL("CREATE TABLE IF NOT EXISTS local_message_file (file_id INTEGER PRIMARY KEY AUTOINCREMENT, local_id INTEGER NOT NULL REFERENCES local_message(local_id) ON DELETE CASCADE, role TEXT NOT NULL, sort_order INTEGER NOT NULL DEFAULT 0, media_object TEXT, media_local TEXT, media_size INTEGER, media_duration INTEGER, media_width INTEGER, media_height INTEGER, extra TEXT, UNIQUE(local_id, role, sort_order))");
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_state (id INTEGER PRIMARY KEY CHECK (id = 1), device_id TEXT NOT NULL, history_since INTEGER NOT NULL, contiguous_acked_server_id INTEGER NOT NULL DEFAULT 0, import_done INTEGER NOT NULL DEFAULT 0, extra TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS local_kv (key TEXT PRIMARY KEY, value TEXT)");
        // INSERT OR IGNORE keeps an existing sync row and its device id; a new row starts with
        // history_since 0.
        db.execSQL("INSERT OR IGNORE INTO sync_state (id, device_id, history_since, contiguous_acked_server_id, import_done) VALUES (1, ?, 0, 0, 0)", new Object[]{deviceId});
        // Stamps the current time as the history start only while it is still 0, so an existing
        // start time is kept.
        db.execSQL("UPDATE sync_state SET history_since = ? WHERE id = 1 AND history_since = 0", new Object[]{System.currentTimeMillis()});
    }

    /**
     * Writes a batch of server conversation rows in one transaction; nothing happens for a
     * non-positive user id or an empty array. Unlike upsertConversation, incoming values win here:
     * type, the three flags and extra are always overwritten, while peer, title and avatar fall
     * back to the stored value only when the incoming one is missing. A row whose conversationId
     * is missing or not positive falls back to "id" and is skipped if that is also not positive.
     */
    public static void upsertConversations(Context context, long userId, JSONArray conversations) throws JSONException {
        if (userId <= 0L || conversations.length() == 0) {
            return;
        }
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        db.beginTransaction();
        try {
            for (int i = 0; i < conversations.length(); ++i) {
                JSONObject conv = conversations.optJSONObject(i);
                if (conv == null) continue;
                long conversationId = conv.optLong("conversationId", 0L);
                if (conversationId <= 0L) {
                    conversationId = conv.optLong("id", 0L);
                }
                if (conversationId <= 0L) continue;
                int type = conv.optInt("conversationType", 1);
                Long peer = LocalChatStore.positiveOrNull(conv.optLong("peerUserId", 0L));
                // Title falls back to "nickname" and avatar to "avatarObject" when the first key
                // is absent; an all-blank result becomes NULL so the COALESCE below keeps the
                // stored value.
                String title = LocalChatStore.trimToNull(conv.optString("title", conv.optString("nickname", "")));
                String avatar = LocalChatStore.trimToNull(conv.optString("avatar", conv.optString("avatarObject", "")));
                int isTop = LocalChatStore.flagValue("isTop", conv);
                int isMuted = LocalChatStore.flagValue("isMuted", conv);
                int hideNotification = LocalChatStore.flagValue("hideNotification", conv);
                JSONObject extra = new JSONObject();
                // peerFocusActive is kept only inside the extra JSON, where listConversations
                // reads it back.
                extra.put("peerFocusActive", LocalChatStore.flagValue("peerFocusActive", conv) == 1);
                db.execSQL("INSERT INTO local_conversation (conversation_id, conversation_type, peer_user_id, title, avatar_object, is_top, is_muted, hide_notification, cleared, extra) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, ?) ON CONFLICT(conversation_id) DO UPDATE SET conversation_type = excluded.conversation_type, peer_user_id = COALESCE(excluded.peer_user_id, local_conversation.peer_user_id), title = COALESCE(excluded.title, local_conversation.title), avatar_object = COALESCE(excluded.avatar_object, local_conversation.avatar_object), is_top = excluded.is_top, is_muted = excluded.is_muted, hide_notification = excluded.hide_notification, extra = excluded.extra", new Object[]{conversationId, type, peer, title, avatar, isTop, isMuted, hideNotification, extra.toString()});
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Builds one JSON object per stored conversation, then enriches each with counts and its
     * newest message. The first cursor is fully read and closed before the per-conversation
     * queries run, so only one cursor is open at a time. hasLocalHistory is true when the
     * conversation was cleared, has a stored gap generation, or has any tombstoned message.
     */
    public static JSONArray listConversations(Context context, long userId) throws JSONException {
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        ArrayList<JSONObject> conversations = new ArrayList<JSONObject>();
        // Column 10 is the hasLocalHistory expression; columns are read by index below, so this
        // select list and the getters must stay in step.
        Cursor cursor = db.rawQuery("SELECT conversation_id, conversation_type, peer_user_id, title, avatar_object, is_top, is_muted, hide_notification, extra, avatar_local, (cleared <> 0 OR EXISTS (SELECT 1 FROM local_kv WHERE key = 'conv:' || conversation_id || ':generation') OR conversation_id IN (SELECT conversation_id FROM local_deleted_message)) FROM local_conversation", null);
        try {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("conversationId", cursor.getLong(0));
                item.put("conversationType", cursor.getInt(1));
                if (cursor.isNull(2)) {
                    item.put("peerUserId", JSONObject.NULL);
                } else {
                    item.put("peerUserId", cursor.getLong(2));
                }
                item.put("title", cursor.isNull(3) ? "" : cursor.getString(3));
                item.put("avatar", cursor.isNull(4) ? "" : cursor.getString(4));
                item.put("avatarLocal", cursor.isNull(9) ? "" : cursor.getString(9));
                item.put("hasLocalHistory", cursor.getInt(10) != 0);
                item.put("isTop", cursor.getInt(5) == 1);
                item.put("isMuted", cursor.getInt(6) == 1);
                item.put("hideNotification", cursor.getInt(7) == 1);
                String extraText = cursor.isNull(8) ? null : cursor.getString(8);
                boolean focus = false;
                if (extraText != null && !extraText.isEmpty()) {
                    try {
                        focus = new JSONObject(extraText).optBoolean("peerFocusActive", false);
                    }
                    catch (Exception exception) {
                        // malformed extra data counts as not focused
                    }
                }
                item.put("peerFocusActive", focus);
                conversations.add(item);
            }
        }
        catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
            }
            throw throwable;
        }
        cursor.close();
        JSONArray result = new JSONArray();
        for (JSONObject item : conversations) {
            long id = item.getLong("conversationId");
            item.put("localCount", LocalChatStore.queryLong(db, "SELECT COUNT(*) FROM local_message WHERE conversation_id = ?", id));
            // Unread means sent by someone other than this user, not yet read, not recalled and
            // with send_state 1.
            item.put("unreadCount", LocalChatStore.queryLong(db, "SELECT COUNT(*) FROM local_message WHERE conversation_id = ? AND sender_id <> ? AND read_at IS NULL AND recalled = 0 AND send_state = 1", id, userId));
            // Ties on created_at are broken by local_id, matching the ordering used for paging in
            // loadMessagesBefore.
            Cursor last = db.rawQuery("SELECT content, content_type, created_at FROM local_message WHERE conversation_id = ? ORDER BY created_at DESC, local_id DESC LIMIT 1", new Object[]{id});
            try {
                // A conversation with no messages gets no lastMessage keys at all rather than
                // empty values.
                if (last.moveToFirst()) {
                    item.put("lastMessage", last.isNull(0) ? "" : last.getString(0));
                    item.put("lastMessageContentType", last.getInt(1));
                    item.put("lastMessageTime", last.getLong(2));
                }
            }
            catch (Throwable throwable) {
                if (last != null) {
                    try {
                        last.close();
                    }
                    catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            last.close();
            result.put(item);
        }
        return result;
    }

    /**
     * Reads the single sync_state row into JSON; a missing row raises IllegalStateException
     * instead of returning defaults.
     */
    public static JSONObject loadSyncState(Context context, long userId) throws JSONException {
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        Cursor cursor = db.rawQuery("SELECT device_id, history_since, contiguous_acked_server_id, import_done, extra FROM sync_state WHERE id = 1", null);
        JSONObject state;
        try {
            if (!cursor.moveToFirst()) {
                throw new IllegalStateException("\u540c\u6b65\u6c34\u4f4d\u7f3a\u5931");
            }
            state = new JSONObject();
            state.put("deviceId", cursor.getString(0));
            state.put("historySince", cursor.getLong(1));
            state.put("contiguousAckedServerId", cursor.getLong(2));
            state.put("importDone", cursor.getInt(3) == 1);
            state.put("extra", cursor.isNull(4) ? JSONObject.NULL : cursor.getString(4));
        }
        catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
            }
            throw throwable;
        }
        cursor.close();
        return state;
    }

    /**
     * Raises the stored contiguous ack to serverId and reports whether the row changed. The WHERE
     * clause only lets the value grow: with 10 stored, a call with 8 changes nothing and returns
     * false, while a call with 12 stores 12 and returns true. Non-positive ids return false
     * without opening the database.
     */
    public static boolean advanceContiguousAck(Context context, long userId, long serverId) {
        if (serverId <= 0L) {
            return false;
        }
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        boolean changed = false;
        db.beginTransaction();
        try {
            db.execSQL("UPDATE sync_state SET contiguous_acked_server_id = ? WHERE id = 1 AND contiguous_acked_server_id < ?", new Object[]{serverId, serverId});
            // SQLite's changes() reports the rows touched by the UPDATE just before it on this
            // connection, which is how the result is detected without a second read.
            Cursor cursor = db.rawQuery("SELECT changes()", null);
            try {
                int n = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                changed = n > 0;
            }
            catch (Throwable throwable2) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    }
                    catch (Throwable throwable) {
                        throwable2.addSuppressed(throwable);
                    }
                }
                throw throwable2;
            }
            cursor.close();
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        return changed;
    }

    /**
     * Collects the user's "secure-cache:" entries keyed by the part after the prefix. Only
     * suffixes built for this user id pass the pattern: for user 7, "chat_messages_7_3",
     * "user_profile_7" and "chat_search_7" are returned, while "chat_messages_8_3" is skipped.
     */
    public static JSONObject loadSecureCache(Context context, long userId) throws JSONException {
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        JSONObject result = new JSONObject();
        Cursor cursor = db.rawQuery("SELECT key, value FROM local_kv WHERE key LIKE 'secure-cache:%'", null);
        try {
            while (cursor.moveToNext()) {
                String suffix = cursor.getString(0).substring("secure-cache:".length());
                if (!suffix.matches("chat_(failed_messages|messages)_" + userId + "_[0-9]+|user_profile_" + userId + "|chat_search_" + userId)) continue;
                result.put(suffix, cursor.getString(1));
            }
        }
        catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
            }
            throw throwable;
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the stored value for one secure-cache key, or null when there is no row; the bind
     * argument is built by AudioAttributesHelper.prefixed from the prefix and the key.
     */
    public static String readSecureCache(Context context, String key, long userId) {
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        Cursor cursor = db.rawQuery("SELECT value FROM local_kv WHERE key = ?", AudioAttributesHelper.prefixed("secure-cache:", key));
        String value;
        try {
            value = cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
            }
            throw throwable;
        }
        cursor.close();
        return value;
    }

    /**
     * Copies legacy cache entries into local_kv under a "quarantine:" prefix, overwriting earlier
     * copies with the same name. A single name outside the allowed patterns throws before
     * setTransactionSuccessful, so the whole batch rolls back and nothing is stored. A value that
     * is not a string makes getString throw, with the same result.
     */
    public static void quarantineOldCache(Context context, long userId, JSONObject legacyEntries) throws JSONException {
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        db.beginTransaction();
        try {
            Iterator<String> iterator = legacyEntries.keys();
            while (iterator.hasNext()) {
                String name = iterator.next();
                if (!name.matches("chat_(failed_messages|messages)_[0-9_]+|legacy_user|xq_chat_global_search_history")) {
                    throw new IllegalArgumentException("\u65e7\u7f13\u5b58\u952e\u65e0\u6548");
                }
                db.execSQL("INSERT INTO local_kv (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value", new Object[]{"quarantine:" + name, legacyEntries.getString(name)});
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Returns one page of older messages using the pair (created_at, local_id) as a cursor: rows
     * strictly before the given pair, newest first. To fetch the next page, pass the createdAt and
     * localId of the last item returned. The page size is 30 when limit is zero or negative and at
     * most 100 otherwise, so a limit of 500 yields 100.
     */
    public static JSONArray loadMessagesBefore(Context context, long userId, long conversationId, long createdAt, long localId, int limit) throws JSONException {
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        int cap = limit > 0 ? Math.min(limit, 100) : 30;
        JSONArray result = new JSONArray();
        ArrayList<Long> ids = new ArrayList<Long>();
        // The select list must keep the first 17 columns in the order messageFromCursor reads
        // them.
        Cursor cursor = db.rawQuery("SELECT local_id, server_id, client_token, conversation_id, sender_id, content_type, content, quote_server_id, mention_users, created_at, send_state, fail_reason, recalled, read_at, file_state, acked, extra FROM local_message WHERE conversation_id = ? AND (created_at < ? OR (created_at = ? AND local_id < ?)) ORDER BY created_at DESC, local_id DESC LIMIT ?", new Object[]{conversationId, createdAt, createdAt, localId, cap});
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                result.put(LocalChatStore.messageFromCursor(cursor));
            }
        }
        catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
            }
            throw throwable;
        }
        cursor.close();
        // Files are fetched in one extra query for the whole page rather than one query per
        // message.
        if (!ids.isEmpty()) {
            LocalChatStore.attachMessageFiles(db, result, ids);
        }
        return result;
    }

    /**
     * Reports what the sync layer needs to decide whether a conversation must be refreshed.
     * gapFillRequired compares the global generation from CacheStore with the one stored for this
     * conversation, which is 0 when the key is missing, so a conversation never caught up differs
     * from any non-zero generation. needsSignedUrl is true when some non-recalled message has a
     * downloadable media object without a local copy, using the same prefix exclusions as
     * updateMessageFileState.
     */
    public static JSONObject getSyncStatus(Context context, long userId, long conversationId) throws JSONException {
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        JSONObject result = new JSONObject();
        long generation = CacheStore.getOrInitGeneration(context);
        long acked = LocalChatStore.queryKvLong(db, "conv:" + conversationId + ":generation");
        result.put("gapGeneration", generation);
        result.put("caughtUpGeneration", acked);
        result.put("gapFillRequired", acked != generation);
        result.put("maxServerId", LocalChatStore.queryLong(db, "SELECT COALESCE(MAX(server_id), 0) FROM local_message WHERE conversation_id = ? AND server_id IS NOT NULL", conversationId));
        result.put("localCount", LocalChatStore.queryLong(db, "SELECT COUNT(*) FROM local_message WHERE conversation_id = ?", conversationId));
        result.put("needsSignedUrl", LocalChatStore.queryLong(db, "SELECT COUNT(*) FROM local_message m JOIN local_message_file f ON f.local_id = m.local_id WHERE m.conversation_id = ? AND m.recalled = 0 AND f.media_object IS NOT NULL AND f.media_object NOT LIKE 'recall:%' AND f.media_object NOT LIKE 'error:%' AND f.media_object NOT LIKE 'voice_call:%' AND f.media_object NOT LIKE 'location_share:%' AND f.media_object NOT LIKE 'geo:%' AND (f.media_local IS NULL OR f.media_local = '')", conversationId) > 0L);
        result.put("contiguousAckedServerId", LocalChatStore.queryLong(db, "SELECT contiguous_acked_server_id FROM sync_state WHERE id = 1"));
        result.put("historySince", LocalChatStore.queryLong(db, "SELECT COALESCE(history_since, 0) FROM sync_state WHERE id = 1"));
        result.put("floorAt", LocalChatStore.queryKvLong(db, "conv:" + conversationId + ":floor_at"));
        return result;
    }

    /**
     * Finds non-recalled messages whose content contains the keyword, across all conversations
     * when conversationId is zero or negative. Blank keywords and keywords longer than 40
     * characters after trimming return an empty array without opening the database. The page size
     * defaults to 20 and is capped at 50, and the offset is clamped to the range 0 to 500.
     */
    public static JSONArray searchMessages(Context context, long userId, long conversationId, String keyword, int limit, int offset) throws JSONException {
        JSONArray result = new JSONArray();
        String trimmed = keyword.trim();
        if (trimmed.isEmpty() || trimmed.length() > 40) {
            return result;
        }
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        int cap = limit <= 0 ? 20 : Math.min(limit, 50);
        // LIKE wildcards in the keyword are escaped with a backslash, which the query declares as
        // its escape character; "50%_off" becomes "50\%\_off" and is matched as "%50\%\_off%", so
        // the percent and underscore match only themselves. The backslash is doubled first so the
        // later escapes are not doubled again.
        String pattern = trimmed.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        // The LEFT JOIN keeps messages whose conversation row is missing; their title, type and
        // peer come back as "", 0 and null.
        Cursor cursor = db.rawQuery("SELECT m.local_id, m.server_id, m.client_token, m.conversation_id, m.sender_id, m.content_type, m.content, m.quote_server_id, m.mention_users, m.created_at, m.send_state, m.fail_reason, m.recalled, m.read_at, m.file_state, m.acked, m.extra, c.title, c.conversation_type, c.peer_user_id FROM local_message m LEFT JOIN local_conversation c ON c.conversation_id = m.conversation_id WHERE m.recalled = 0 AND m.content LIKE ? ESCAPE '\\' AND (? <= 0 OR m.conversation_id = ?) ORDER BY m.created_at DESC, m.local_id DESC LIMIT ? OFFSET ?", new Object[]{"%" + pattern + "%", conversationId, conversationId, cap, Math.max(0, Math.min(offset, 500))});
        ArrayList<Long> ids = new ArrayList<Long>();
        try {
            while (cursor.moveToNext()) {
                JSONObject messageItem = LocalChatStore.messageFromCursor(cursor);
                messageItem.put("conversationTitle", cursor.isNull(17) ? "" : cursor.getString(17));
                messageItem.put("conversationType", cursor.isNull(18) ? 0 : cursor.getInt(18));
                messageItem.put("peerUserId", cursor.isNull(19) ? JSONObject.NULL : Long.valueOf(cursor.getLong(19)));
                result.put(messageItem);
                ids.add(cursor.getLong(0));
            }
        }
        catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
            }
            throw throwable;
        }
        cursor.close();
        if (!ids.isEmpty()) {
            LocalChatStore.attachMessageFiles(db, result, ids);
        }
        return result;
    }

    /**
     * Inserts or updates one message and its file rows; the caller owns the transaction. Input
     * without a positive conversationId and senderId is ignored, and so is a server id that
     * deleteMessage or clearConversation tombstoned for this conversation. An existing row is
     * matched by server id first and client token second, so a locally sent message that later
     * comes back with its server id updates the same row instead of adding a duplicate.
     */
    public static void upsertMessage(SQLiteDatabase db, JSONObject message) {
        long conversationId = message.optLong("conversationId", 0L);
        long senderId = message.optLong("senderId", 0L);
        if (conversationId <= 0L || senderId <= 0L) {
            return;
        }
        long serverId = message.optLong("serverId", 0L);
        boolean hasServerId = serverId > 0L;
        if (hasServerId && LocalChatStore.queryLong(db, "SELECT COUNT(*) FROM local_deleted_message WHERE server_id = ? AND conversation_id = ?", serverId, conversationId) > 0L) {
            return;
        }
        String clientToken = LocalChatStore.trimToNull(message.optString("clientToken", ""));
        // Messages that arrive without a client token get one derived from the server id, so the
        // token column is filled for every stored row; input with neither is dropped.
        if (clientToken == null && hasServerId) {
            clientToken = ConvKeys.key(serverId, "srv:");
        }
        if (clientToken == null) {
            return;
        }
        int contentType = message.optInt("contentType", 1);
        // Content is capped at 65536 characters, mention lists at 8000 and failure reasons at
        // 2000; blank mention lists and failure reasons are stored as NULL.
        String content = LocalChatStore.truncate(65536, message.optString("content", ""));
        Long quoteServerId = LocalChatStore.positiveOrNull(message.optLong("quoteServerId", 0L));
        String mentionUsers = LocalChatStore.trimToNull(LocalChatStore.truncate(8000, message.optString("mentionUsers", "")));
        long createdAt = message.optLong("createdAt", System.currentTimeMillis());
        int sendState = message.optInt("sendState", 1);
        String failReason = LocalChatStore.trimToNull(LocalChatStore.truncate(2000, message.optString("failReason", "")));
        boolean recalled = message.optBoolean("recalled", false);
        // An explicit JSON null for readAt stays null; a zero or negative value is also stored as
        // NULL.
        Long readAt = message.isNull("readAt") ? null : LocalChatStore.positiveOrNull(message.optLong("readAt", 0L));
        String extra = LocalChatStore.extraToString(message.opt("extra"));
        JSONArray files = message.optJSONArray("files");
        // file_state: 0 no files, 1 some files lack a local copy, 2 all files stored locally
        int fileState = 0;
        boolean acked = false;
        boolean hasUrls = files != null && files.length() > 0;
        // These starting values are provisional, because every path that stores the message ends
        // with updateMessageFileState recomputing both columns. A message not in send_state 1
        // starts unacked; one in state 1 starts acked, with file state 2 only when every file
        // entry carries a local path.
        if (sendState != 1) {
            fileState = hasUrls ? 1 : 0;
        } else if (!hasUrls) {
            fileState = 0;
            acked = true;
        } else {
            int i = 0;
            while (true) {
                if (i >= files.length()) {
                    fileState = 2;
                    acked = true;
                    break;
                }
                JSONObject file = files.optJSONObject(i);
                if (file == null || LocalChatStore.trimToNull(file.optString("mediaLocal", "")) == null) {
                    fileState = 1;
                    acked = true;
                    break;
                }
                ++i;
            }
        }
        Long localId = LocalChatStore.findLocalId(serverId, clientToken, db);
        // The floor check applies only to messages not yet stored: a new server message created at
        // or before the conversation's floor_at time is dropped, while updates to existing rows
        // still go through. With floor_at 5000, a new message created at 5000 is skipped and one
        // created at 5001 is stored.
        if (localId == null && hasServerId && createdAt > 0L) {
            long floorAt = LocalChatStore.queryKvLong(db, "conv:" + conversationId + ":floor_at");
            if (floorAt > 0L && createdAt <= floorAt) {
                return;
            }
        }
        if (localId == null) {
            db.execSQL("INSERT INTO local_message (server_id, client_token, conversation_id, sender_id, content_type, content, quote_server_id, mention_users, created_at, send_state, fail_reason, recalled, read_at, file_state, acked, extra) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{LocalChatStore.positiveOrNull(serverId), clientToken, conversationId, senderId, contentType, content, quoteServerId, mentionUsers, createdAt, sendState, failReason, recalled ? 1 : 0, readAt, fileState, acked ? 1 : 0, extra});
            // The new row is looked up again by the same keys to obtain its local_id for the file
            // rows.
            localId = LocalChatStore.findLocalId(serverId, clientToken, db);
        } else {
            // On update, server_id, extra and read_at keep their stored values when the input has
            // none, so a read mark is never cleared by a later refresh; every other column is
            // overwritten.
            db.execSQL("UPDATE local_message SET server_id = COALESCE(?, server_id), client_token = ?, conversation_id = ?, sender_id = ?, content_type = ?, content = ?, quote_server_id = ?, mention_users = ?, created_at = ?, send_state = ?, fail_reason = ?, recalled = ?, read_at = COALESCE(read_at, ?), file_state = ?, acked = ?, extra = COALESCE(?, extra) WHERE local_id = ?", new Object[]{LocalChatStore.positiveOrNull(serverId), clientToken, conversationId, senderId, contentType, content, quoteServerId, mentionUsers, createdAt, sendState, failReason, recalled ? 1 : 0, readAt, fileState, acked ? 1 : 0, extra, localId});
        }
        if (localId == null) {
            return;
        }
        // Remember existing local copies per role so a refresh does not lose downloaded files.
        HashMap<String, String[]> oldFiles = new HashMap<String, String[]>();
        // The map is keyed by role only, so when several stored files share a role the last row
        // read wins.
        Cursor old = db.rawQuery("SELECT role, media_object, media_local FROM local_message_file WHERE local_id = ?", new Object[]{localId});
        try {
            while (old.moveToNext()) {
                if (old.isNull(2) || old.getString(2).isEmpty()) continue;
                oldFiles.put(old.getString(0), new String[]{old.isNull(1) ? "" : old.getString(1), old.getString(2)});
            }
        }
        catch (Throwable throwable) {
            if (old != null) {
                try {
                    old.close();
                }
                catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
            }
            throw throwable;
        }
        old.close();
        // All file rows are replaced on every upsert; a message without a "files" array ends up
        // with none.
        db.execSQL("DELETE FROM local_message_file WHERE local_id = ?", new Object[]{localId});
        if (files == null) {
            LocalChatStore.updateMessageFileState(db, localId);
            return;
        }
        for (int i = 0; i < files.length(); ++i) {
            JSONObject file = files.optJSONObject(i);
            if (file == null) continue;
            String role = file.optString("role", "");
            // Roles outside lower-case letters, digits, underscore and hyphen, or longer than 32
            // characters, are silently skipped.
            if (!role.matches("[a-z0-9_-]{1,32}")) continue;
            String mediaObject = LocalChatStore.normalizeMediaObject(file.optString("mediaObject", ""));
            String mediaLocal = LocalChatStore.trimToNull(file.optString("mediaLocal", ""));
            String[] oldFile = oldFiles.get(role);
            // A file entry without a usable media object inherits the stored one for its role.
            if (mediaObject == null && oldFile != null) {
                mediaObject = oldFile[0];
            }
            // A stored local path is carried over only when the media object is unchanged or
            // unknown. If the stored row had object a/b.jpg with local files/7/b.jpg, an entry for
            // a/b.jpg without a path keeps files/7/b.jpg, while an entry for a/c.jpg gets no local
            // path and counts as missing.
            if (mediaLocal == null && oldFile != null && (mediaObject == null || mediaObject.equals(oldFile[0]))) {
                mediaLocal = oldFile[1];
            }
            // sortOrder defaults to the entry's position in the array; non-positive sizes and
            // dimensions are stored as NULL.
            db.execSQL("INSERT INTO local_message_file (local_id, role, sort_order, media_object, media_local, media_size, media_duration, media_width, media_height, extra) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{localId, role, file.optInt("sortOrder", i), mediaObject, mediaLocal, LocalChatStore.positiveOrNull(file.optLong("mediaSize", 0L)), LocalChatStore.positiveOrNull(file.optLong("mediaDuration", 0L)), LocalChatStore.positiveOrNull(file.optLong("mediaWidth", 0L)), LocalChatStore.positiveOrNull(file.optLong("mediaHeight", 0L)), LocalChatStore.extraToString(file.opt("extra"))});
        }
        LocalChatStore.updateMessageFileState(db, localId);
    }

    /**
     * Writes a conversation and its messages in one transaction, then refreshes the conversation's
     * max server id and the global contiguous ack from what is now stored. The conversation row is
     * written first, and a missing or non-positive conversationId skips only the max-server-id
     * step.
     */
    public static void saveConversationMessages(Context context, long userId, JSONObject conversation, JSONArray messages) {
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        db.beginTransaction();
        try {
            LocalChatStore.upsertConversation(db, conversation);
            for (int i = 0; i < messages.length(); ++i) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null) continue;
                LocalChatStore.upsertMessage(db, message);
            }
            long conversationId = conversation.optLong("conversationId", 0L);
            if (conversationId > 0L) {
                LocalChatStore.storeConversationMaxServerId(db, conversationId);
            }
            LocalChatStore.recomputeContiguousAck(db);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Turns one pushed message payload, new or recalled, into a stored message and marks its id as
     * this conversation's pending sync ack. Ids are read from camelCase or snake_case keys; a
     * payload without a positive conversation id or message id, or a non-positive user id, is
     * ignored, and a missing sender falls back to the current user.
     */
    public static void importMessageFromPayload(Context context, long userId, JSONObject payload, boolean isRecall) throws JSONException {
        long conversationId = LocalChatStore.optFirstPositiveLong(payload, "conversationId", "conversation_id");
        long messageId = LocalChatStore.optFirstPositiveLong(payload, "messageId", "message_id", "id");
        long senderIdCandidate = LocalChatStore.optFirstPositiveLong(payload, "senderId", "sender_id");
        if (conversationId <= 0L || messageId <= 0L || userId <= 0L) {
            return;
        }
        long senderId = senderIdCandidate > 0L ? senderIdCandidate : userId;
        JSONObject conversation = new JSONObject();
        conversation.put("userId", userId);
        conversation.put("conversationId", conversationId);
        String nickname = payload.optString("nickname", "").trim();
        if (!nickname.isEmpty()) {
            conversation.put("title", nickname);
        }
        String avatar = payload.optString("avatar", "").trim();
        if (!avatar.isEmpty()) {
            conversation.put("avatarObject", avatar);
        }
        JSONObject message = new JSONObject();
        message.put("serverId", messageId);
        message.put("conversationId", conversationId);
        message.put("senderId", senderId);
        // A recall defaults to content type 9 and a fixed notice text when the payload gives
        // neither.
        message.put("contentType", payload.optInt("contentType", isRecall ? 9 : 1));
        message.put("content", payload.optString("content", isRecall ? "\u64a4\u56de\u4e86\u4e00\u6761\u6d88\u606f" : ""));
        // createTime may be milliseconds, seconds or a date-time string
        long createdAt;
        // Values above 10^12 are treated as milliseconds, values between 10^9 and 10^12 as
        // seconds, so 2000000000 becomes 2000000000000. Anything smaller, including a text value
        // that optLong cannot read, is parsed as an ISO date-time with offset, then as a local
        // date-time in the device zone with a space accepted in place of 'T', and falls back to
        // the current time.
        if (payload.has("createTime") && !payload.isNull("createTime")) {
            createdAt = payload.optLong("createTime", 0L);
            if (createdAt <= 1000000000000L) {
                if (createdAt > 1000000000L) {
                    createdAt *= 1000L;
                } else {
                    String raw = payload.optString("createTime", "");
                    if (!raw.isEmpty()) {
                        try {
                            createdAt = OffsetDateTime.parse(raw).toInstant().toEpochMilli();
                        }
                        catch (Exception e) {
                            try {
                                createdAt = LocalDateTime.parse(raw.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                            }
                            catch (Exception e2) {
                                createdAt = System.currentTimeMillis();
                            }
                        }
                    } else {
                        createdAt = System.currentTimeMillis();
                    }
                }
            }
        } else {
            createdAt = System.currentTimeMillis();
        }
        message.put("createdAt", createdAt);
        message.put("recalled", isRecall);
        message.put("readAt", JSONObject.NULL);
        JSONArray files = new JSONArray();
        // A recall carries no media, so its stored message ends up with no file rows.
        if (!isRecall) {
            String mediaUrl = payload.optString("mediaUrl", "");
            if (mediaUrl.isEmpty()) {
                mediaUrl = payload.optString("media_url", "");
            }
            // Special media markers are not stored as files, except location shares, which are
            // kept as the main media entry.
            if (!mediaUrl.isEmpty() && (!LocalChatStore.isSpecialMediaObject(mediaUrl) || mediaUrl.startsWith("location_share:"))) {
                JSONObject mainFile = new JSONObject();
                mainFile.put("role", "media");
                mainFile.put("sortOrder", 0);
                mainFile.put("mediaObject", mediaUrl);
                mainFile.put("mediaSize", payload.optLong("mediaSize", payload.optLong("media_size", 0L)));
                mainFile.put("mediaDuration", payload.optInt("mediaDuration", payload.optInt("media_duration", 0)));
                files.put(mainFile);
            }
            String thumbnail = payload.optString("mediaThumbnail", "");
            if (thumbnail.isEmpty()) {
                thumbnail = payload.optString("media_thumbnail", "");
            }
            if (!thumbnail.isEmpty() && !LocalChatStore.isSpecialMediaObject(thumbnail)) {
                JSONObject thumb = new JSONObject();
                thumb.put("role", "thumb");
                thumb.put("sortOrder", 1);
                thumb.put("mediaObject", thumbnail);
                files.put(thumb);
            }
        }
        message.put("files", files);
        JSONArray messages = new JSONArray();
        messages.put(message);
        // The message and its pending sync ack are written in one transaction, so markSyncAcked
        // cannot settle the ack between the check below and the write.
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        db.beginTransaction();
        try {
            // saveConversationMessages opens the same cached handle and begins a nested
            // transaction, which commits only together with this outer one.
            LocalChatStore.saveConversationMessages(context, userId, conversation, messages);
            // The received message becomes the conversation's pending sync ack; it only rises, and
            // only above the reported ack.
            String pendingKey = "conv:" + conversationId + ":pending_sync_ack";
            // With pending 0 and reported 40, message 41 becomes pending but 39 does not.
            if (messageId > Math.max(LocalChatStore.queryKvLong(db, pendingKey), LocalChatStore.queryKvLong(db, "conv:" + conversationId + ":reported_sync_ack"))) {
                db.execSQL("INSERT INTO local_kv (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value", new Object[]{pendingKey, Long.toString(messageId)});
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Records where a downloaded attachment was saved, creating its file row if needed, then
     * refreshes the message's file state, the conversation's max server id and the contiguous ack
     * in one transaction. Empty or null paths and non-positive ids are ignored; a bad role or a
     * path containing ".." throws.
     */
    public static void setMediaLocalPath(Context context, long userId, long serverId, String role, String mediaLocal) {
        if (userId <= 0L || serverId <= 0L || mediaLocal == null || mediaLocal.isEmpty()) {
            return;
        }
        if (!role.matches("[a-z0-9_-]{1,32}") || mediaLocal.contains("..")) {
            throw new IllegalArgumentException("\u9644\u4ef6\u8def\u5f84\u65e0\u6548");
        }
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        db.beginTransaction();
        try {
            long localId = LocalChatStore.queryLong(db, "SELECT local_id FROM local_message WHERE server_id = ? LIMIT 1", serverId);
            // An unknown server id returns before setTransactionSuccessful, so the transaction
            // ends without committing.
            if (localId <= 0L) {
                return;
            }
            long conversationId = LocalChatStore.queryLong(db, "SELECT conversation_id FROM local_message WHERE local_id = ?", localId);
            Cursor cursor = db.rawQuery("SELECT file_id FROM local_message_file WHERE local_id = ? AND role = ? LIMIT 1", new Object[]{localId, role});
            long fileId = 0L;
            try {
                if (cursor.moveToFirst()) {
                    fileId = cursor.getLong(0);
                }
            }
            catch (Throwable throwable) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    }
                    catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            cursor.close();
            if (fileId > 0L) {
                db.execSQL("UPDATE local_message_file SET media_local = ? WHERE local_id = ? AND role = ?", new Object[]{mediaLocal, localId, role});
            } else {
                // A newly created row has no media object, so updateMessageFileState does not
                // count it as a downloadable file.
                db.execSQL("INSERT INTO local_message_file (local_id, role, sort_order, media_local) VALUES (?, ?, ?, ?)", new Object[]{localId, role, "thumb".equals(role) ? 1 : 0, mediaLocal});
            }
            LocalChatStore.updateMessageFileState(db, localId);
            if (conversationId > 0L) {
                LocalChatStore.storeConversationMaxServerId(db, conversationId);
            }
            LocalChatStore.recomputeContiguousAck(db);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Lists up to 40 downloadable attachments of a conversation that have no local copy yet, using
     * the same exclusions as updateMessageFileState but only for messages that have a server id.
     */
    public static JSONArray listPendingMediaFiles(Context context, long userId, long conversationId) throws JSONException {
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        JSONArray result = new JSONArray();
        Cursor cursor = db.rawQuery("SELECT m.server_id, f.role, f.media_object FROM local_message m JOIN local_message_file f ON f.local_id = m.local_id WHERE m.conversation_id = ? AND m.recalled = 0 AND m.server_id IS NOT NULL AND f.media_object IS NOT NULL AND f.media_object NOT LIKE 'recall:%' AND f.media_object NOT LIKE 'error:%' AND f.media_object NOT LIKE 'voice_call:%' AND f.media_object NOT LIKE 'location_share:%' AND f.media_object NOT LIKE 'geo:%' AND (f.media_local IS NULL OR f.media_local = '') LIMIT 40", new Object[]{conversationId});
        try {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("serverId", cursor.getLong(0));
                item.put("role", cursor.getString(1));
                item.put("mediaObject", cursor.getString(2));
                result.put(item);
            }
        }
        catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
            }
            throw throwable;
        }
        cursor.close();
        return result;
    }

    /**
     * Reads every stored pending sync ack back as conversation and message id pairs. A key
     * "conv:12:pending_sync_ack" with value "345" yields conversationId 12 and messageId 345; rows
     * whose id part or value is not a positive number are skipped.
     */
    public static JSONArray listPendingSyncAcks(Context context, long userId) throws JSONException {
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        JSONArray result = new JSONArray();
        Cursor cursor = db.rawQuery("SELECT key, value FROM local_kv WHERE key LIKE 'conv:%:pending_sync_ack'", null);
        try {
            while (cursor.moveToNext()) {
                long conversationId;
                long messageId;
                String key = cursor.getString(0);
                String value = cursor.getString(1);
                if (key == null || value == null) continue;
                String[] parts = key.split(":");
                if (parts.length < 3) continue;
                try {
                    conversationId = Long.parseLong(parts[1]);
                    messageId = Long.parseLong(value);
                    if (conversationId <= 0L || messageId <= 0L) continue;
                }
                catch (NumberFormatException ignored) {
                    continue;
                }
                JSONObject item = new JSONObject();
                item.put("conversationId", conversationId);
                item.put("messageId", messageId);
                result.put(item);
            }
        }
        catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
            }
            throw throwable;
        }
        cursor.close();
        return result;
    }

    /**
     * Removes one message, leaves a tombstone so later upserts of the same server id in this
     * conversation are ignored, and then deletes its downloaded files. Local paths are collected
     * before the delete because the cascade removes the file rows with the message. File deletion
     * runs only after the transaction has ended.
     */
    public static void deleteMessage(Context context, long userId, long conversationId, long serverId) throws NoSuchAlgorithmException {
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        ArrayList<String> mediaLocals = new ArrayList<String>();
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("SELECT f.media_local FROM local_message_file f JOIN local_message m ON m.local_id = f.local_id WHERE m.conversation_id = ? AND m.server_id = ?", new Object[]{conversationId, serverId});
            try {
                while (cursor.moveToNext()) {
                    if (cursor.isNull(0)) continue;
                    mediaLocals.add(cursor.getString(0));
                }
            }
            catch (Throwable throwable) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    }
                    catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            cursor.close();
            db.execSQL("INSERT OR IGNORE INTO local_deleted_message (server_id, conversation_id) VALUES (?, ?)", new Object[]{serverId, conversationId});
            db.execSQL("DELETE FROM local_message WHERE conversation_id = ? AND server_id = ?", new Object[]{conversationId, serverId});
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        // Only files inside this conversation's folder are removed.
        for (String media : mediaLocals) {
            // A path must start with "files/<conversationId>/" and contain no ".." or backslash,
            // so a path stored under another conversation or pointing outside the user's folder is
            // left untouched.
            if (!media.startsWith("files/" + conversationId + "/") || media.contains("..") || media.contains("\\")) continue;
            new File(CacheStore.userCacheDir(context, userId), media).delete();
            ChatFiles.evictCachedFiles(context, media, userId);
        }
    }

    /**
     * Empties a conversation and returns the highest server id it held, or 0 when none was stored.
     * Every stored server id is tombstoned first so later upserts skip them, and the conversation
     * row is kept, or created, with cleared set to 1. The pending ack is dropped and the reported
     * ack is set to that highest id; the conversation's files folder and ChatFiles' cache are then
     * deleted.
     */
    public static JSONObject clearConversation(Context context, long userId, long conversationId) throws JSONException {
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        db.beginTransaction();
        JSONObject result;
        try {
            // Read before the DELETE below, which would otherwise leave nothing to measure.
            long clearMessageId = LocalChatStore.queryLong(db, "SELECT COALESCE(MAX(server_id), 0) FROM local_message WHERE conversation_id = ? AND server_id IS NOT NULL", conversationId);
            db.execSQL("INSERT OR IGNORE INTO local_deleted_message (server_id, conversation_id) SELECT server_id, conversation_id FROM local_message WHERE conversation_id = ? AND server_id IS NOT NULL", new Object[]{conversationId});
            // A conversation not yet stored is created with type 1 so the cleared mark has a row
            // to live on; upsertConversation sets cleared back to 0 later.
            db.execSQL("INSERT INTO local_conversation (conversation_id, conversation_type, cleared) VALUES (?, 1, 1) ON CONFLICT(conversation_id) DO UPDATE SET cleared = 1", new Object[]{conversationId});
            db.execSQL("DELETE FROM local_message WHERE conversation_id = ?", new Object[]{conversationId});
            db.execSQL("DELETE FROM local_kv WHERE key = ?", new Object[]{"conv:" + conversationId + ":pending_sync_ack"});
            if (clearMessageId > 0L) {
                db.execSQL("INSERT INTO local_kv (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value", new Object[]{"conv:" + conversationId + ":reported_sync_ack", Long.toString(clearMessageId)});
            }
            db.setTransactionSuccessful();
            LocalChatStore.deleteRecursively(new File(CacheStore.userCacheDir(context, userId), "files/" + conversationId));
            ChatFiles.clearCache(context);
            result = new JSONObject();
            result.put("clearMessageId", clearMessageId);
        }
        finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Records that the server acknowledged a conversation up to messageId. The reported ack only
     * grows, and a pending ack at or below messageId is removed as settled: with pending 50, an
     * ack of 50 clears it, while an ack of 49 leaves it for listPendingSyncAcks to report again.
     */
    public static void markSyncAcked(Context context, long userId, long conversationId, long messageId) {
        if (userId <= 0L || conversationId <= 0L || messageId <= 0L) {
            return;
        }
        SQLiteDatabase db = LocalChatStore.openDatabase(context, userId);
        db.beginTransaction();
        try {
            long reported = LocalChatStore.queryKvLong(db, "conv:" + conversationId + ":reported_sync_ack");
            if (messageId > reported) {
                db.execSQL("INSERT INTO local_kv (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value", new Object[]{"conv:" + conversationId + ":reported_sync_ack", Long.toString(messageId)});
            }
            long pending = LocalChatStore.queryKvLong(db, "conv:" + conversationId + ":pending_sync_ack");
            if (pending > 0L && pending <= messageId) {
                db.execSQL("DELETE FROM local_kv WHERE key = ?", new Object[]{"conv:" + conversationId + ":pending_sync_ack"});
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Raises the global contiguous ack to the highest acked server id that sits below the lowest
     * unacked one. With acked ids 5 and 6, unacked 7 and acked 9, the result is 6; with no unacked
     * rows it is the highest acked id. The stored value never drops, and a result of 0 writes
     * nothing.
     */
    public static void recomputeContiguousAck(SQLiteDatabase db) {
        long minUnacked = LocalChatStore.queryLong(db, "SELECT COALESCE(MIN(server_id), 0) FROM local_message WHERE server_id IS NOT NULL AND acked = 0");
        long watermark = minUnacked > 0L ? LocalChatStore.queryLong(db, "SELECT COALESCE(MAX(server_id), 0) FROM local_message WHERE server_id IS NOT NULL AND acked = 1 AND server_id < ?", minUnacked) : LocalChatStore.queryLong(db, "SELECT COALESCE(MAX(server_id), 0) FROM local_message WHERE server_id IS NOT NULL AND acked = 1");
        if (watermark <= 0L) {
            return;
        }
        db.execSQL("UPDATE sync_state SET contiguous_acked_server_id = ? WHERE id = 1 AND contiguous_acked_server_id < ?", new Object[]{watermark, watermark});
    }

    /**
     * Fills the "files" array of each message in messages from local_message_file with one IN
     * query over ids. The placeholder string has one "?" per id, so ids 4 and 9 produce "?,?".
     * Messages without file rows keep the empty array set by messageFromCursor.
     */
    public static void attachMessageFiles(SQLiteDatabase db, JSONArray messages, ArrayList<Long> ids) throws JSONException {
        StringBuilder placeholders = new StringBuilder();
        Object[] args = new Object[ids.size()];
        for (int i = 0; i < ids.size(); ++i) {
            if (i > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
            args[i] = ids.get(i);
        }
        HashMap<Long, JSONArray> filesByMessage = new HashMap<Long, JSONArray>();
        // Rows come grouped by local_id and ordered by sort_order then file_id, and that order is
        // kept in each message's array.
        Cursor cursor = db.rawQuery("SELECT local_id, role, sort_order, media_object, media_local, media_size, media_duration, media_width, media_height, extra FROM local_message_file WHERE local_id IN (" + placeholders + ") ORDER BY local_id, sort_order, file_id", args);
        try {
            while (cursor.moveToNext()) {
                long localId = cursor.getLong(0);
                JSONObject file = new JSONObject();
                file.put("role", cursor.getString(1));
                file.put("sortOrder", cursor.getInt(2));
                file.put("mediaObject", cursor.isNull(3) ? JSONObject.NULL : cursor.getString(3));
                file.put("mediaLocal", cursor.isNull(4) ? JSONObject.NULL : cursor.getString(4));
                file.put("mediaSize", cursor.isNull(5) ? JSONObject.NULL : Long.valueOf(cursor.getLong(5)));
                file.put("mediaDuration", cursor.isNull(6) ? JSONObject.NULL : Long.valueOf(cursor.getLong(6)));
                file.put("mediaWidth", cursor.isNull(7) ? JSONObject.NULL : Long.valueOf(cursor.getLong(7)));
                file.put("mediaHeight", cursor.isNull(8) ? JSONObject.NULL : Long.valueOf(cursor.getLong(8)));
                file.put("extra", cursor.isNull(9) ? JSONObject.NULL : cursor.getString(9));
                filesByMessage.computeIfAbsent(localId, ignored -> new JSONArray()).put(file);
            }
        }
        catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
            }
            throw throwable;
        }
        cursor.close();
        for (int i = 0; i < messages.length(); ++i) {
            JSONObject messageItem = messages.getJSONObject(i);
            // Each message must carry a localId, which messageFromCursor always sets.
            JSONArray files = filesByMessage.get(messageItem.getLong("localId"));
            if (files == null) continue;
            messageItem.put("files", files);
        }
    }

    /**
     * Maps the first 17 columns of the message select lists to JSON, turning SQL NULL into JSON
     * null for optional values and into "" for content. The callers' SELECT statements must list
     * the columns in exactly this order.
     */
    public static JSONObject messageFromCursor(Cursor cursor) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("localId", cursor.getLong(0));
        item.put("serverId", cursor.isNull(1) ? JSONObject.NULL : Long.valueOf(cursor.getLong(1)));
        item.put("clientToken", cursor.isNull(2) ? JSONObject.NULL : cursor.getString(2));
        item.put("conversationId", cursor.getLong(3));
        item.put("senderId", cursor.getLong(4));
        item.put("contentType", cursor.getInt(5));
        item.put("content", cursor.isNull(6) ? "" : cursor.getString(6));
        item.put("quoteServerId", cursor.isNull(7) ? JSONObject.NULL : Long.valueOf(cursor.getLong(7)));
        item.put("mentionUsers", cursor.isNull(8) ? JSONObject.NULL : cursor.getString(8));
        item.put("createdAt", cursor.getLong(9));
        item.put("sendState", cursor.getInt(10));
        item.put("failReason", cursor.isNull(11) ? JSONObject.NULL : cursor.getString(11));
        item.put("recalled", cursor.getInt(12) == 1);
        item.put("readAt", cursor.isNull(13) ? JSONObject.NULL : Long.valueOf(cursor.getLong(13)));
        item.put("fileState", cursor.getInt(14));
        item.put("acked", cursor.getInt(15) == 1);
        item.put("extra", cursor.isNull(16) ? JSONObject.NULL : cursor.getString(16));
        item.put("files", new JSONArray());
        return item;
    }

    /**
     * Writes the conversation attached to a message batch without overwriting what is already
     * known: stored type, peer, title and avatar win over incoming ones, while incoming extra
     * replaces the stored one when present. A stored type of 0 or less is replaced. Each call sets
     * cleared back to 0, so a cleared conversation that receives messages counts as active again.
     */
    public static void upsertConversation(SQLiteDatabase db, JSONObject conversation) {
        long conversationId = conversation.optLong("conversationId", 0L);
        if (conversationId <= 0L) {
            return;
        }
        int type = conversation.optInt("conversationType", 1);
        Long peerUserId = LocalChatStore.positiveOrNull(conversation.optLong("peerUserId", 0L));
        String title = LocalChatStore.trimToNull(conversation.optString("title", ""));
        String avatarObject = LocalChatStore.trimToNull(conversation.optString("avatarObject", ""));
        String extra = LocalChatStore.extraToString(conversation.opt("extra"));
        db.execSQL("INSERT INTO local_conversation (conversation_id, conversation_type, peer_user_id, title, avatar_object, extra, cleared) VALUES (?, ?, ?, ?, ?, ?, 0) ON CONFLICT(conversation_id) DO UPDATE SET conversation_type = CASE WHEN local_conversation.conversation_type > 0 THEN local_conversation.conversation_type ELSE excluded.conversation_type END, peer_user_id = COALESCE(local_conversation.peer_user_id, excluded.peer_user_id), title = COALESCE(local_conversation.title, excluded.title), avatar_object = COALESCE(local_conversation.avatar_object, excluded.avatar_object), extra = COALESCE(excluded.extra, local_conversation.extra), cleared = 0", new Object[]{conversationId, type, peerUserId, title, avatarObject, extra});
    }

    /**
     * Recomputes file_state and acked from the stored file rows and the message's send state.
     * Markers such as recall, error, voice_call, location_share and geo objects are not counted as
     * downloadable. Any downloadable file without a local path gives 1; otherwise 2 when
     * send_state is 1 and 0 when it is not; no downloadable file at all gives 0. acked simply
     * mirrors send_state 1, so a failed or pending send stays out of the contiguous ack.
     */
    public static void updateMessageFileState(SQLiteDatabase db, long localId) {
        long missing = LocalChatStore.queryLong(db, "SELECT COUNT(*) FROM local_message_file WHERE local_id = ? AND media_object IS NOT NULL AND media_object NOT LIKE 'recall:%' AND media_object NOT LIKE 'error:%' AND media_object NOT LIKE 'voice_call:%' AND media_object NOT LIKE 'location_share:%' AND media_object NOT LIKE 'geo:%' AND (media_local IS NULL OR media_local = '')", localId);
        long total = LocalChatStore.queryLong(db, "SELECT COUNT(*) FROM local_message_file WHERE local_id = ? AND media_object IS NOT NULL AND media_object NOT LIKE 'recall:%' AND media_object NOT LIKE 'error:%' AND media_object NOT LIKE 'voice_call:%' AND media_object NOT LIKE 'location_share:%' AND media_object NOT LIKE 'geo:%'", localId);
        int sendState = (int)LocalChatStore.queryLong(db, "SELECT send_state FROM local_message WHERE local_id = ?", localId);
        int fileState = missing > 0L ? 1 : (sendState == 1 ? 2 : 0);
        if (total == 0L) {
            fileState = 0;
        }
        boolean acked = sendState == 1;
        db.execSQL("UPDATE local_message SET file_state = ?, acked = ? WHERE local_id = ?", new Object[]{fileState, acked ? 1 : 0, localId});
    }

    /**
     * Stores the conversation's highest server id, or 0 when it has none, under a key built by
     * ConvKeys.key.
     */
    public static void storeConversationMaxServerId(SQLiteDatabase db, long conversationId) {
        long max = LocalChatStore.queryLong(db, "SELECT COALESCE(MAX(server_id), 0) FROM local_message WHERE conversation_id = ? AND server_id IS NOT NULL", conversationId);
        db.execSQL("INSERT INTO local_kv (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value", new Object[]{ConvKeys.key(conversationId, "conv:", ":max_server_id"), Long.toString(max)});
    }

    /**
     * Looks a message up by server id when one is given, then by client token. The server-id hit
     * is returned first because a message can be matched by both keys after it was acknowledged;
     * returns null when neither matches.
     */
    public static Long findLocalId(long serverId, String clientToken, SQLiteDatabase db) {
        Cursor cursor;
        Long localId = null;
        if (serverId > 0L) {
            cursor = db.rawQuery("SELECT local_id FROM local_message WHERE server_id = ? LIMIT 1", new Object[]{serverId});
            try {
                if (cursor.moveToFirst()) {
                    localId = cursor.getLong(0);
                }
            }
            catch (Throwable throwable) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    }
                    catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            cursor.close();
            if (localId != null) {
                return localId;
            }
        }
        cursor = db.rawQuery("SELECT local_id FROM local_message WHERE client_token = ? LIMIT 1", new Object[]{clientToken});
        try {
            if (cursor.moveToFirst()) {
                localId = cursor.getLong(0);
            }
        }
        catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
            }
            throw throwable;
        }
        cursor.close();
        return localId;
    }

    /**
     * Deletes children before their directory because File.delete fails on a non-empty directory;
     * listFiles returns null for plain files, which ends the recursion. Failed deletions are
     * ignored.
     */
    public static void deleteRecursively(File target) {
        if (target == null || !target.exists()) {
            return;
        }
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                LocalChatStore.deleteRecursively(child);
            }
        }
        target.delete();
    }

    /**
     * Reduces a media reference to the form stored in media_object. Blank input gives null, and
     * recall, error, voice_call and location_share markers are kept whole. For other values the
     * query string is dropped and an http or https URL is cut to the path after its host, so a URL
     * with path a/b.jpg and a query becomes a/b.jpg; a URL with no path, or only "/", gives null.
     */
    public static String normalizeMediaObject(String mediaObject) {
        String stored = LocalChatStore.trimToNull(mediaObject);
        if (stored == null) {
            return null;
        }
        if (stored.startsWith("recall:") || stored.startsWith("error:") || stored.startsWith("voice_call:") || stored.startsWith("location_share:")) {
            return stored;
        }
        // Drop the query string and keep only the object path of full URLs.
        int query = stored.indexOf('?');
        if (query >= 0) {
            stored = stored.substring(0, query);
        }
        if (stored.startsWith("https://") || stored.startsWith("http://")) {
            int pathIndex;
            if ((pathIndex = stored.indexOf('/', stored.indexOf("://") + 3)) < 0 || pathIndex == stored.length() - 1) {
                return null;
            }
            return stored.substring(pathIndex + 1);
        }
        return stored;
    }

    /**
     * Trims the value and maps null, empty and all-whitespace input to null.
     */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Stores JSON null as NULL and anything else as its trimmed text, capped at 8000 characters; a
     * JSONObject or JSONArray is stored as its serialized form.
     */
    public static String extraToString(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        String text = LocalChatStore.trimToNull(value instanceof String ? (String)value : value.toString());
        if (text == null) {
            return null;
        }
        return LocalChatStore.truncate(8000, text);
    }

    /**
     * Cuts the value to at most maxLength characters and turns null into "", which callers then
     * pass through trimToNull when they want NULL instead.
     */
    public static String truncate(int maxLength, String value) {
        if (value != null && value.length() > maxLength) {
            return value.substring(0, maxLength);
        }
        return value == null ? "" : value;
    }

    /**
     * Reads a loosely typed flag as 0 or 1: booleans as they are, numbers by their int value, and
     * text only when it is "1" or any casing of "true". A missing key or JSON null is 0; "TRUE"
     * gives 1, "yes" gives 0, 2 gives 1 and 0.5 gives 0 because its int value is 0.
     */
    public static int flagValue(String key, JSONObject row) {
        boolean enabled;
        if (!row.has(key) || row.isNull(key)) {
            return 0;
        }
        Object value = row.opt(key);
        if (value instanceof Boolean) {
            enabled = (Boolean)value;
        } else if (value instanceof Number) {
            enabled = ((Number)value).intValue() != 0;
        } else {
            String text = String.valueOf(value);
            enabled = "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        return enabled ? 1 : 0;
    }

    /**
     * Runs a single-value query with long arguments and returns the first column of the first row.
     * No row or a NULL value gives 0, so callers cannot tell an absent row from a stored 0.
     */
    public static long queryLong(SQLiteDatabase db, String sql, long ... args) {
        Object[] objectArgs = new Object[args.length];
        for (int i = 0; i < args.length; ++i) {
            objectArgs[i] = args[i];
        }
        // Without arguments null is passed rather than an empty array.
        Cursor cursor = db.rawQuery(sql, objectArgs.length == 0 ? null : objectArgs);
        long value = 0L;
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = cursor.getLong(0);
            }
        }
        catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
            }
            throw throwable;
        }
        cursor.close();
        return value;
    }

    /**
     * Returns the value of the first present, non-null key that reads as a positive number. A key
     * whose text parses as a number that is not positive stops the search with that number:
     * {"conversationId": 0, "conversation_id": 5} returns 0, while a non-numeric text such as
     * "abc" moves on to the next key. No usable key gives 0.
     */
    public static long optFirstPositiveLong(JSONObject source, String ... keys) {
        for (String key : keys) {
            if (!source.has(key) || source.isNull(key)) continue;
            long value = source.optLong(key, 0L);
            if (value > 0L) {
                return value;
            }
            try {
                return Long.parseLong(source.optString(key, "0"));
            }
            catch (NumberFormatException ignored) {
                // not a number, try the next key
            }
        }
        return 0L;
    }

    /**
     * Recognises the marker prefixes that stand for non-file content; unlike the SQL filters it
     * does not include "geo:".
     */
    public static boolean isSpecialMediaObject(String mediaObject) {
        return mediaObject.startsWith("recall:") || mediaObject.startsWith("error:") || mediaObject.startsWith("voice_call:") || mediaObject.startsWith("location_share:");
    }

    /**
     * Maps zero and negative ids, sizes and times to null so they are stored as SQL NULL.
     */
    public static Long positiveOrNull(long value) {
        return value > 0L ? Long.valueOf(value) : null;
    }

    /**
     * Reads a local_kv value as a long; a missing key, NULL or non-numeric text all give 0.
     */
    public static long queryKvLong(SQLiteDatabase db, String key) {
        Cursor cursor = db.rawQuery("SELECT value FROM local_kv WHERE key = ? LIMIT 1", new Object[]{key});
        long value = 0L;
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                try {
                    value = Long.parseLong(cursor.getString(0));
                }
                catch (NumberFormatException ignored) {
                    // a non-numeric value counts as 0
                }
            }
        }
        catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
            }
            throw throwable;
        }
        cursor.close();
        return value;
    }
}
