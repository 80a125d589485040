// Stand-in for Play Services IStatusCallback binder stub.
package clients;

import android.os.Binder;

public class StatusCallback extends Binder {
    public StatusCallback(int kind, tasks.RpcTaskSource source) {}
}
