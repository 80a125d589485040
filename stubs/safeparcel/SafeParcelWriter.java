// Stand-in for Play Services SafeParcelWriter: only the members the code calls.
package safeparcel;

import android.os.Parcel;

public class SafeParcelWriter {
    public static int beginObjectHeader(Parcel dest, int id) { return 0; }

    public static void writeString(Parcel dest, int id, String value) {}

    public static void writeFieldHeader(Parcel dest, int id, int size) {}

    public static void finishObjectHeader(Parcel dest, int start) {}
}
