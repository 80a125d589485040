// Stand-in for Firebase datatransport (merged row handler; not Capacitor): called members only.
package com.getcapacitor;

public class i_2 {
    public i_2(s8.i_2 store, java.util.HashMap map, ya.s_2 builder, int kind) {
    }

    public void a() {
    }
}
