// Stand-in for the audio-session plugin (API 31 routing helper): only the member the code calls.
package shared;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public class AudioRoutingHelper {
    public static void setCommunicationDevice(AudioManager manager, AudioDeviceInfo device) {}
}
