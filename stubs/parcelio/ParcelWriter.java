// Stand-in for Play Services SafeParcelWriter: only the members the code calls.
package parcelio;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelWriter {
    public static int beginHeader(Parcel dest, int id) { return 0; }

    public static void writeHeader(Parcel dest, int id, int size) {}

    public static void writeParcelable(Parcel dest, int id, Parcelable value, int flags) {}

    public static void finishHeader(Parcel dest, int start) {}
}
