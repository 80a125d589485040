/*
 * Bridges AudioManager device add and remove notifications to two RouteAction objects, one for
 * each direction. Each notification is logged, and then its action runs.
 */
package app.audiorouting;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.util.Log;

public final class DeviceChangeCallback extends AudioDeviceCallback {
    
    public final RouteAction addedAction,removedAction;

    public DeviceChangeCallback(RouteAction addedAction, RouteAction removedAction) {
        this.addedAction = addedAction;
        this.removedAction = removedAction;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] info) {
        Log.d("Audio Device Manager", "Added devices: " + info);
        // The action ignores which devices changed. It only triggers a route re-check.
        addedAction.apply();
    }
    
    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] info) {
        Log.d("Audio Device Manager", "Removed devices: " + info);
        removedAction.apply();
    }
}
