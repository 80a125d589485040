/*
 * Robolectric tests of the AlbumLibrary plugin, called through the real MainActivity bridge in the
 * same way the web page calls it. Each test fills AlbumHost's media store with files of a given
 * kind and capture time and answers the three-permission media request. It then checks list paging
 * and categories, load exports, flash re-encoding, motion-photo probing and marking. The private
 * scanFtyp and motionStart helpers are reached by reflection and fed hand-built byte arrays and
 * XMP text. A call only succeeds once the permission is granted; until then list stays pending on
 * the prompt.
 */
package com.xq.app;

import static android.Manifest.permission.ACCESS_MEDIA_LOCATION;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import com.xq.app.host.AlbumHost;
import com.xq.app.host.Page;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** AlbumLibrary list (with the permission prompt), load, prepareFlash, probe and mark on the stand-in media store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumLibraryPluginTest {
    /**
     * The exact permissions the plugin must request, in this order, because assertArrayEquals also
     * compares order.
     */
    private static final String[] MEDIA = { READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, ACCESS_MEDIA_LOCATION };
    private MainActivity activity;
    private Page page;

    /**
     * The media store is prepared before the activity is built. limitAndOffsetAreClamped relies on
     * row ids starting at 1 in each test, so its 81st row has id 81.
     */
    @Before
    public void start() {
        AlbumHost.mediaStore();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity.getBridge());
    }

    /**
     * Uses AlbumHost's canned bytes for the kind, for example a GIF or a motion photo.
     */
    private long add(String kind, long taken) throws Exception {
        return add(kind, AlbumHost.bytes(kind), taken);
    }

    /**
     * Inserts a row named like "jpeg-1000.bin" with the kind's mime type and returns the row id
     * parsed from the returned content URI. The plugin takes that id as a string.
     */
    private long add(String kind, byte[] bytes, long taken) throws Exception {
        return ContentUris.parseId(AlbumHost.addMedia(activity, kind + "-" + taken + ".bin", AlbumHost.mimeOf(kind), bytes, taken));
    }

    /**
     * Synchronous call that returns the bridge's reply message. It is only useful once the
     * permission has been answered; before that, post and await are needed.
     */
    private JSONObject call(String method, String data) throws Exception {
        return page.call("AlbumLibrary", method, new JSONObject(data));
    }

    /**
     * Unwraps a successful reply; the full message appears in the assertion text if the call
     * failed.
     */
    private static JSONObject data(JSONObject message) throws Exception {
        assertTrue(message.toString(), message.getBoolean("success"));
        return message.getJSONObject("data");
    }

    private static String error(JSONObject message) throws Exception {
        assertFalse(message.toString(), message.getBoolean("success"));
        return message.getJSONObject("error").getString("message");
    }

    /**
     * Turns a page of items into id strings and appends "*" where the given flag is true, so a GIF
     * with live set reads as, for example, "5*". It also requires every item's thumbnail file to
     * be non-empty.
     */
    private static List<String> ids(JSONObject list, String flag) throws Exception {
        JSONArray items = list.getJSONArray("items");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            assertTrue(file(item, "thumb").length() > 0);
            ids.add(item.getString("id") + (item.getBoolean(flag) ? "*" : ""));
        }
        return ids;
    }

    private static File file(JSONObject result, String key) throws Exception {
        return new File(result.getString(key).replace("https://localhost/_capacitor_file_", ""));
    }

    private static byte[] bytes(JSONObject result) throws Exception {
        return Files.readAllBytes(file(result, "webPath").toPath());
    }

    @Test
    public void listAsksForPermissionThenPagesNewestFirstByCategory() throws Exception {
        long jpeg = add("jpeg", 1000), video = add("mp4", 2000), webp = add("webp-animated", 3000);
        long motion = add("motion", 4000), gif = add("gif", 5000);
        // Posted rather than called, so the reply can stay pending while the permission prompt is
        // open; the 200 ms await returns null.
        String denied = page.post("AlbumLibrary", "list", new JSONObject());
        assertNull(page.await(denied, 200));
        assertArrayEquals(MEDIA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Denying the request rejects the pending list with the permission message.
        AlbumHost.answer(activity, false, MEDIA);
        assertEquals("需要相册权限才能选择照片", error(page.await(denied, 1000)));

        // A later list asks again, since the earlier denial was not remembered as granted.
        String asked = page.post("AlbumLibrary", "list", new JSONObject("{limit:3}"));
        assertNull(page.await(asked, 200));
        AlbumHost.answer(activity, true, MEDIA);
        // Newest capture first: gif (5000), motion (4000), webp (3000), cut at limit 3.
        JSONObject first = data(page.await(asked, 5000));
        // Outside a category only GIFs are flagged live.
        assertEquals(Arrays.asList(gif + "*", motion + "", webp + ""), ids(first, "live"));
        // next is offset plus the items returned (0 + 3); hasMore is true because two rows remain.
        // The second page returns 2 rows, so next is 5 and hasMore is false.
        assertEquals(3, first.getInt("next"));
        assertTrue(first.getBoolean("hasMore"));
        JSONObject second = data(call("list", "{limit:3, offset:3}"));
        assertEquals(Arrays.asList(video + "*", jpeg + ""), ids(second, "video"));
        assertEquals(5, second.getInt("next"));
        assertFalse(second.getBoolean("hasMore"));

        // Inside the animated category the motion photo and the animated WebP are also flagged
        // live, and the still JPEG and the video are left out.
        assertEquals(Arrays.asList(gif + "*", motion + "*", webp + "*"), ids(data(call("list", "{category:'animated'}")), "live"));
        assertEquals(Arrays.asList(jpeg + ""), ids(data(call("list", "{category:'image'}")), "live"));
        JSONObject videos = data(call("list", "{category:'video'}"));
        assertEquals(Arrays.asList(video + "*"), ids(videos, "video"));
        // The reply echoes the category it was filtered by.
        assertEquals("video", videos.getString("category"));
    }

    @Test
    public void limitAndOffsetAreClamped() throws Exception {
        AlbumHost.answer(activity, true, MEDIA);
        byte[] small = AlbumHost.image(8, 8, Bitmap.CompressFormat.JPEG);
        for (int i = 1; i <= 81; i++) add("jpeg", small, i * 1000L);
        // limit 0 is raised to 1 and offset -4 to 0, so only the newest row (id 81) comes back,
        // and next is 1.
        JSONObject one = data(call("list", "{limit:0, offset:-4}"));
        assertEquals(1, one.getJSONArray("items").length());
        assertEquals("81", one.getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals(1, one.getInt("next"));
        // limit 500 is capped at 80. With 81 rows, next is 80 and hasMore stays true for the one
        // left.
        JSONObject most = data(call("list", "{limit:500}"));
        assertEquals(80, most.getJSONArray("items").length());
        assertEquals(80, most.getInt("next"));
        assertTrue(most.getBoolean("hasMore"));
    }

    @Test
    public void captureSortUsesTakenElseModifiedTimesThousandThenNewestId() throws Exception {
        AlbumHost.answer(activity, true, MEDIA);
        // early and twin share a taken time of 1_500_000, and untaken has none.
        long early = add("jpeg", 1_500_000), late = add("jpeg", 2_500_000), untaken = add("jpeg", 0), twin = add("jpeg", 1_500_000);
        ContentValues modified = new ContentValues();
        // DATE_MODIFIED is in seconds, so 2000 becomes 2_000_000 ms. That places untaken between
        // late (2_500_000) and the twins. Of the twins, twin has the higher id and comes first.
        modified.put(MediaStore.MediaColumns.DATE_MODIFIED, 2000);
        activity.getContentResolver().update(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, untaken), modified, null, null);
        // One row a page, so the order is the cursor's and not the page's re-sort.
        List<String> order = new ArrayList<>();
        for (int offset = 0; offset < 4; offset++) order.addAll(ids(data(call("list", "{limit:1, offset:" + offset + "}")), "video"));
        assertEquals(Arrays.asList(late + "", untaken + "", twin + "", early + ""), order);
    }

    @Test
    public void loadExportsImageLiveGifVideoMotionClipAndAvatar() throws Exception {
        AlbumHost.answer(activity, true, MEDIA);
        long jpeg = add("jpeg", 1), gif = add("gif", 2), video = add("mp4", 3), motion = add("motion", 4);
        // A plain JPEG is exported byte for byte as "still-<id>.jpg" and is not detected as live.
        JSONObject still = data(call("load", "{id:'" + jpeg + "'}"));
        assertEquals("still-" + jpeg + ".jpg", still.getString("name"));
        assertFalse(still.getBoolean("detectedLive"));
        assertArrayEquals(AlbumHost.bytes("jpeg"), bytes(still));
        // live:true exports the GIF's own bytes. Without it, the GIF comes back as a JPEG still.
        JSONObject live = data(call("load", "{id:'" + gif + "', live:true}"));
        assertEquals("image/gif", live.getString("mime"));
        assertArrayEquals(AlbumHost.GIF, bytes(live));
        assertEquals("image/jpeg", data(call("load", "{id:'" + gif + "'}")).getString("mime"));
        // video:true exports the clip under "video-<id>.mp4" with its bytes unchanged.
        JSONObject clip = data(call("load", "{id:'" + video + "', video:true}"));
        assertEquals("video-" + video + ".mp4", clip.getString("name"));
        assertArrayEquals(AlbumHost.mp4(40000), bytes(clip));
        // The motion photo splits at size - MicroVideoOffset: the clip is the MP4, the still everything before it.
        byte[] whole = AlbumHost.bytes("motion");
        assertArrayEquals(AlbumHost.mp4(40000), bytes(data(call("load", "{id:'" + motion + "', live:true}"))));
        JSONObject motionStill = data(call("load", "{id:'" + motion + "'}"));
        assertTrue(motionStill.getBoolean("detectedLive"));
        assertArrayEquals(Arrays.copyOf(whole, whole.length - 40000), bytes(motionStill));
        // avatar:true re-encodes the image to a width of 640 under "avatar-<id>.jpg".
        JSONObject avatar = data(call("load", "{id:'" + jpeg + "', avatar:true}"));
        assertEquals("avatar-" + jpeg + ".jpg", avatar.getString("name"));
        Bitmap decoded = BitmapFactory.decodeFile(file(avatar, "webPath").getPath());
        assertEquals(640, decoded.getWidth());
        // Without an id, load rejects with the missing-photo message.
        assertEquals("缺少照片", error(call("load", "{}")));
    }

    @Test
    public void prepareFlashReencodesJpegWithinSixteenHundredAndRefusesPng() throws Exception {
        AlbumHost.answer(activity, true, MEDIA);
        // A 2000x1000 JPEG is scaled to fit 1600 with its 2:1 ratio kept, giving 1600x800, while a
        // PNG is refused.
        long big = add("jpeg", AlbumHost.image(2000, 1000, Bitmap.CompressFormat.JPEG), 1), png = add("png", 2);
        JSONObject flash = data(call("prepareFlash", "{id:'" + big + "'}"));
        assertEquals("flash-" + big + ".jpg", flash.getString("name"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file(flash, "webPath").getPath(), size);
        assertEquals("image/jpeg", size.outMimeType);
        assertEquals(1600, size.outWidth);
        assertEquals(800, size.outHeight);
        assertEquals("无法准备闪照", error(call("prepareFlash", "{id:'" + png + "'}")));
    }

    @Test
    public void probeTellsMotionPhotoFromPlain() throws Exception {
        AlbumHost.answer(activity, true, MEDIA);
        long motion = add("motion", 1), plain = add("jpeg", 2);
        // No XMP: only the ftyp scan past the first 32 KB finds the video.
        long bare = add("jpeg", AlbumHost.motion(AlbumHost.bytes("jpeg"), AlbumHost.mp4(40000), false), 3);
        // The canned motion photo is found through its XMP, and the plain JPEG has neither XMP nor
        // a late ftyp box.
        assertTrue(data(call("probe", "{id:'" + motion + "'}")).getBoolean("live"));
        assertFalse(data(call("probe", "{id:'" + plain + "'}")).getBoolean("live"));
        assertTrue(data(call("probe", "{id:'" + bare + "'}")).getBoolean("live"));
    }

    @Test
    public void markReturnsTheAnimatedIds() throws Exception {
        AlbumHost.answer(activity, true, MEDIA);
        long jpeg = add("jpeg", 1), gif = add("gif", 2), webp = add("webp-animated", 3), motion = add("motion", 4);
        // The unknown id "x" and the empty id are skipped without failing the call. The reply
        // keeps the animated ids in input order, including the motion photo.
        JSONObject marked = data(call("mark", "{ids:['" + jpeg + "','" + gif + "','x','" + webp + "','','" + motion + "'], names:['a.jpg']}"));
        assertEquals(new JSONArray(Arrays.asList(gif + "", webp + "", motion + "")).toString(), marked.getJSONArray("ids").toString());
    }

    /**
     * scanFtyp is private, so it is called by reflection on a stream over the bytes. It returns a
     * file offset, or -1 when nothing is found.
     */
    private long scanFtyp(byte[] bytes) {
        AlbumLibraryPlugin plugin = new AlbumLibraryPlugin();
        return ReflectionHelpers.callInstanceMethod(plugin, "scanFtyp", ClassParameter.from(InputStream.class, new ByteArrayInputStream(bytes)));
    }

    /**
     * A zero-filled array with "ftyp" and a four-letter brand at offset at, plus trailing room.
     * The box starts four bytes earlier, at its size field.
     */
    private static byte[] withBox(int at, String brand) {
        byte[] bytes = new byte[at + 40];
        System.arraycopy(("ftyp" + brand).getBytes(), 0, bytes, at, 8);
        return bytes;
    }

    @Test
    public void scanFtypFindsMp4BoxPastFirst32KbAcrossReads() {
        // The tag at 40_000 gives a box start of 40_000 - 4 = 39_996.
        assertEquals(39_996, scanFtyp(withBox(40_000, "isom")));
        // The tag straddles the first 64 KB + 16 read; the carried 16 bytes still find it.
        assertEquals(65_546, scanFtyp(withBox(65_550, "mp42")));
        // A box inside the first 32 KB is not reported, and neither is a non-MP4 brand such as
        // heic.
        assertEquals(-1, scanFtyp(withBox(1_000, "isom")));
        assertEquals(-1, scanFtyp(withBox(40_000, "heic")));
    }

    /**
     * The resolver and URI are null, so only the XMP text and the file size decide the result: a
     * byte offset, or -1.
     */
    private long motionStart(String xmp, long size) {
        return ReflectionHelpers.callInstanceMethod(new AlbumLibraryPlugin(), "motionStart",
            ClassParameter.from(android.content.ContentResolver.class, null), ClassParameter.from(Uri.class, null),
            ClassParameter.from(String.class, xmp), ClassParameter.from(long.class, size));
    }

    @Test
    public void motionOffsetCountsBackFromEndOrStacksContainerItems() {
        // Attribute and element forms both count back from the end: 3_000_000 - 1_200_000 =
        // 1_800_000.
        assertEquals(1_800_000, motionStart("GCamera:MicroVideo=\"1\" GCamera:MicroVideoOffset=\"1200000\"", 3_000_000));
        assertEquals(1_800_000, motionStart("<GCamera:MicroVideoOffset> 1200000</GCamera:MicroVideoOffset>", 3_000_000));
        // An offset of 1000, an offset equal to the size and a bare Offset attribute all give -1.
        assertEquals(-1, motionStart("MicroVideoOffset=\"1000\"", 3_000_000));
        assertEquals(-1, motionStart("MicroVideoOffset=\"3000000\"", 3_000_000));
        assertEquals(-1, motionStart("Offset=\"1200000\"", 3_000_000));
        String container = "MotionPhoto <Container:Item Item:Mime=\"image/jpeg\"/><Container:Item Item:Mime=\"video/mp4\" Item:Length=\"1500000\"/>";
        // The video item's length counts back from the end: 4_000_000 - 1_500_000 = 2_500_000. In
        // a 1_000_000-byte file that length does not fit, so the result is -1.
        assertEquals(2_500_000, motionStart(container, 4_000_000));
        assertEquals(-1, motionStart(container, 1_000_000));
    }
}
