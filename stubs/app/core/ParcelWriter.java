// Stand-in for ML Kit SafeParcelWriter: only the members the code calls.
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Every method here writes nothing to the parcel and beginObjectHeader returns 0, unlike
 * SafeParcelWriter.
 */
public class ParcelWriter {
    public static int beginObjectHeader(Parcel dest, int id) { return 0; }

    public static void writeHeader(Parcel dest, int id, int size) {}

    public static void writeString(Parcel dest, int id, String value) {}

    public static void writeTypedArray(Parcel dest, int id, Parcelable[] values, int flags) {}

    public static void writeParcelable(Parcel dest, int id, Parcelable value, int flags) {}

    public static void writeByteArray(Parcel dest, int id, byte[] value) {}

    public static void endObjectHeader(Parcel dest, int start) {}
}
