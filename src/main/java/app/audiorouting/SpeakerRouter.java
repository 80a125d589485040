/*
 * Routes a session through the speakerphone switch. saveRoute() and applyRoute() record and
 * restore the speakerphone state around a session. An output is applied by turning the
 * speakerphone on or off, and the call is checked against the resulting state. Route detection
 * uses a fixed order of precedence: speakerphone (3), Bluetooth SCO (5), a wired (4) or USB (6)
 * output, the earpiece (2) in mode 1 only, and otherwise 1.
 */
package app.audiorouting;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import host.HostContext;

import mapping.OutputRouteMapper;

public final class SpeakerRouter extends AudioRouter implements RouteStrategy {
    public boolean speakerOn;

    @Override
    public final boolean applyOutput(int output) {
        // The cases compare the mapped value, not output itself.
        final int mapped = OutputRouteMapper.ordinal(output);
        switch (mapped) {
            case 1:
                // Earpiece: only succeeds if the route really ends up there.
                audioManager.setSpeakerphoneOn(false);
                // This succeeds only if the session is active in mode 1, no SCO or wired or USB
                // output is present, and an earpiece exists.
                return computeRoute() == 2;
            case 2:
                // Built-in speaker.
                audioManager.setSpeakerphoneOn(true);
                return audioManager.isSpeakerphoneOn();
            default:
                audioManager.setSpeakerphoneOn(false);
                // Any other mapped value turns the speakerphone off and always reports success.
                return true;
        }
    }

    @Override
    public final int computeRoute() {
        boolean active;
        synchronized (this) {
            active = this.active;
        }
        if (active) {
            if (audioManager.isSpeakerphoneOn()) return 3;
            if (audioManager.isBluetoothScoOn()) return 5;

            boolean hasEarpiece = false;
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                final int route = routeTypeOf(device.getType());
                // Wired and USB headsets take precedence.
                if (route == 4 || route == 6) return route;

                // The earpiece is only recorded here, so a wired or USB device found later in the
                // list still wins.
                hasEarpiece = hasEarpiece || route == 2;
            }
            int mode;
            synchronized (this) {
                mode = this.mode;
            }
            // Voice communication sessions play through the earpiece when one exists.
            if (mode == 1 && hasEarpiece) return 2;
        }
        return 1;
    }

    @Override
    public final void applyRoute() {
        // Restores the speakerphone state that saveRoute() captured.
        audioManager.setSpeakerphoneOn(speakerOn);
    }

    @Override
    public final void saveRoute() {
        speakerOn = audioManager.isSpeakerphoneOn();
    }

    public SpeakerRouter(HostContext context) {
        super(context);
    }
}
