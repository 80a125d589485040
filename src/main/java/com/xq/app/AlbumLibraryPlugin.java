/*
 * Gives a Capacitor web layer access to the device media library. It lists pages of photos and
 * videos with cached JPEG thumbnails, and classifies images as animated or live: GIF, animated PNG
 * or WebP, motion photos carrying an MP4, or photos with a same-named companion video. Chosen
 * items are exported into an "album" folder under the app cache and returned as web-view URLs.
 * Every plugin method checks media permission first; list instead requests it and lists from the
 * permission callback. Live detection combines header bytes read through openOriginal with a
 * short-lived cache of recent video names, and motionStart and scanFtyp find where an embedded
 * video begins so exportImage can split the still from the clip.
 */
package com.xq.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Size;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import i4.b_2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import app.bridge.DatedItem;

import imaging.DecodeTuner;

/**
 * 原生读取并过滤系统相册。
 */
@CapacitorPlugin(
    name = "AlbumLibrary",
    permissions = {
        @Permission(alias = "images", strings = { Manifest.permission.READ_MEDIA_IMAGES }),
        @Permission(alias = "videos", strings = { Manifest.permission.READ_MEDIA_VIDEO }),
        @Permission(alias = "storage", strings = { Manifest.permission.READ_EXTERNAL_STORAGE }),
        @Permission(alias = "mediaLocation", strings = { Manifest.permission.ACCESS_MEDIA_LOCATION })
    }
)
public class AlbumLibraryPlugin extends Plugin {
    // SystemClock.elapsedRealtime value taken when cachedVideoNames was last filled;
    // recentVideoNames reuses the set for 20 seconds after this.
    private long cachedVideoNamesAt;
    // Lower-cased display names of up to 400 of the newest videos, used for companion-video
    // matching. Null until the first successful fill. mark hands the same set to its worker
    // threads, which only read it.
    private Set<String> cachedVideoNames;

    // If permission is missing, the request's result is routed to photosPermsCallback, which lists
    // or rejects, so this call must not be resolved here. Otherwise the page is listed
    // immediately.
    @PluginMethod
    public void list(PluginCall call) {
        if (!hasPhotos()) {
            // From API 33 storage access is split into per-type media permissions. Media location
            // is requested alongside so openOriginal can ask for unredacted original bytes.
            if (Build.VERSION.SDK_INT >= 33) {
                requestPermissionForAliases(
                    new String[] { "images", "videos", "mediaLocation" },
                    call,
                    "photosPermsCallback"
                );
            } else if (Build.VERSION.SDK_INT >= 29) {
                // API 29 to 32 still use the storage permission; ACCESS_MEDIA_LOCATION exists from
                // API 29 on.
                requestPermissionForAliases(
                    new String[] { "storage", "mediaLocation" },
                    call,
                    "photosPermsCallback"
                );
            } else {
                // Below API 29 only the storage permission applies.
                requestPermissionForAlias(
                    "storage",
                    call,
                    "photosPermsCallback"
                );
            }
            // Returning here leaves the call pending for the permission callback; falling through
            // would list without permission.
            return;
        }
        listPhotos(call);
    }

    // Exports one MediaStore item into the cache and resolves with its webPath, name and mime. On
    // API 28+ the "avatar" flag takes precedence and yields a JPEG scaled to at most 2048 px on
    // its longest side. Otherwise "video" selects exportVideo, and "live" tells exportImage
    // whether to keep animation or motion video.
    @PluginMethod
    public void load(PluginCall call) {
        if (!hasPhotos()) {
            call.reject("需要相册权限才能选择照片", null, null);
            return;
        }
        String rawId = call.getString("id", null);
        // Boolean.TRUE.equals turns a null option into false instead of failing on unboxing.
        boolean livePhoto = Boolean.TRUE.equals(call.getBoolean("live", false));
        boolean video = Boolean.TRUE.equals(call.getBoolean("video", false));
        if (rawId == null || rawId.isEmpty()) {
            call.reject("缺少照片", null, null);
            return;
        }
        try {
            // A non-numeric id throws NumberFormatException, which the catch below reports as a
            // read failure.
            long id = Long.parseLong(rawId);
            // The avatar path needs ImageDecoder, which exists from API 28. On older devices the
            // flag is ignored and the normal export runs.
            if (Boolean.TRUE.equals(call.getBoolean("avatar", false)) && Build.VERSION.SDK_INT >= 28) {
                Uri uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id
                );
                // The file name depends only on the id, so repeated requests overwrite the same
                // cache file.
                File avatar = new File(cacheDir(), "avatar-" + id + ".jpg");
                // jpegOnly is false here, so any format ImageDecoder can read is accepted for
                // avatars.
                encodePreviewJpeg(
                    android.graphics.ImageDecoder.createSource(
                        getContext().getContentResolver(),
                        uri
                    ),
                    avatar,
                    2048,
                    false
                );
                call.resolve(fileResult(avatar, avatar.getName(), "image/jpeg"));
                return;
            }
            JSObject payload = video
                ? exportVideo(id)
                : exportImage(id, livePhoto);
            call.resolve(payload);
        } catch (Exception e) {
            call.reject("读取照片失败", null, e);
        }
    }

    // Produces a downscaled JPEG of a photo, at most 1600 px on its longest side, through
    // encodeFlashJpeg. A missing or non-numeric id, or any decode or encode exception, ends in the
    // same rejection message as the API check.
    @PluginMethod
    public void prepareFlash(PluginCall call) {
        if (Build.VERSION.SDK_INT < 28 || !hasPhotos()) {
            call.reject("无法准备闪照", null, null);
            return;
        }
        try {
            // getString returns null when "id" is absent; Long.parseLong(null) then throws
            // NumberFormatException, which the catch handles.
            long id = Long.parseLong(call.getString("id", null));
            Uri uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                id
            );
            File still = new File(cacheDir(), "flash-" + id + ".jpg");
            encodeFlashJpeg(
                android.graphics.ImageDecoder.createSource(
                    getContext().getContentResolver(),
                    uri
                ),
                still
            );
            call.resolve(fileResult(still, still.getName(), "image/jpeg"));
        } catch (Exception e) {
            call.reject("无法准备闪照", null, e);
        }
    }

    // Resolves {live} for one image. isLivePhoto runs first, covering GIF, animated WebP, an
    // XMP-located motion video and a companion video name. If that says no, the whole stream is
    // scanned for an MP4 header.
    @PluginMethod
    public void probe(PluginCall call) {
        if (!hasPhotos()) {
            call.reject("需要相册权限才能选择照片", null, null);
            return;
        }
        String rawId = call.getString("id", null);
        if (rawId == null || rawId.isEmpty()) {
            call.reject("缺少照片", null, null);
            return;
        }
        try {
            long id = Long.parseLong(rawId);
            ContentResolver resolver = getContext().getContentResolver();
            Uri uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                id
            );
            String mime = resolver.getType(uri);
            long size = fileSize(resolver, uri);
            String name = displayName(resolver, uri);
            // Served from the 20-second cache when possible, so probing many photos in a row
            // queries the video table once.
            Set<String> videoNames = recentVideoNames(resolver);
            boolean detectedLive = isLivePhoto(
                resolver,
                uri,
                mime,
                size,
                name,
                videoNames
            );
            // scanFtyp returns -1 when it finds nothing, which fails the comparison. A box found
            // past 32 KiB counts as an embedded video.
            if (!detectedLive) {
                // openOriginal throws rather than returning null, and try-with-resources closes
                // the stream even when the scan throws.
                try (InputStream input = openOriginal(resolver, uri)) {
                    detectedLive = scanFtyp(input) > 32 * 1024;
                }
            }
            JSObject payload = new JSObject();
            payload.put("live", detectedLive);
            call.resolve(payload);
        } catch (Exception e) {
            call.reject("读取照片失败", null, e);
        }
    }

    // Downscales to at most 1600 px with jpegOnly set, so a source that is not JPEG is refused
    // instead of re-encoded.
    public static void encodeFlashJpeg(
        android.graphics.ImageDecoder.Source source,
        File target
    ) throws IOException {
        encodePreviewJpeg(source, target, 1600, true);
    }

    // 按最长边缩放解码后重新编码为 JPEG
    private static void encodePreviewJpeg(
        android.graphics.ImageDecoder.Source source,
        File target,
        int maxSide,
        boolean jpegOnly
    ) throws IOException {
        // The decode listener is built from maxSide and jpegOnly, so scaling and the format
        // requirement are decided while the image is decoded.
        Bitmap bitmap = ImageDecoder.decodeBitmap(source, new app.bridge.FrameDecodeListener(maxSide, jpegOnly));
        try (FileOutputStream output = new FileOutputStream(target)) {
            // Quality 84. A false return from compress becomes an IOException, so callers reject
            // instead of returning a truncated file.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 84, output)) {
                throw new IOException("encode");
            }
        } finally {
            // The bitmap is recycled in finally, so its pixel memory is released even when writing
            // fails.
            bitmap.recycle();
        }
    }

    // The header step of encodePreviewJpeg (app.bridge.FrameDecodeListener).
    public static void configureDecoder(
        boolean jpegOnly,
        int maxSide,
        ImageDecoder decoder,
        ImageDecoder.ImageInfo info,
        ImageDecoder.Source imageSource
    ) {
        // The MIME comparison ignores case. When jpegOnly is set, any other type aborts decoding
        // with IllegalArgumentException.
        if (jpegOnly && !"image/jpeg".equalsIgnoreCase(info.getMimeType())) {
            throw new IllegalArgumentException("jpeg required");
        }
        Size size = info.getSize();
        // The scale is capped at 1, so images are only ever shrunk. With maxSide 1600, a 4000x3000
        // image gets 0.4 and becomes 1600x1200, while an 800x600 image keeps scale 1.0.
        float scale = Math.min(
            1.0F,
            (float) maxSide / Math.max(size.getWidth(), size.getHeight())
        );
        // Math.max(1, ...) keeps both sides positive for extreme shapes. With maxSide 1600, a
        // 10000x1 image would round its height to 0 and is set to 1 instead.
        decoder.setTargetSize(
            Math.max(1, Math.round(size.getWidth() * scale)),
            Math.max(1, Math.round(size.getHeight() * scale))
        );
        DecodeTuner.configure(decoder);
    }

    // Chooses an export by format, tested in this order: GIF, animated PNG (acTL in the first 512
    // KiB), WebP, motion photo, companion video, other non-JPEG, then JPEG. With
    // preserveLiveMedia, animated files are copied byte for byte and motion photos return only
    // their MP4. Without it, animations are flattened to a JPEG of the decoded frame, and motion
    // photos return only the bytes before the video.
    private JSObject exportImage(
        long id,
        boolean preserveLiveMedia
    ) throws IOException {
        ContentResolver resolver = getContext().getContentResolver();
        Uri image = ContentUris.withAppendedId(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            id
        );
        String mime = resolver.getType(image);
        // Any MIME containing "gif" takes this branch, whether or not the file is animated.
        if (mime != null && mime.contains("gif")) {
            if (!preserveLiveMedia) {
                File still = new File(cacheDir(), "still-" + id + ".jpg");
                // BitmapFactory decodes one frame, which is re-encoded as JPEG quality 90 by
                // writeBitmap.
                writeBitmap(resolver, image, still);
                return fileResult(still, "still-" + id + ".jpg", "image/jpeg");
            }
            File file = new File(cacheDir(), "live-" + id + ".gif");
            copyStream(openOriginal(resolver, image), file, Long.MAX_VALUE);
            return fileResult(file, "live-" + id + ".gif", "image/gif");
        }
        // ISO-8859-1 maps every byte to exactly one char, so binary markers such as acTL and the
        // XMP text can be found with String.contains.
        byte[] head = readHead(resolver, image, 512 * 1024);
        String text = new String(head, StandardCharsets.ISO_8859_1);
        // acTL is the animation control chunk of APNG. A plain PNG misses this branch and is later
        // copied as a non-JPEG photo.
        if (mime != null && mime.contains("png") && text.contains("acTL")) {
            File file = new File(
                cacheDir(),
                (preserveLiveMedia ? "live-" : "still-") + id + (preserveLiveMedia ? ".png" : ".jpg")
            );
            if (preserveLiveMedia) {
                // This copy opens the stream with resolver.openInputStream directly rather than
                // through openOriginal.
                copyStream(resolver.openInputStream(image), file, Long.MAX_VALUE);
            } else {
                writeBitmap(resolver, image, file);
            }
            return fileResult(file, file.getName(), preserveLiveMedia ? "image/png" : "image/jpeg");
        }
        if (mime != null && mime.contains("webp")) {
            // ANIM and ANMF are the chunks of an animated WebP. A still WebP is always copied as
            // photo-<id>.webp.
            boolean animated = text.contains("ANIM") || text.contains("ANMF");
            if (animated && !preserveLiveMedia) {
                File still = new File(cacheDir(), "still-" + id + ".jpg");
                writeBitmap(resolver, image, still);
                return fileResult(still, "still-" + id + ".jpg", "image/jpeg");
            }
            File file = new File(
                cacheDir(),
                (animated ? "live-" : "photo-") + id + ".webp"
            );
            copyStream(openOriginal(resolver, image), file, Long.MAX_VALUE);
            return fileResult(file, file.getName(), "image/webp");
        }
        // fileSize returns -1 when the size is unknown; motionStart then queries it again itself.
        long size = fileSize(resolver, image);
        // The offset declared in XMP metadata is tried first. Only if none is found is the file
        // scanned byte by byte for an MP4 box.
        long videoStart = motionStart(resolver, image, text, size);
        if (videoStart <= 0) {
            try (InputStream input = openOriginal(resolver, image)) {
                videoStart = scanFtyp(input);
            }
        }
        // The clip runs from videoStart to the end of the file, so the mp4 holds only the embedded
        // video.
        if (preserveLiveMedia && videoStart > 0) {
            File video = new File(cacheDir(), "live-" + id + ".mp4");
            try (InputStream input = openOriginal(resolver, image)) {
                if (input == null) {
                    throw new IllegalStateException("empty");
                }
                // skipFully stops silently at end of stream. The copy loop then simply writes
                // whatever bytes remain.
                skipFully(input, videoStart);
                try (FileOutputStream output = new FileOutputStream(video)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        output.write(buffer, 0, read);
                    }
                }
            }
            return fileResult(video, "live-" + id + ".mp4", "video/mp4");
        }
        // With no embedded video, a separate video named after the photo is exported instead; it
        // is found by a database lookup, not by the cached name set.
        if (preserveLiveMedia) {
            Uri sidecar = findSidecar(resolver, displayName(resolver, image));
            if (sidecar != null) {
                File video = new File(cacheDir(), "live-" + id + ".mp4");
                copyStream(resolver.openInputStream(sidecar), video, Long.MAX_VALUE);
                return fileResult(video, "live-" + id + ".mp4", "video/mp4");
            }
        }
        // The companion check here uses only the 400 cached names, so older companion videos are
        // not reflected in detectedLive.
        boolean detectedLive = videoStart > 0
            || hasSidecar(recentVideoNames(resolver), displayName(resolver, image));
        // Non-JPEG images with no embedded video are copied unchanged and keep their own MIME. The
        // extension is .png for PNG and .img for everything else.
        if (videoStart <= 0 &&
            mime != null && !mime.contains("jpeg") && !mime.contains("jpg")
        ) {
            String extension = !mime.contains("png") ? ".img" : ".png";
            File copiedFile = new File(
                cacheDir(),
                "photo-" + id + extension
            );
            copyStream(openOriginal(resolver, image), copiedFile, Long.MAX_VALUE);
            JSObject copied = fileResult(
                copiedFile,
                copiedFile.getName(),
                mime
            );
            copied.put("detectedLive", detectedLive);
            return copied;
        }
        File still = new File(cacheDir(), "still-" + id + ".jpg");
        // For a motion photo the still is the byte prefix before the video. For example, a
        // 5,000,000-byte file whose video starts at 3,800,000 yields a 3,800,000-byte still; other
        // files are copied whole.
        long stillSize = videoStart > 0 ? videoStart : Long.MAX_VALUE;
        copyStream(openOriginal(resolver, image), still, stillSize);
        JSObject payload = fileResult(still, "still-" + id + ".jpg", "image/jpeg");
        payload.put("detectedLive", detectedLive);
        // Offered only on API 28+, for non-live files whose MIME is exactly image/jpeg and whose
        // copy exceeds 512,000 bytes.
        payload.put(
            "canPrepareFlash",
            Build.VERSION.SDK_INT >= 28 &&
                !detectedLive &&
                "image/jpeg".equalsIgnoreCase(mime) &&
                still.length() > 500 * 1024
        );
        return payload;
    }

    // Copies the whole video unchanged. The cache name and reported MIME are always .mp4 and
    // video/mp4, whatever the real container is.
    private JSObject exportVideo(long id) throws IOException {
        Uri video = ContentUris.withAppendedId(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            id
        );
        File target = new File(cacheDir(), "video-" + id + ".mp4");
        copyStream(
            getContext().getContentResolver().openInputStream(video),
            target,
            Long.MAX_VALUE
        );
        return fileResult(target, "video-" + id + ".mp4", "video/mp4");
    }

    private void listPhotos(PluginCall call) {
        // "limit" is clamped to 1..80 and "offset" to at least 0; for example, limit 200 becomes
        // 80 and limit 0 becomes 1.
        int limit = Math.max(1, Math.min(80, call.getInt("limit", 80)));
        int offset = Math.max(0, call.getInt("offset", 0));
        ContentResolver resolver = getContext().getContentResolver();
        JSArray items = new JSArray();
        // The Files collection holds both images and videos, so one query, one ordering and one
        // offset cover the mixed list.
        Uri collection = MediaStore.Files.getContentUri("external");
        String[] projection = new String[] {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DATE_ADDED
        };
        // "photosOnly" restricts rows to images. Category "video" keeps videos only. "animated"
        // and "image" both query images and then split them by live detection, into live and
        // non-live respectively.
        boolean photosOnly = Boolean.TRUE.equals(call.getBoolean("photosOnly", false));
        String category = call.getString("category", "");
        boolean videoOnly = "video".equals(category);
        boolean animatedOnly = "animated".equals(category);
        boolean stillPhotoOnly = "image".equals(category);
        boolean liveOnly = animatedOnly || stillPhotoOnly;
        // One placeholder is used for a single media type and two for the combined image-and-video
        // query.
        String selection = photosOnly || liveOnly || videoOnly
            ? MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
            : MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?,?)";
        String[] args = videoOnly
            ? new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) }
            : (photosOnly || liveOnly)
            ? new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) }
            : new String[] {
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            };
        String order = captureSort();
        Cursor cursor;
        try {
            // If the CASE ordering fails, the query is retried ordered by modification time. If
            // that throws SecurityException, only images are queried, without a selection and
            // ordered by DATE_TAKEN. That last cursor has no MEDIA_TYPE column.
            cursor = resolver.query(collection, projection, selection, args, order);
        } catch (Exception e) {
            try {
                cursor = resolver.query(
                    collection,
                    projection,
                    selection,
                    args,
                    MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, " +
                        MediaStore.Files.FileColumns._ID + " DESC"
                );
            } catch (SecurityException denied) {
                cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.Media.DATE_MODIFIED,
                        MediaStore.Images.Media.DATE_ADDED
                    },
                    null,
                    null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC"
                );
            }
        }
        // ContentResolver.query may return null; this is reported with the same message as a
        // failed read.
        if (cursor == null) {
            call.reject("无法读取相册", null, null);
            return;
        }
        boolean hasMore = false;
        // matched counts every cursor row consumed, including rows filtered out below, and becomes
        // "next". The client's next offset therefore resumes after the last row scanned.
        int matched = offset;
        // Companion video names are needed only for live-category filtering, so other listings
        // skip that query.
        Set<String> videoNames = liveOnly
            ? recentVideoNames(resolver)
            : Collections.emptySet();
        try {
            if (offset > 0) {
                // Positions one row before offset, so the first moveToNext lands on row offset.
                // For example, offset 80 moves to 79 and the loop starts at 80.
                cursor.moveToPosition(offset - 1);
            }
            // The Files column names match those of the images-only fallback cursor, so these
            // lookups work for both. Columns fetched with getColumnIndex may be missing and yield
            // -1.
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int mimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
            int typeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
            int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
            int takenIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN);
            int modifiedIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
            int addedIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
            List<DatedItem> pending = new ArrayList<DatedItem>();
            while (cursor.moveToNext()) {
                // 已满一页或已扫描足够多行时停止，但仍有后续行
                if (pending.size() >= limit ||
                    (liveOnly && matched - offset >= limit * 3)) {
                    // The check runs after moveToNext succeeded, so hasMore is true only when a
                    // further row exists. Live categories also stop after scanning 3 x limit rows:
                    // with limit 80, after 240 rows even if fewer matched.
                    hasMore = true;
                    break;
                }
                // Counted before any filtering, so skipped rows are not rescanned on the next
                // page.
                matched++;
                long id = cursor.getLong(idIndex);
                String mime = cursor.getString(mimeIndex);
                // Without a MEDIA_TYPE column (the images-only fallback), every row is treated as
                // an image.
                int mediaType = typeIndex >= 0
                    ? cursor.getInt(typeIndex)
                    : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                String name = cursor.getString(nameIndex);
                boolean video = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                if (videoOnly && !video) {
                    continue;
                }
                // Thumbnails and header reads need the table that matches the row's type.
                Uri uri = ContentUris.withAppendedId(
                    video
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id
                );
                // Live categories run the full header check. A plain listing marks only GIFs as
                // live, avoiding file reads for every row.
                boolean detectedLive = !video && (liveOnly
                    ? headerLive(resolver, uri, mime, name, videoNames)
                    : mime != null && mime.contains("gif"));
                // "animated" keeps rows detected as live and "image" keeps rows that are not;
                // videos are dropped from both.
                if (liveOnly && (video || detectedLive != animatedOnly)) {
                    continue;
                }
                // Rows without a thumbnail are dropped but stay counted in matched.
                File thumb = writeThumb(resolver, uri, id);
                if (thumb == null) {
                    continue;
                }
                // DATE_TAKEN is in milliseconds, while DATE_MODIFIED and DATE_ADDED are in seconds
                // and are scaled; for example, 1,000 seconds becomes 1,000,000 ms. A zero or
                // missing value falls through to the next column.
                long roughDate = takenIndex >= 0 ? cursor.getLong(takenIndex) : 0;
                if (roughDate <= 0 && modifiedIndex >= 0) {
                    roughDate = cursor.getLong(modifiedIndex) * 1000L;
                }
                if (roughDate <= 0 && addedIndex >= 0) {
                    roughDate = cursor.getLong(addedIndex) * 1000L;
                }
                JSObject item = new JSObject();
                item.put("id", String.valueOf(id));
                item.put("video", video);
                item.put("live", detectedLive);
                item.put("name", name == null ? "" : name);
                item.put("thumb", webPath(thumb));
                item.put("taken", roughDate);
                DatedItem entry = new DatedItem();
                entry.item = item;
                entry.date = roughDate;
                pending.add(entry);
            }
            // The page is re-sorted newest first by roughDate. Only items within this page are
            // reordered, so the cursor order still decides which rows each page covers.
            pending.sort((left, right) -> Long.compare(right.date, left.date));
            for (DatedItem entry : pending) {
                items.put(entry.item);
            }
        } catch (Exception e) {
            call.reject("无法读取相册", null, e);
            return;
        } finally {
            // The cursor is closed on every path, including the rejection above.
            cursor.close();
        }
        JSObject result = new JSObject();
        result.put("items", items);
        result.put("next", matched);
        result.put("hasMore", hasMore);
        if (!category.isEmpty()) {
            result.put("category", category);
        }
        call.resolve(result);
    }

    // Takes parallel "ids" and "names" arrays and resolves with the ids that headerLive judges
    // live. Checks run on up to 4 threads under an overall 3-second limit. Ids that time out or
    // fail are left out rather than reported.
    @PluginMethod
    public void mark(PluginCall call) {
        if (!hasPhotos()) {
            call.reject("需要相册权限才能选择照片", null, null);
            return;
        }
        JSONArray rawIds = call.getArray("ids");
        JSONArray rawNames = call.getArray("names");
        // A JSArray is created so it can be put into the JSObject result.
        JSONArray marked = new JSArray();
        ContentResolver resolver = getContext().getContentResolver();
        Set<String> videoNames = recentVideoNames(resolver);
        List<Callable<String>> checks = new ArrayList<Callable<String>>();
        if (rawIds != null) {
            for (int i = 0; i < rawIds.length(); i++) {
                String id = rawIds.optString(i);
                if (id == null || id.isEmpty()) {
                    continue;
                }
                // Names are matched to ids by index. optString returns "" when the names array is
                // shorter.
                String name = rawNames == null ? "" : rawNames.optString(i);
                checks.add(
                    () -> markHeaderLive(
                        this,
                        id,
                        resolver,
                        name == null ? "" : name,
                        videoNames
                    )
                );
            }
        }
        if (!checks.isEmpty()) {
            // Pool size is min(4, checks): 10 ids get 4 threads and 2 ids get 2.
            ExecutorService executor = Executors.newFixedThreadPool(Math.min(4, checks.size()));
            try {
                // invokeAll returns futures in submission order, so marked ids keep the input
                // order. Tasks still running after 3 seconds are cancelled.
                for (Future<String> task : executor.invokeAll(
                    checks,
                    3,
                    TimeUnit.SECONDS
                )) {
                    if (task.isCancelled()) {
                        continue;
                    }
                    // A failing check, such as a non-numeric id, drops only that id.
                    try {
                        String id = task.get();
                        if (id != null) {
                            marked.put(id);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // shutdownNow interrupts leftover work and releases the pool's threads after every
                // call.
                executor.shutdownNow();
            }
        }
        JSObject result = new JSObject();
        result.put("ids", marked);
        call.resolve(result);
    }

    // 返回被判定为动态图的照片 id，否则为 null
    public static String markHeaderLive(
        AlbumLibraryPlugin plugin,
        String id,
        ContentResolver resolver,
        String displayName,
        Set<String> videoNames
    ) {
        // A non-numeric id throws NumberFormatException here, which mark receives through
        // Future.get.
        long parsed = Long.parseLong(id);
        Uri uri = ContentUris.withAppendedId(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            parsed
        );
        // The MIME comes from resolver.getType, not from the caller.
        if (plugin.headerLive(resolver, uri, resolver.getType(uri), displayName, videoNames)) {
            return id;
        }
        return null;
    }

    // Only list requests permission with this callback, so a grant always continues into
    // listPhotos.
    @PermissionCallback
    private void photosPermsCallback(PluginCall call) {
        if (hasPhotos()) {
            listPhotos(call);
            return;
        }
        call.reject("需要相册权限才能选择照片", null, null);
    }

    // Returns -1 when the size cannot be read; callers treat any size at or below 0 as unknown.
    private long fileSize(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(
            uri,
            new String[] { MediaStore.MediaColumns.SIZE },
            null,
            null,
            null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    // Returns null when the row or the query is unavailable. hasSidecar and findSidecar both
    // return no match for null.
    private String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(
            uri,
            new String[] { MediaStore.MediaColumns.DISPLAY_NAME },
            null,
            null,
            null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // 按常见命名规则查找与照片同名的伴随视频
    private Uri findSidecar(ContentResolver resolver, String displayName) {
        // Only the last extension is removed, so "IMG_1.jpg" gives base "IMG_1" and a name without
        // a dot stays whole. The candidates are tried in order with exact-case names, and the
        // first row found wins.
        if (displayName == null) {
            return null;
        }
        String base = displayName.replaceAll("\\.[^.]+$", "");
        String[] candidates = new String[] {
            base + ".mp4",
            base + ".MP4",
            base + "_MP.mp4",
            "MV" + base + ".mp4"
        };
        for (String candidate : candidates) {
            try (Cursor cursor = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID },
                MediaStore.Video.Media.DISPLAY_NAME + "=?",
                new String[] { candidate },
                null
            )) {
                if (cursor != null && cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0)
                    );
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private Set<String> recentVideoNames(ContentResolver resolver) {
        long now = SystemClock.elapsedRealtime();
        // A set filled within the last 20 seconds is returned as is.
        if (cachedVideoNames != null && now - cachedVideoNamesAt < 20_000) {
            return cachedVideoNames;
        }
        Set<String> names = new HashSet<>();
        // When the READ_MEDIA_VIDEO check is not PERMISSION_GRANTED on API 33+, an empty set is
        // returned without caching, so later calls re-check.
        if (
            Build.VERSION.SDK_INT >= 33 &&
            b_2.a(
                getContext(),
                Manifest.permission.READ_MEDIA_VIDEO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return names;
        }
        try (Cursor cursor = resolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            new String[] { MediaStore.Video.Media.DISPLAY_NAME },
            null,
            null,
            MediaStore.Video.Media.DATE_ADDED + " DESC"
        )) {
            // A null cursor also returns an empty, uncached set.
            if (cursor == null) {
                return names;
            }
            int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            // Keeps the 400 most recently added videos, lower-cased with Locale.ROOT so hasSidecar
            // matches names case-insensitively.
            for (int count = 0; cursor.moveToNext() && count < 400; count++) {
                String value = cursor.getString(nameIndex);
                if (value != null) {
                    names.add(value.toLowerCase(Locale.ROOT));
                }
            }
        } catch (Exception ignored) {
        }
        // Also reached after a failed query, so a partial or empty set is cached for 20 seconds.
        cachedVideoNames = names;
        cachedVideoNamesAt = now;
        return names;
    }

    // Matches the name patterns of findSidecar against the cached lower-case set. "IMG_1.JPG"
    // checks img_1.mp4, img_1_mp.mp4 and mvimg_1.mp4; the .MP4 variant is covered by lower-casing.
    private boolean hasSidecar(Set<String> names, String displayName) {
        if (displayName == null || names.isEmpty()) {
            return false;
        }
        String base = displayName
            .replaceAll("\\.[^.]+$", "")
            .toLowerCase(Locale.ROOT);
        return names.contains(base + ".mp4") ||
            names.contains(base + "_mp.mp4") ||
            names.contains("mv" + base + ".mp4");
    }

    // Checks GIF MIME, then a companion name, and returns false early for files under 80,000
    // bytes. Larger files have their first 96 KiB searched for animated-WebP chunks or
    // motion-photo XMP markers.
    private boolean looksLive(
        ContentResolver resolver,
        Uri uri,
        String mime,
        long size,
        String displayName,
        Set<String> videoNames
    ) {
        if (mime != null && mime.contains("gif")) {
            return true;
        }
        if (hasSidecar(videoNames, displayName)) {
            return true;
        }
        if (size > 0 && size < 80_000) {
            return false;
        }
        try {
            byte[] head = readHead(resolver, uri, 96 * 1024);
            String text = new String(head, StandardCharsets.ISO_8859_1);
            if (mime != null && mime.contains("webp") && (
                text.contains("ANIM") || text.contains("ANMF")
            )) {
                return true;
            }
            return text.contains("MotionPhoto") || text.contains("MicroVideo");
        } catch (Exception ignored) {
            return false;
        }
    }

    // Used by probe. The header is 256 KiB, and a motion marker counts only if motionStart can
    // place the video. The companion name is checked last, and is also the answer when reading
    // fails.
    private boolean isLivePhoto(
        ContentResolver resolver,
        Uri uri,
        String mime,
        long size,
        String displayName,
        Set<String> videoNames
    ) {
        if (mime != null && mime.contains("gif")) {
            return true;
        }
        if (size > 0 && size < 80_000) {
            return false;
        }
        try {
            byte[] head = readHead(resolver, uri, 256 * 1024);
            String text = new String(head, StandardCharsets.ISO_8859_1);
            if (mime != null && mime.contains("webp") && (
                text.contains("ANIM") || text.contains("ANMF")
            )) {
                return true;
            }
            return motionStart(resolver, uri, text, size) > 0 ||
                hasSidecar(videoNames, displayName);
        } catch (Exception ignored) {
            return hasSidecar(videoNames, displayName);
        }
    }

    // Used for list filtering and mark, so it reads only 48 KiB and has no size cutoff. It also
    // detects animated PNG, and it accepts any motion-photo marker without locating the video.
    private boolean headerLive(
        ContentResolver resolver,
        Uri uri,
        String mime,
        String displayName,
        Set<String> videoNames
    ) {
        if (mime != null && mime.contains("gif")) {
            return true;
        }
        if (hasSidecar(videoNames, displayName)) {
            return true;
        }
        try {
            byte[] head = readHead(resolver, uri, 48 * 1024);
            String text = new String(head, StandardCharsets.ISO_8859_1);
            if (mime != null && mime.contains("png") && text.contains("acTL")) {
                return true;
            }
            if (
                mime != null &&
                mime.contains("webp") &&
                (text.contains("ANIM") || text.contains("ANMF"))
            ) {
                return true;
            }
            return text.contains("MotionPhoto") || text.contains("MicroVideo");
        } catch (Exception ignored) {
            return false;
        }
    }

    // 根据 XMP 元数据推算动态照片中内嵌视频的起始偏移，找不到时返回 -1
    private long motionStart(
        ContentResolver resolver,
        Uri uri,
        String xmp,
        long size
    ) {
        // Returns -1 when neither marker is present. MicroVideoOffset counts from the end of the
        // file. For example, size 4,000,000 with offset 1,500,000 puts the video at 2,500,000.
        // Offsets of 1024 or less, or at least the file size, are ignored.
        if (!xmp.contains("MotionPhoto") && !xmp.contains("MicroVideo")) {
            return -1;
        }
        Matcher direct = Pattern.compile(
            "MicroVideoOffset(?:=\"|>)\\s*(\\d+)"
        ).matcher(xmp);
        if (size <= 0) {
            size = fileSize(resolver, uri);
        }
        if (direct.find() && size > 0) {
            long offset = Long.parseLong(direct.group(1));
            if (offset > 1024 && offset < size) {
                return size - offset;
            }
        }
        // Container:Item entries describe items stored one after another to the end of the file.
        // Walking them from the last entry and subtracting each Length from the size gives each
        // item's start. The first video met this way is returned.
        Matcher item = Pattern.compile("<[^>]*Container:Item\\b[^>]*>").matcher(xmp);
        List<long[]> lengths = new ArrayList<long[]>();
        List<Boolean> videos = new ArrayList<Boolean>();
        while (item.find()) {
            String tag = item.group();
            Matcher mime = Pattern.compile("Item:Mime=\"([^\"]+)\"").matcher(tag);
            Matcher length = Pattern.compile("Item:Length=\"(\\d+)\"").matcher(tag);
            if (!length.find()) {
                continue;
            }
            // Items without a Length, or with a non-positive one, are skipped and take no part in
            // the subtraction.
            long itemLength = Long.parseLong(length.group(1));
            if (itemLength <= 0) {
                continue;
            }
            lengths.add(new long[] { itemLength });
            videos.add(mime.find() && mime.group(1).contains("video"));
        }
        // For example, with size 3,200,000 and a last item of Length 1,000,000 marked video, end
        // becomes 2,200,000 and is returned. Lengths that add up to more than the file give -1.
        long end = size;
        for (int i = lengths.size() - 1; i >= 0; i--) {
            end -= lengths.get(i)[0];
            if (end < 0) {
                return -1;
            }
            if (videos.get(i)) {
                return end;
            }
        }
        return -1;
    }

    // 在流中查找内嵌 MP4 的 ftyp 盒，返回盒起始偏移，找不到时返回 -1
    private long scanFtyp(InputStream input) throws IOException {
        // Holds 64 KiB per read plus 16 bytes carried over from the previous chunk. offset is the
        // stream position of buffer[0].
        byte[] buffer = new byte[64 * 1024 + 16];
        int used = 0;
        long offset = 0;
        int read;
        while ((read = input.read(buffer, used, buffer.length - used)) >= 0) {
            int total = used + read;
            // Starts at index 4 because a box's 4-byte size precedes "ftyp". i + 8 <= total makes
            // sure the 4 brand bytes after it are in the buffer.
            for (int i = 4; i + 8 <= total; i++) {
                if (buffer[i] == 'f' &&
                    buffer[i + 1] == 't' &&
                    buffer[i + 2] == 'y' &&
                    buffer[i + 3] == 'p') {
                    long start = offset + i;
                    // Matches in the first 32 KiB are ignored, and the returned value is the box
                    // start, 4 bytes before "ftyp".
                    if (start > 32 * 1024 && isMp4Brand(buffer, i + 4)) {
                        return start - 4;
                    }
                }
            }
            // The last 16 bytes move to the front so a marker split across two reads is still
            // found; offset advances by the bytes dropped.
            used = Math.min(16, total);
            System.arraycopy(buffer, total - used, buffer, 0, used);
            offset += total - used;
        }
        return -1;
    }

    private boolean isMp4Brand(byte[] buffer, int offset) {
        // Refuses a brand that would run past the buffer.
        if (offset + 4 > buffer.length) {
            return false;
        }
        String brand = new String(
            buffer,
            offset,
            4,
            StandardCharsets.ISO_8859_1
        );
        // Compares the 4-byte major brand after "ftyp" against known MP4 brands and the mp4 and
        // M4V prefixes.
        return brand.equals("isom") ||
            brand.equals("iso2") ||
            brand.equals("iso5") ||
            brand.equals("iso6") ||
            brand.equals("mp41") ||
            brand.equals("mp42") ||
            brand.equals("avc1") ||
            brand.equals("dash") ||
            brand.equals("MSNV") ||
            brand.startsWith("mp4") ||
            brand.startsWith("M4V");
    }

    private byte[] readHead(
        ContentResolver resolver,
        Uri uri,
        int limit
    ) throws IOException {
        // Reads until limit bytes or end of stream, since one read may return fewer bytes. The
        // result is trimmed to the bytes actually read, so short files give a shorter array.
        try (InputStream input = openOriginal(resolver, uri)) {
            if (input == null) {
                return new byte[0];
            }
            byte[] buffer = new byte[limit];
            int used = 0;
            while (used < limit) {
                int read = input.read(buffer, used, limit - used);
                if (read < 0) {
                    break;
                }
                used += read;
            }
            byte[] head = new byte[used];
            System.arraycopy(buffer, 0, head, 0, used);
            return head;
        }
    }

    private InputStream openOriginal(
        ContentResolver resolver,
        Uri uri
    ) throws FileNotFoundException {
        // On API 29+ with media location granted, the original unredacted bytes are requested. Any
        // refusal or null result falls back to the normal stream.
        if (
            Build.VERSION.SDK_INT >= 29 &&
            b_2.a(
                getContext(),
                Manifest.permission.ACCESS_MEDIA_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                InputStream original = resolver.openInputStream(
                    MediaStore.setRequireOriginal(uri)
                );
                if (original != null) {
                    return original;
                }
            } catch (
                SecurityException | UnsupportedOperationException | FileNotFoundException ignored
            ) {
            }
        }
        // A null stream becomes IllegalStateException, so callers never see null from this method.
        InputStream input = resolver.openInputStream(uri);
        if (input == null) {
            throw new IllegalStateException("empty");
        }
        return input;
    }

    // Takes ownership of input and closes it on every path. Copies at most limit bytes, and
    // Long.MAX_VALUE copies the whole stream. For example, limit 40,000 reads 16,384, 16,384 and
    // then 7,232 bytes; the int cast is fine because the value is at most the buffer length.
    private void copyStream(
        InputStream input,
        File target,
        long limit
    ) throws IOException {
        if (input == null) {
            throw new IllegalStateException("empty");
        }
        try (
            InputStream source = input;
            FileOutputStream output = new FileOutputStream(target)
        ) {
            byte[] buffer = new byte[16 * 1024];
            long remaining = limit;
            int read;
            while (remaining > 0 && (read = source.read(buffer, 0, (int) Math.min(
                buffer.length,
                remaining
            ))) >= 0) {
                output.write(buffer, 0, read);
                remaining -= read;
            }
        }
    }

    private void writeBitmap(
        ContentResolver resolver,
        Uri uri,
        File target
    ) throws IOException {
        Bitmap bitmap = null;
        try (InputStream input = openOriginal(resolver, uri)) {
            // Decodes at full resolution and re-encodes as JPEG quality 90. A decode failure
            // throws so exportImage does not return an empty file.
            bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) {
                throw new IllegalStateException("decode");
            }
            try (FileOutputStream output = new FileOutputStream(target)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            }
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    // InputStream.skip may return 0 before end of stream, so a read is used then to make progress.
    // End of stream ends the loop silently with bytes still unskipped.
    private void skipFully(
        InputStream input,
        long bytes
    ) throws IOException {
        long remaining = bytes;
        byte[] scratch = new byte[16 * 1024];
        while (remaining > 0) {
            long skipped = input.skip(remaining);
            if (skipped > 0) {
                remaining -= skipped;
                continue;
            }
            int read = input.read(
                scratch,
                0,
                (int) Math.min(scratch.length, remaining)
            );
            if (read < 0) {
                break;
            }
            remaining -= read;
        }
    }

    private File writeThumb(
        ContentResolver resolver,
        Uri uri,
        long id
    ) {
        Bitmap bitmap = null;
        try {
            // On API 29+ loadThumbnail is asked for a 240x240 bound. Older versions choose image
            // or video MINI_KIND thumbnails by URI prefix.
            if (Build.VERSION.SDK_INT >= 29) {
                bitmap = resolver.loadThumbnail(
                    uri,
                    new Size(240, 240),
                    null
                );
            } else if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                    resolver,
                    id,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    null
                );
            } else {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                    resolver,
                    id,
                    MediaStore.Video.Thumbnails.MINI_KIND,
                    null
                );
            }
            // Any failure or missing bitmap returns null, which makes listPhotos drop the row.
            if (bitmap == null) {
                return null;
            }
            // One file per id, overwritten by each listing and written at JPEG quality 80.
            File thumb = new File(cacheDir(), "thumb-" + id + ".jpg");
            try (FileOutputStream output = new FileOutputStream(thumb)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            }
            return thumb;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    // 优先按拍摄时间排序，缺失时退回修改时间（秒转毫秒）
    private String captureSort() {
        // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, hence the * 1000 for rows
        // with no capture time. _ID DESC breaks ties so offset paging sees a stable order.
        return "CASE WHEN " + MediaStore.Files.FileColumns.DATE_TAKEN + " > 0 THEN " +
            MediaStore.Files.FileColumns.DATE_TAKEN +
            " ELSE " + MediaStore.Files.FileColumns.DATE_MODIFIED + " * 1000 END DESC, " +
            MediaStore.Files.FileColumns._ID + " DESC";
    }

    // The shape every export resolves with: a web-view URL, a display name and a MIME type.
    private JSObject fileResult(
        File file,
        String name,
        String mime
    ) {
        JSObject payload = new JSObject();
        payload.put("webPath", webPath(file));
        payload.put("name", name);
        payload.put("mime", mime);
        return payload;
    }

    private File cacheDir() {
        // Created on first use; each call checks again, so a cleared cache is recreated.
        File dir = new File(getContext().getCacheDir(), "album");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private String webPath(File file) {
        // Joins the bridge's local URL, Capacitor's "/_capacitor_file_" prefix and the absolute
        // path, so the web view can load the cached file.
        return getBridge().getLocalUrl() + "/_capacitor_file_" + file.getAbsolutePath();
    }

    private boolean hasPhotos() {
        Context context = getContext();
        // On API 33+ only image access counts. Video access is checked separately where video
        // names are needed.
        if (Build.VERSION.SDK_INT >= 33) {
            return b_2.a(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED;
        }
        // Below API 33 the storage permission counts, either from the direct check or from the
        // plugin's "storage" alias state.
        return b_2.a(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED ||
            getPermissionState("storage") == PermissionState.GRANTED;
    }

}
