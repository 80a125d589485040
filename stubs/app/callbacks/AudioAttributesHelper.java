// Stand-in for bundled Kotlin/AndroidX string and audio helpers (merged): only the members the code calls.
package app.callbacks;

import android.media.AudioAttributes;

public class AudioAttributesHelper {
    public static String appendValue(StringBuilder sb, int value, char end) { return sb.append(value).append(end).toString(); }

    public static String prefixed(String a, String b) { return a + b; }

    public static String concat(String a, String b) { return a + b; }

    public static RuntimeException toException(Object o) { return new RuntimeException(String.valueOf(o)); }

    public static String outputName(int output) { return null; }

    public static AudioAttributes attributesFor(int mode) { return null; }
}
