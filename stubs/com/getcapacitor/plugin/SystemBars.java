// Stand-in for the Capacitor SystemBars plugin: called members only.
package com.getcapacitor.plugin;

public class SystemBars {
    public static u4.o1_2 c(SystemBars plugin, android.view.View view, u4.o1_2 insets) {
        return null;
    }
}
