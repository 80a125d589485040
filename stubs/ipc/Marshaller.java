// Stand-in for Play Services parcel codec (writeOptions).
package ipc;

import android.os.Parcel;

public class Marshaller {
    public static int VERSION;

    public static void writeOptions(Parcel parcel, clients.Options options) {}
}
