// Stand-in for Firebase Messaging WithinAppServiceConnection.BindRequest (intent, completer).
package messaging;

import android.content.Intent;

public class IntentTimeout {
    public Intent intent;
    public Completer completer;

    public static class Completer {
        public void setResult(Object result) {}
    }
}
