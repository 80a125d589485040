// Stand-in for CameraX (StreamSpec): only the constructor the code calls.
package camera;

import android.util.Range;
import android.util.Size;

public class StreamSpecification {
    public StreamSpecification(Size resolution, Size originalConfiguredResolution, app.callbacks.DynamicRangeSpec dynamicRange,
            Integer sessionType, Range expectedFrameRateRange, StreamOptions implementationOptions, Boolean zslDisabled) {}
}
