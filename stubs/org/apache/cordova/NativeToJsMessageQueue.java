// Stand-in for Cordova NativeToJsMessageQueue (OnlineEventsBridgeMode fields).
package org.apache.cordova;

public class NativeToJsMessageQueue {
    public static class OnlineEventsBridgeMode {
        public Object a;
        public boolean b;
        public boolean c;
    }
}
