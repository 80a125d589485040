/*
 * A camera feature that reports the FPS_RANGE kind. It holds a shared static range of 30–30 and
 * fixed per-instance minFps and maxFps of 60. toString prints only the instance values, for
 * example "FpsRangeFeature(minFps=60, maxFps=60)".
 */
package features;

import android.util.Range;

import core.Feature;

public final class FpsRangeFeature extends Feature {
    public static final Range fpsRange;

    static {
        fpsRange = new Range(30, 30);
    }

    public final int minFps;

    public final int maxFps;

    public final FeatureKind featureKind;

    {
        minFps      = 60;
        maxFps      = 60;
        featureKind = FeatureKind.FPS_RANGE;
    }

    @Override
    public final FeatureKind kind() {
        return featureKind;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("FpsRangeFeature");
        builder.append("(");
        builder.append("minFps=");
        builder.append(minFps);
        builder.append(", ");
        builder.append("maxFps=");
        builder.append(maxFps);
        builder.append(")");

        return builder.toString();
    }
}
