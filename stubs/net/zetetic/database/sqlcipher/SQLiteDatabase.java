// Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android SQLiteDatabase): the real AAR ships Java
// classes whose native library is built for Android only, so this hands every call on to Android's own SQLite
// (Robolectric's). The file is not encrypted, but a digest of the key is kept in it, and an open with another key
// fails as SQLCipher's does. Arguments are bound by type (Long/Integer as integers, null as NULL), like SQLCipher.
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, byte[] password, Object cursorFactory,
                                                      Object errorHandler, Object databaseHook) {
        SQLiteDatabase db = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(password);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS standin_key (digest BLOB NOT NULL)");
        try (Cursor cursor = db.rawQuery("SELECT digest FROM standin_key")) {
            if (!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO standin_key (digest) VALUES (?)", new Object[] {digest});
            } else if (!Arrays.equals(cursor.getBlob(0), digest)) {
                db.close();
                throw new SQLiteException("file is not a database");
            }
        }
        return db;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, Object... args) {
        return db.rawQueryWithFactory((database, driver, editTable, query) -> {
            for (int i = 0; args != null && i < args.length; i++) {
                Object arg = args[i];
                if (arg == null) query.bindNull(i + 1);
                else if (arg instanceof Long || arg instanceof Integer || arg instanceof Short || arg instanceof Byte)
                    query.bindLong(i + 1, ((Number) arg).longValue());
                else if (arg instanceof Boolean) query.bindLong(i + 1, (Boolean) arg ? 1 : 0);
                else if (arg instanceof Number) query.bindDouble(i + 1, ((Number) arg).doubleValue());
                else if (arg instanceof byte[]) query.bindBlob(i + 1, (byte[]) arg);
                else query.bindString(i + 1, arg.toString());
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
