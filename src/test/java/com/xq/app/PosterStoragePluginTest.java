package com.xq.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;
import com.xq.app.host.AlbumHost;
import com.xq.app.host.Page;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** PosterStorage.save puts a JPEG data URL into the album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosterStoragePluginTest {
    private MainActivity activity;
    private Page page;

    @Before
    public void start() {
        AlbumHost.mediaStore();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity.getBridge());
    }

    private static JSONObject save(String prefix, byte[] bytes, String kind) throws Exception {
        return new JSONObject().put("dataUrl", prefix + Base64.encodeToString(bytes, Base64.NO_WRAP)).put("kind", kind);
    }

    private static String answer(JSONObject message) throws Exception {
        return message.getBoolean("success") ? message.getJSONObject("data").toString() : message.getJSONObject("error").getString("message");
    }

    private int rows() {
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void saveInsertsOnePublishedJpegInPicturesFolder() throws Exception {
        byte[] jpeg = AlbumHost.image(40, 30, Bitmap.CompressFormat.JPEG);
        assertEquals("{\"saved\":true}", answer(page.call("PosterStorage", "save", save("data:image/jpeg;base64,", jpeg, "profile-card"))));
        String[] columns = { "_display_name", "mime_type", "is_pending", "relative_path", "_data" };
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertTrue(row.getString(0), row.getString(0).matches("云笺名片-[0-9a-f-]{36}\\.jpg"));
            assertEquals(Arrays.asList("image/jpeg", "0", "Pictures/云笺"), Arrays.asList(row.getString(1), row.getString(2), row.getString(3)));
            assertArrayEquals(jpeg, Files.readAllBytes(new File(row.getString(4)).toPath()));
        }
    }

    @Test
    public void refusesPngAndNonJpegBytes() throws Exception {
        byte[] png = AlbumHost.image(4, 4, Bitmap.CompressFormat.PNG);
        assertEquals("海报数据无效", answer(page.call("PosterStorage", "save", save("data:image/png;base64,", png, null))));
        // The JPEG prefix over PNG bytes fails the FF D8 FF header check.
        assertEquals("保存海报失败，请检查相册权限和手机剩余空间",
            answer(page.call("PosterStorage", "save", save("data:image/jpeg;base64,", png, null))));
        assertEquals(0, rows());
    }

    @Test
    public void secondSaveWhileOneRunsIsRefused() throws Exception {
        byte[] big = Arrays.copyOf(AlbumHost.image(40, 30, Bitmap.CompressFormat.JPEG), 6_000_000);
        String first = page.post("PosterStorage", "save", save("data:image/jpeg;base64,", big, null));
        String second = page.post("PosterStorage", "save", save("data:image/jpeg;base64,", Arrays.copyOf(big, 100), null));
        assertEquals("海报正在保存，请稍候", answer(page.await(second, 10000)));
        assertEquals("{\"saved\":true}", answer(page.await(first, 20000)));
        assertEquals(1, rows());
    }
}
