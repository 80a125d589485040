// Stand-in for the device's media store (MediaProvider, authority "media"): rows in Android's SQLite, files in a folder.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    // Rows are kept in an in-memory database, so they vanish when the provider is created again
    // while their files stay on disk; the device's store keeps them.
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, mime_type TEXT, media_type INTEGER,"
        + " _size INTEGER DEFAULT 0, _display_name TEXT, datetaken INTEGER, date_modified INTEGER,"
        + " date_added INTEGER, relative_path TEXT, is_pending INTEGER DEFAULT 0, _data TEXT)");
    return true;
  }

  /** content://media/external/{images/media|video/media|file}[/id]: the table, the item id and the caller's selection. */
  private String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
    List<String> seg = uri.getPathSegments();
    String kind = seg.size() > 1 ? seg.get(1) : "file";
    // Only images and video are told apart. Any other collection, such as audio or downloads,
    // matches every row here, whereas the device's store limits each collection to its own media
    // type.
    String where = "images".equals(kind) ? "media_type=1" : "video".equals(kind) ? "media_type=3" : "1=1";
    if (isItem(uri)) {
      where += " AND _id=?";
      args.add(uri.getLastPathSegment());
    }
    if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
    return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    List<String> args = new ArrayList<>();
    String where = where(uri, selection, selectionArgs, args);
    return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
  }

  @Override
  public String getType(Uri uri) {
    if (!isItem(uri)) return "vnd.android.cursor.dir/media";
    try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    ContentValues row = new ContentValues(values);
    String mime = row.getAsString("mime_type");
    boolean video = uri.getPathSegments().contains("video") || (mime != null && mime.startsWith("video/"));
    long now = System.currentTimeMillis();
    if (!row.containsKey("media_type")) row.put("media_type", video ? 3 : 1);
    if (!row.containsKey("date_added")) row.put("date_added", now / 1000);
    if (!row.containsKey("date_modified")) row.put("date_modified", now / 1000);
    if (!row.containsKey("relative_path")) row.put("relative_path", video ? "Movies/" : "Pictures/");
    String relative = row.getAsString("relative_path");
    File folder = new File(Environment.getExternalStorageDirectory(), relative);
    File file = new File(folder, row.getAsString("_display_name"));
    if (row.containsKey("_data")) {
      file = new File(row.getAsString("_data"));
    } else if (file.exists()) {
      // A taken name gets the current time in milliseconds put in front of it. The device's store
      // appends a number such as " (1)" to the display name instead. The stored _display_name is
      // left unchanged here.
      file = new File(folder, now + "-" + file.getName());
    }
    try {
      file.getParentFile().mkdirs();
      file.createNewFile();
    } catch (IOException e) {
      return null;
    }
    row.put("_data", file.getAbsolutePath());
    long id = db.insert("files", null, row);
    return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    List<String> args = new ArrayList<>();
    String where = where(uri, selection, selectionArgs, args);
    // Like the real store, a change (such as clearing IS_PENDING) rescans the file's size.
    try (Cursor c = db.query("files", new String[] { "_id", "_data" }, where, args.toArray(new String[0]), null, null, null)) {
      while (c.moveToNext()) {
        ContentValues row = new ContentValues(values);
        row.put("_size", new File(c.getString(1)).length());
        db.update("files", row, "_id=?", new String[] { c.getString(0) });
      }
      return c.getCount();
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    List<String> args = new ArrayList<>();
    String where = where(uri, selection, selectionArgs, args);
    try (Cursor c = db.query("files", new String[] { "_data" }, where, args.toArray(new String[0]), null, null, null)) {
      while (c.moveToNext()) new File(c.getString(0)).delete();
    }
    return db.delete("files", where, args.toArray(new String[0]));
  }

  private static boolean isItem(Uri uri) {
    String last = uri.getLastPathSegment();
    return last != null && last.matches("\\d+");
  }

  private File file(Uri uri) throws FileNotFoundException {
    try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
      if (!isItem(uri) || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
      return new File(c.getString(0));
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  /** ContentResolver.loadThumbnail asks for EXTRA_SIZE: a JPEG of the image scaled down, or a gray frame for what does not decode (videos). */
  @Override
  public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal)
      throws FileNotFoundException {
    Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
    if (size == null) return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
    File source = file(uri);
    Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
    if (bitmap == null) {
      bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.GRAY);
    }
    float scale = Math.min(1f, Math.min((float) size.x / bitmap.getWidth(), (float) size.y / bitmap.getHeight()));
    bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    File thumb = new File(getContext().getCacheDir(), "media-thumb-" + ContentUris.parseId(uri) + ".jpg");
    try (FileOutputStream out = new FileOutputStream(thumb)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
    } catch (IOException e) {
      throw new FileNotFoundException(e.toString());
    }
    return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0,
        AssetFileDescriptor.UNKNOWN_LENGTH);
  }
}
