/*
 * Keeps per-account encrypted copies of chat and feed attachments. It downloads https media into
 * CacheStore.userCacheDir, makes encrypted PNG thumbnails for images, and decrypts files into a
 * short-lived plaintext cache for playback. Relative paths must begin with "files/" or "feed/" and
 * are checked for ".." and backslashes before they are resolved inside the account directory.
 * Every write goes to a temp file in the target directory and is then renamed into place. LOCK
 * guards the final renames, lockFor stripes per-path work across 32 monitors, and GENERATION lets
 * an in-flight feed download notice that the cache was invalidated.
 */
package app.bridge;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import keys.ConvKeys;

public abstract class ChatFiles {
	/**
	 * Longest-edge cap in pixels for chat thumbnails; paths under "feed/a/" use the smaller
	 * FEED_THUMB_MAX_SIZE instead.
	 */
	private static final int THUMB_MAX_SIZE = 720;
	private static final int FEED_THUMB_MAX_SIZE = 192;
	private static final int COPY_BUFFER_BYTES = 1024 * 64;
	/**
	 * Role ends up inside a file name, so it is limited to lowercase letters, digits, "_" and "-".
	 */
	private static final String ROLE_REGEX = "[a-z0-9_-]{1,32}";
	private static final String EXT_REGEX = "[a-z0-9]{1,8}";
	private static final String HASH_PREFIX = "file-";
	/**
	 * Download caps: 80 MiB for chat attachments and feed paths containing "/play-", 20 MiB for
	 * other feed files.
	 */
	private static final int PLAYER_ATTACHMENT_BYTES = 80 * 1024 * 1024;
	private static final int ATTACHMENT_BYTES = 20 * 1024 * 1024;
	public static final okhttp3.OkHttpClient HTTP_CLIENT;
	public static final Object LOCK = new Object();
	/**
	 * Sampled at the start of downloadToFile and compared again under LOCK before a feed file is
	 * renamed; any change aborts that save.
	 */
	public static final AtomicLong GENERATION = new AtomicLong();
	/**
	 * The length must stay a power of two because lockFor picks a slot by masking with length - 1.
	 */
	public static final Object[] LOCKS = new Object[32];
	static {
		for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new Object();
		okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
		TimeUnit unit = TimeUnit.SECONDS;
		builder.connectTimeout(20L, unit);
		builder.readTimeout(60L, unit);
		builder.followRedirects(true);
		HTTP_CLIENT = builder.build();
	}

	/**
	 * Returns true only for text without CR or LF that parses as a URI with a host, no user-info
	 * and an "https" scheme (any case); parse errors give false.
	 */
	public static boolean isSafeHttpsUrl(String url) {
		if (url == null || url.contains("\n") || url.contains("\r")) return false;
		try {
			URI uri = new URI(url);
			if (uri.getHost() != null && uri.getUserInfo() == null) {
				if ("https".equalsIgnoreCase(uri.getScheme())) return true;
				new URI("https://www.app.example/api/system/auth/get-permission-info");
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Returns an existing thumbnail only when the source is in EncryptedFile format, otherwise
	 * null; it never builds one. The thumbnail name embeds the source's mtime and length, e.g.
	 * "files/5/7-media.bin.thumb-1000-2048.bin", so a replaced source no longer matches its old
	 * thumbnail.
	 */
	public static File findThumbnail(Context context, String relPath, long userId) throws IOException {
		AuthSession.requireUserId(userId);
		if (relPath == null || relPath.contains("..") || relPath.contains("\\") ||
			!relPath.startsWith("files/") && !relPath.startsWith("feed/")) {
			throw new SecurityException("附件路径无效");
		}
		File root = CacheStore.userCacheDir(context, userId);
		File file = new File(root, relPath);
		// The canonical comparison resolves symlinks, and the appended separator stops a sibling
		// such as ".../u10" from passing as a child of ".../u1".
		if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) ||
			!file.isFile()) {
			throw new SecurityException("附件不存在或不属于当前账号");
		}
		if (EncryptedFile.isEncryptedFile(file)) {
			File thumb = new File(root, relPath + ".thumb-" +
				file.lastModified() + "-" + file.length() + ".bin");
			if (thumb.isFile()) {
				AuthSession.requireUserId(userId);
				return thumb;
			}
		}
		return null;
	}

	/**
	 * Children go first because a non-empty directory cannot be deleted; individual delete
	 * failures are ignored.
	 */
	public static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) deleteRecursively(child);
		}
		file.delete();
	}

	public static void downloadToFile(long maxBytes, File file, String url) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		long generation = GENERATION.get();
		// Feed downloads are recognised by a "feed" path segment, and only those are subject to
		// the GENERATION check.
		boolean feed = file.getPath().contains(File.separator + "feed" + File.separator);
		if (!isSafeHttpsUrl(url)) throw new IllegalArgumentException("只保存 https 文件");
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IllegalStateException("无法创建文件目录");
		}
		// The temp file sits in the destination directory, so the later renameTo stays on one
		// filesystem.
		File temp = File.createTempFile("feed-", ".part", parent);
		try {
			okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
			requestBuilder.url(url);
			okhttp3.Request request = requestBuilder.build();
			try (okhttp3.Response response = HTTP_CLIENT.newCall(request).execute()) {
				int code = response.code();
				okhttp3.ResponseBody body = response.body();
				if (code < 200 || code >= 300 || body == null) {
					Log.w("ChatStoreFiles", "Media download rejected, HTTP " + response.code());
					throw new IllegalStateException("下载文件失败");
				}
				if (body.contentLength() > maxBytes) throw new IllegalStateException("文件过大");
				// The body is encrypted straight from the network stream into the temp file, and
				// the same maxBytes cap is given to InputStreamLimiter.
				try (InputStream input = new InputStreamLimiter(
					response.body().byteStream(), maxBytes)) {
					CacheStore.encryptToFile(temp, input);
				}
			}
			// Deleting the old file and renaming happen under LOCK, so upgradeFile's rename cannot
			// interleave with them.
			synchronized (LOCK) {
				if (feed && generation != GENERATION.get()) {
					throw new IllegalStateException("缓存已失效");
				}
				if (file.exists() && !file.delete()) {
					throw new IllegalStateException("无法覆盖文件");
				}
				if (!temp.renameTo(file)) {
					throw new IllegalStateException("无法保存文件");
				}
			}
		} catch (Exception e) {
			temp.delete();
			throw e;
		}
	}

	/**
	 * Maps "userId:relPath" to one of 32 monitors. Masking also handles negative hashes: a hash of
	 * -7 gives -7 & 31 = 25. Different paths may share a monitor.
	 */
	public static Object lockFor(long userId, String relPath) {
		int hash = (Long.toString(userId) + ":" + relPath).hashCode();
		return LOCKS[hash & (LOCKS.length - 1)];
	}

	/**
	 * Upgrades the source, reads its bounds, decodes it subsampled, scales and orients it, encodes
	 * it as PNG, encrypts it into a temp file and renames that to the versioned thumbnail name.
	 */
	public static File makeThumbnail(Context context, String relPath, long userId) throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		File file;
		// Java monitors are reentrant, so the nested lockFor inside upgradeFile on the same path
		// does not deadlock here.
		synchronized (lockFor(userId, relPath)) {
			file = upgradeFile(context, userId, relPath, "jpg");
		}
		File thumb = new File(
			CacheStore.userCacheDir(context, userId),
			relPath + ".thumb-" + file.lastModified() + "-" + file.length() + ".bin");
		// Reuses a thumbnail that matches the upgraded file's current mtime and length.
		if (thumb.isFile()) return thumb;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		try (EncryptedFile encrypted = CacheStore.openEncryptedFile(file);
			InputStream input = encrypted.openStream(
					encrypted.plaintextLength, new PeriodicTask(2, userId))) {
			BitmapFactory.decodeStream(input, null, bounds);
		}
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IOException("图片格式不支持缩略图");
		}
		int maxSize = relPath.startsWith("feed/a/") ? FEED_THUMB_MAX_SIZE : THUMB_MAX_SIZE;
		bounds.inSampleSize = 1;
		// Picks the power-of-two subsample that keeps the longest edge within twice maxSize.
		// Example: a 5000x3000 image with cap 720 (limit 1440) tries 5000, then 2500, then 1250,
		// ending at inSampleSize 4.
		while (Math.max(bounds.outWidth, bounds.outHeight) /
				bounds.inSampleSize > maxSize * 2) {
			bounds.inSampleSize *= 2;
		}
		bounds.inJustDecodeBounds = false;
		Bitmap source;
		try (EncryptedFile encrypted = CacheStore.openEncryptedFile(file);
			InputStream input = encrypted.openStream(
					encrypted.plaintextLength, new PeriodicTask(3, userId))) {
			source = BitmapFactory.decodeStream(input, null, bounds);
		}
		if (source == null) throw new IOException("无法读取图片");
		File temp = File.createTempFile("thumb-", ".part", thumb.getParentFile());
		try {
			// The scale is capped at 1 so small images are never enlarged. Continuing the example,
			// a 1250x750 decode gets scale 720/1250 = 0.576 and becomes 720x432.
			float scale = Math.min(1f, (float) maxSize / Math.max(
				source.getWidth(), source.getHeight()));
			Bitmap bitmap = Bitmap.createScaledBitmap(source,
				Math.max(1, Math.round(source.getWidth() * scale)),
				Math.max(1, Math.round(source.getHeight() * scale)), true);
			try {
				int orientation = ExifInterface.ORIENTATION_NORMAL;
				// A third stream is opened because the earlier ones are consumed. Unreadable EXIF
				// data falls back to ORIENTATION_NORMAL.
				try (EncryptedFile encrypted = CacheStore.openEncryptedFile(file);
					InputStream input = encrypted.openStream(
							encrypted.plaintextLength, new PeriodicTask(4, userId))) {
					orientation = new ExifInterface(input).getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				} catch (IOException ignored) {
				}
				Matrix matrix = new Matrix();
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.setRotate(90); break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.setRotate(180); break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.setRotate(270); break;
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						matrix.setScale(-1, 1); break;
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						matrix.setScale(1, -1); break;
					case ExifInterface.ORIENTATION_TRANSPOSE:
						// Transpose and transverse combine a rotation with a horizontal mirror.
						matrix.setRotate(90); matrix.postScale(-1, 1); break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						matrix.setRotate(270); matrix.postScale(-1, 1); break;
					default: break;
				}
				if (!matrix.isIdentity()) {
					Bitmap oriented = Bitmap.createBitmap(
						bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					// Only the intermediate scaled bitmap is recycled here; source is recycled in
					// the outer finally.
					if (oriented != bitmap && bitmap != source) bitmap.recycle();
					bitmap = oriented;
				}
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
					throw new IOException("缩略图生成失败");
				}
				byte[] bytes = output.toByteArray();
				try (InputStream input = new ByteArrayInputStream(bytes)) {
					CacheStore.encryptToFile(temp, input);
				} finally {
					// Zeroes the plaintext PNG bytes once they are encrypted.
					Arrays.fill(bytes, (byte) 0);
					output.reset();
				}
			} finally {
				if (bitmap != source) bitmap.recycle();
			}
			AuthSession.requireUserId(userId);
			// The rename happens only after the account check passes. After a successful rename,
			// the temp.delete below finds nothing to remove.
			if (!temp.renameTo(thumb)) throw new IOException("无法保存缩略图");
		} finally {
			source.recycle();
			temp.delete();
		}
		return thumb;
	}

	/**
	 * Produces a plaintext copy of an account file under the app cache directory and returns it,
	 * reusing a copy that matches the source's current version.
	 */
	public static File decryptToCache(Context context, long userId, String relPath,
									  String ext) throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		AuthSession.requireUserId(userId);
		if (relPath == null || relPath.contains("..") || relPath.contains("\\") ||
			!relPath.startsWith("files/") && !relPath.startsWith("feed/")) {
			throw new IllegalArgumentException("附件路径无效");
		}
		// Any extension outside EXT_REGEX becomes "bin", which keeps path characters out of the
		// destination name.
		if (!ext.matches(EXT_REGEX)) ext = "bin";
		File src = new File(CacheStore.userCacheDir(context, userId), relPath);
		if (!src.getCanonicalPath().startsWith(
			CacheStore.userCacheDir(context, userId).getCanonicalPath() + File.separator)) {
			throw new SecurityException("附件不属于当前账号");
		}
		if (!src.isFile()) throw new IllegalStateException("本地聊天文件不存在");
		// Feed files get a ".used" marker whose mtime is set to now; marker failures are ignored.
		if (relPath.startsWith("feed/")) {
			try {
				File marker = new File(src.getPath() + ".used");
				if (!marker.exists()) marker.createNewFile();
				marker.setLastModified(System.currentTimeMillis());
			} catch (IOException ignored) {
			}
		}
		File cacheDir = new File(context.getCacheDir(),
			ConvKeys.userPath(userId, "chat-plain/u"));
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			throw new IllegalStateException("无法创建播放缓存");
		}
		// Every call first removes plaintext copies older than 15 minutes.
		File[] children = cacheDir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (System.currentTimeMillis() - child.lastModified() >
					java.util.concurrent.TimeUnit.MINUTES.toMillis(15)) {
					child.delete();
				}
			}
		}
		String prefix = hashName(relPath);
		// The name is the path hash plus the source mtime and length, e.g. "file-<64
		// hex>-1000-2048.jpg". A replaced source therefore gets a new name, and evictCachedFiles
		// can find all versions by the hash prefix.
		File dest = new File(cacheDir, prefix + src.lastModified() + "-" + src.length() + "." + ext);
		if (dest.isFile()) return dest;
		// The copy is written to a temp file and renamed into place, so dest is always complete.
		File temp = File.createTempFile("plain-", ".part", cacheDir);
		try (FileOutputStream out = new FileOutputStream(temp)) {
			// Handles two source formats: EncryptedFile is streamed through its reader, and
			// anything else goes through CacheStore.decryptStream with the chat store key.
			if (EncryptedFile.isEncryptedFile(src)) {
				try (EncryptedFile encrypted = CacheStore.openEncryptedFile(src);
					InputStream input = encrypted.openStream(
							encrypted.plaintextLength, new PeriodicTask(1, userId))) {
					byte[] buffer = new byte[COPY_BUFFER_BYTES];
					int read;
					while ((read = input.read(buffer)) >= 0) out.write(buffer, 0, read);
					Arrays.fill(buffer, (byte) 0);
				}
			} else {
				try (FileInputStream input = new FileInputStream(src)) {
					CacheStore.decryptStream(
						CacheStore.getChatStoreKey(), input, out);
				}
			}
			AuthSession.requireUserId(userId);
		} catch (Exception e) {
			temp.delete();
			throw e;
		}
		if (!temp.renameTo(dest)) {
			temp.delete();
			throw new IOException("无法保存播放缓存");
		}
		return dest;
	}

	/**
	 * Returns "file-" plus the 64-hex-digit SHA-256 of the path plus "-". The trailing dash keeps
	 * one path's prefix from matching another hash that merely starts the same way.
	 */
	public static String hashName(String relPath) throws NoSuchAlgorithmException {
		byte[] bytes = MessageDigest.getInstance("SHA-256")
			.digest(relPath.getBytes(StandardCharsets.UTF_8));
		StringBuilder result = new StringBuilder(HASH_PREFIX);
		for (byte value : bytes)
			result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
		return result.append('-').toString();
	}

	/**
	 * Deletes plaintext copies of relPath, then each of its ".thumb-" siblings along with the
	 * plaintext copies made from those thumbnails.
	 */
	public static synchronized void evictCachedFiles(Context context, String relPath, long userId) throws NoSuchAlgorithmException {
		File cache = new File(context.getCacheDir(), "chat-plain/u" + userId);
		String hash = hashName(relPath);
		File[] files = cache.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith(hash)) file.delete();
			}
		}
		File source = new File(CacheStore.userCacheDir(context, userId), relPath);
		File parent = source.getParentFile();
		File[] roots = parent == null ? null : parent.listFiles();
		if (roots != null) {
			for (File root : roots) {
				if (root.getName().startsWith(source.getName() + ".thumb-")) {
					// Rebuilds the thumbnail's relative path so it hashes the way decryptToCache
					// would: "files/5/7-media.bin" gives the prefix "files/5/", so the thumbnail
					// path becomes "files/5/7-media.bin.thumb-1000-2048.bin".
					String prefix = relPath.substring(
						0, relPath.length() - source.getName().length());
					String thumbHash = hashName(prefix + root.getName());
					if (files != null) {
						for (File file : files) {
							if (file.getName().startsWith(thumbHash)) file.delete();
						}
					}
					root.delete();
				}
			}
		}
	}

	/**
	 * Empties MediaRegistry under its class lock before deleting the whole plaintext tree.
	 */
	public static synchronized void clearCache(Context context) {
		synchronized (MediaRegistry.class) {
			MediaRegistry.entries.clear();
		}
		deleteRecursively(new File(context.getCacheDir(), "chat-plain"));
	}

	/**
	 * Downloads a feed file unless its ".source" marker already holds the key for this URL, and
	 * writes the marker only after a successful download.
	 */
	public static void ensureFeedFile(Context context, long userId, String relPath,
									  String url) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		if (relPath == null || !relPath.startsWith("feed/") ||
			relPath.contains("..") || relPath.contains("\\")) {
			throw new IllegalArgumentException("动态文件路径无效");
		}
		File file = new File(CacheStore.userCacheDir(context, userId), relPath);
		String urlKey = url.split("[?#]", 2)[0];
		byte[] bytes = MessageDigest.getInstance("SHA-256")
			.digest(urlKey.getBytes(StandardCharsets.UTF_8));
		StringBuilder key = new StringBuilder();
		for (byte value : bytes) {
			key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
		}
		File marker = new File(file.getPath() + ".source");
		synchronized (lockFor(userId, relPath)) {
			if (file.isFile() && marker.isFile()) {
				try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(
						new FileInputStream(marker),
						StandardCharsets.UTF_8))) {
					if (key.toString().equals(reader.readLine())) {
						AuthSession.requireUserId(userId);
						return;
					}
				} catch (IOException ignored) {
				}
			}
			downloadToFile(relPath.contains("/play-")
				? PLAYER_ATTACHMENT_BYTES
				: ATTACHMENT_BYTES, file, url);
			AuthSession.requireUserId(userId);
			try (FileOutputStream output = new FileOutputStream(marker)) {
				output.write(key.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Stores a chat attachment at a fixed path such as "files/5/7-media.bin" (messageId 5, fileId
	 * 7, role "media") and returns that path.
	 */
	public static String cacheChatAttachment(Context context, long userId, long messageId,
											 long fileId, String role, String url, String mediaType) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		if (!isSafeHttpsUrl(url)) throw new IllegalArgumentException("只保存 https 聊天文件");
		if (messageId <= 0 || fileId <= 0 || !role.matches(ROLE_REGEX)) {
			throw new IllegalArgumentException("附件参数无效");
		}
		String relPath = "files/" + messageId + "/" + fileId + "-" + role + ".bin";
		File file = new File(CacheStore.userCacheDir(context, userId), relPath);
		AuthSession.requireUserId(userId);
		boolean valid = file.isFile();
		if (valid) {
			// An existing file is kept only when a non-recalled message row for this role and
			// local path stores a media_object equal to the normalized URL.
			try (Cursor cursor = LocalChatStore.openDatabase(context, userId).rawQuery(
				"SELECT f.media_object FROM local_message_file f " +
					"JOIN local_message m ON m.local_id = f.local_id " +
					"WHERE m.server_id = ? AND m.recalled = 0 AND f.role = ? " +
					"AND f.media_local = ? LIMIT 1",
				Long.valueOf(fileId), role, relPath)) {
				valid = cursor.moveToFirst() && Objects.equals(
					LocalChatStore.normalizeMediaObject(url),
					cursor.getString(0));
			}
		}
		if (!valid) {
			downloadToFile(PLAYER_ATTACHMENT_BYTES, file, url);
			AuthSession.requireUserId(userId);
			// After a replacement, plaintext copies and thumbnails of the old content are removed.
			evictCachedFiles(context, relPath, userId);
			// Thumbnails are built only for the "media" role when the media type or URL extension
			// names an image format; thumbnail errors never fail the caching.
			if ("media".equals(role) && (mediaType.matches(
					"(?i)jpg|jpeg|png|webp|heic|heif|bmp") ||
				url.split("[?#]", 2)[0].matches(
					"(?i).*\\.(jpg|jpeg|png|webp|heic|heif|bmp)$"))) {
				try {
					if (findThumbnail(context, relPath, userId) == null) {
						synchronized (lockFor(userId, relPath)) {
							makeThumbnail(context, relPath, userId);
						}
					}
				} catch (Exception ignored) {
				}
			}
			// The local path is recorded only when a download took place.
			LocalChatStore.setMediaLocalPath(
				context, userId, fileId, role, relPath);
		}
		return relPath;
	}

	/**
	 * Rewrites an account file into the current encrypted format unless it already starts with the
	 * current header.
	 */
	public static File upgradeFile(Context context, long userId, String relPath,
								   String ext) throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		AuthSession.requireUserId(userId);
		if (relPath == null || relPath.contains("..") || relPath.contains("\\") ||
			!relPath.startsWith("files/") && !relPath.startsWith("feed/")) {
			throw new SecurityException("附件路径无效");
		}
		File file = new File(CacheStore.userCacheDir(context, userId), relPath);
		if (!file.getCanonicalPath().startsWith(
			CacheStore.userCacheDir(context, userId).getCanonicalPath() + File.separator) ||
			!file.isFile()) {
			throw new SecurityException("附件不存在或不属于当前账号");
		}
		// A file that already starts with the current header needs no upgrade
		boolean upgraded;
		try (RandomAccessFile access = new RandomAccessFile(file, "r")) {
			// Reads the first 8 bytes as a big-endian long; files shorter than 8 bytes count as
			// not upgraded.
			upgraded = access.length() >= 8 && access.readLong() == 6363952708344955187L;
		}
		if (upgraded) return file;
		// EncryptedFile sources are re-encrypted by streaming; any other format is first decrypted
		// into the plaintext cache and then re-encrypted.
		boolean fastUpgrade = EncryptedFile.isEncryptedFile(file);
		// Records mtime and length so a concurrent replacement can be detected before the rename.
		long sourceModified = file.lastModified();
		long sourceLength = file.length();
		File plain = null;
		if (!fastUpgrade) {
			synchronized (lockFor(userId, relPath)) {
				plain = decryptToCache(context, userId, relPath, ext);
			}
		}
		File temp = File.createTempFile("upgrade-", ".part", file.getParentFile());
		try {
			if (fastUpgrade) {
				try (EncryptedFile source =
						 CacheStore.openEncryptedFile(file);
					 InputStream input = source.openStream(
						 source.plaintextLength, new PeriodicTask(0, userId))) {
					CacheStore.encryptToFile(temp, input);
				}
			} else {
				try (InputStream input = new FileInputStream(plain)) {
					CacheStore.encryptToFile(temp, input);
				}
			}
			synchronized (LOCK) {
				AuthSession.requireUserId(userId);
				// Renames only if the source still matches the recorded mtime and length;
				// otherwise the newer file is kept and the upgrade is abandoned.
				if (!file.isFile() || file.lastModified() != sourceModified ||
					file.length() != sourceLength || !temp.renameTo(file)) {
					throw new IOException("附件版本已更新");
				}
			}
		} finally {
			// Runs on every path: after a successful rename it finds nothing, and after a failure
			// it removes the partial output.
			temp.delete();
		}
		return file;
	}

}
