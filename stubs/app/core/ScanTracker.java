// Stand-in for ML Kit (per-event tracker): only the member the code calls.
package app.core;

import java.util.HashMap;
import java.util.Map;

public class ScanTracker {
    public Map<Object, Object> timesByListener = new HashMap<>();
}
