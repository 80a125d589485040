/*
 * Saves a JPEG poster, sent from the web layer as a base64 data URL, into the device's Pictures/云笺
 * album. save checks the prefix and length and, below API 29, requests write permission,
 * continuing through albumPermissionResult once it is granted. saveToAlbum then lets only one save
 * run at a time, on a background thread. The worker decodes the data and checks the JPEG header,
 * inserts a MediaStore row, writes the bytes, publishes the row on API 29+ and resolves. Any
 * failure deletes the inserted row and rejects with one generic message.
 */
package com.xq.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(
    name = "PosterStorage",
    permissions = {
        @Permission(
            alias = "legacyAlbum",
            strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }
        )
    }
)
public class PosterStoragePlugin extends Plugin {
    private static final String PREFIX = "data:image/jpeg;base64,";
    // The limit applies to the whole data URL in characters; after the 23-character prefix, about
    // 12,000,000 base64 characters decode to roughly 9,000,000 bytes.
    private static final int MAX_DATA_URL_LENGTH = 12_000_000;

    // True while a save runs; compareAndSet in saveToAlbum lets only one worker start at a time,
    // and the worker's finally block clears it.
    private final AtomicBoolean saving = new AtomicBoolean();

    @PluginMethod
    public void save(PluginCall call) {
        // A missing dataUrl becomes empty, which fails the prefix check and is rejected at once.
        String dataUrl = call.getString("dataUrl", "");
        if (!dataUrl.startsWith(PREFIX) || dataUrl.length() > MAX_DATA_URL_LENGTH) {
            call.reject("海报数据无效", null, null);
            return;
        }

        // Android 10 以下写入公共相册需要存储权限
        if (Build.VERSION.SDK_INT < 29 && getPermissionState("legacyAlbum") != PermissionState.GRANTED) {
            // Capacitor keeps the call and passes it to albumPermissionResult once the user
            // answers.
            requestPermissionForAlias("legacyAlbum", call, "albumPermissionResult");
            return;
        }

        saveToAlbum(call);
    }

    @PermissionCallback
    private void albumPermissionResult(PluginCall call) {
        if (getPermissionState("legacyAlbum") != PermissionState.GRANTED) {
            call.reject("未获得保存照片权限，请在设置中允许后重试", null, null);
            return;
        }
        saveToAlbum(call);
    }

    private void saveToAlbum(PluginCall call) {
        // A second save while one is running is rejected, not queued.
        if (!saving.compareAndSet(false, true)) {
            call.reject("海报正在保存，请稍候", null, null);
            return;
        }

        // Decoding and writing run off the calling thread, and the worker resolves or rejects the
        // call.
        new Thread(() -> saveToAlbumWorker(call), "poster-album-save").start();
    }

    private void saveToAlbumWorker(PluginCall call) {
        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = null;
        try {
            // Reads the URL from the call again; it has already passed the checks in save.
            // Malformed base64 makes decode throw IllegalArgumentException, and the catch below
            // turns that into a rejection.
            String dataUrl = call.getString("dataUrl", "");
            byte[] bytes = Base64.decode(dataUrl.substring(PREFIX.length()), Base64.DEFAULT);
            // 校验 JPEG 文件头 FF D8 FF
            if (
                bytes.length < 3 ||
                (bytes[0] & 0xff) != 0xff ||
                (bytes[1] & 0xff) != 0xd8 ||
                (bytes[2] & 0xff) != 0xff
            ) {
                throw new IllegalArgumentException("海报格式无效");
            }

            String kind = call.getString("kind", null);
            // Only kind "profile-card" selects the first prefix; any other value, including a
            // missing one, gets the second. The random UUID keeps file names from colliding.
            String prefix =
                "profile-card".equals(kind) ? "云笺名片-" : "云笺邀请海报-";
            String fileName = prefix + UUID.randomUUID() + ".jpg";

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/云笺"
                );
                // IS_PENDING set to 1 keeps the new item hidden from other apps until the bytes
                // are written and the flag is cleared below.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            } else {
                // Below API 29 the file path goes through the DATA column, so the album folder has
                // to exist first.
                File directory = new File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    ),
                    "云笺"
                );
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IllegalStateException("无法创建相册目录");
                }
                values.put(
                    MediaStore.Images.Media.DATA,
                    new File(directory, fileName).getAbsolutePath()
                );
            }

            uri = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            );
            if (uri == null) throw new IllegalStateException("无法创建相册图片");

            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null) {
                    throw new IllegalStateException("无法写入相册图片");
                }
                stream.write(bytes);
            }

            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues publish = new ContentValues();
                publish.put(MediaStore.Images.Media.IS_PENDING, 0);
                // An update count other than 1 counts as a failure, which sends control to the
                // catch and deletes the row.
                if (resolver.update(uri, publish, null, null) != 1) {
                    throw new IllegalStateException("无法完成相册保存");
                }
            }

            JSObject result = new JSObject();
            result.put("saved", true);
            call.resolve(result);
        } catch (Exception error) {
            // 失败时删掉已插入的半成品记录
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception ignored) {}
            }
            call.reject(
                "保存海报失败，请检查相册权限和手机剩余空间",
                null,
                null
            );
        } finally {
            // Runs on every outcome, so a failed save does not block later ones.
            saving.set(false);
        }
    }
}
