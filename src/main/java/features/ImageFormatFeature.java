/*
 * A camera feature that reports the IMAGE_FORMAT kind with a fixed output format code of 1.
 * toString maps that code to a name.
 */
package features;

import core.Feature;

public final class ImageFormatFeature extends Feature {
    public final int outputFormat;

    public final FeatureKind formatKind;

    {
        outputFormat = 1;
        formatKind   = FeatureKind.IMAGE_FORMAT;
    }

    @Override
    public final FeatureKind kind() {
        return formatKind;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("ImageFormatFeature");
        builder.append("(");
        builder.append("imageCaptureOutputFormat");
        builder.append("=");

        // Code 0 prints JPEG and code 1 prints JPEG_R. Any other code prints as UNDEFINED(n). With
        // the fixed code of 1, the output is
        // "ImageFormatFeature(imageCaptureOutputFormat=JPEG_R)".
        switch (outputFormat) {
            case 0:
                builder.append("JPEG");
                break;
            case 1:
                builder.append("JPEG_R");
                break;
            default: {
                StringBuilder sub = new StringBuilder();

                sub.append("UNDEFINED");
                sub.append("(");
                sub.append(outputFormat);
                sub.append(")");

                builder.append(sub.toString());
            }
        }

        builder.append(")");

        return builder.toString();
    }
}
