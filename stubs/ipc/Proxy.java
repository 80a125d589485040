// Stand-in for Play Services BaseProxy (descriptor, transact).
package ipc;

import android.os.Parcel;

public class Proxy {
    public String descriptor;

    public void transact(Parcel data, int code) {}
}
