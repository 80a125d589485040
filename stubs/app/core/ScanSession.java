// Stand-in for ML Kit (scanner session logger): only the members the code calls.
package app.core;

import java.util.HashMap;
import java.util.Map;

public class ScanSession {
    public Map<Object, Object> trackers = new HashMap<>();
    public Map<Object, Object> lastDispatch = new HashMap<>();

    public boolean shouldDispatch(ScanEvent event, long time) { return false; }
}
