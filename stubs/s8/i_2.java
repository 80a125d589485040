// Stand-in for Firebase datatransport (SQLiteEventStore): called members only.
package s8;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class i_2 implements c_2, d_2 {
    public Clock b;
    public Config d;

    public SQLiteDatabase b() {
        return null;
    }

    public void j(long count, o8.c_2 reason, String logSource) {
    }

    public Iterable g(ab.b_2 function) {
        return null;
    }

    /**
     * Skips the function and returns null; the real store applies it and closes the cursor.
     */
    public static Object t(Cursor cursor, com.getcapacitor.i_2 function) {
        return null;
    }

    public static class Clock {
        public long e() {
            return 0L;
        }
    }

    public static class Config {
        public long d;
    }
}
