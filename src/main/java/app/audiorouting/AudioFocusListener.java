/*
 * Turns Android audio focus changes into Capacitor "interruption" events for the router it wraps.
 * It reads and writes the router's interrupted and resumeAfterInterruption flags while holding the
 * router's lock, which is the same monitor the router's synchronized methods use. A focus loss
 * records an interruption, and a later focus gain ends it. Only the gain that follows a recorded
 * loss produces an "ended" event.
 */
package app.audiorouting;

import android.media.AudioManager;
import android.util.Log;

import ar.com.anura.plugins.audiosession.AudioSessionPlugin;

import util.Adapter;

/**
 * Reacts to Android audio focus transitions and forwards them to Capacitor.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioRouter router;

    public AudioFocusListener(AudioRouter router) {
        this.router = router;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Locking on the router keeps these flag updates atomic with respect to deactivate(),
        // which clears the same flags under the same monitor.
        synchronized (router) {
            // Events are dropped once the session is inactive or release() has cleared the
            // listener, so a late callback after teardown does nothing.
            if (!router.active || router.listener == null) return;
            final Adapter listener = router.listener;
            switch (focusChange) {
                // A transient loss, ducking included, is reported with resume = true, because
                // focus is expected to come back.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    router.interrupted = true;
                    router.resumeAfterInterruption = true;
                    final AudioSessionPlugin plugin = (AudioSessionPlugin) listener.target;
                    plugin.notifyListeners("interruption", AudioSessionPlugin.interruptionData(plugin, "began", true));
                    break;
                }
                // A permanent loss is reported with resume = false.
                case AudioManager.AUDIOFOCUS_LOSS: {
                    router.interrupted = true;
                    router.resumeAfterInterruption = false;
                    final AudioSessionPlugin plugin = (AudioSessionPlugin) listener.target;
                    plugin.notifyListeners("interruption", AudioSessionPlugin.interruptionData(plugin, "began", false));
                    break;
                }
                // A gain without a recorded interruption emits nothing, so repeated gains never
                // produce duplicate "ended" events.
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (router.interrupted) {
                        // The resume value is captured before both flags are cleared, so the
                        // "ended" event carries the value set by the matching loss.
                        final boolean resume = router.resumeAfterInterruption;
                        router.interrupted = false;
                        router.resumeAfterInterruption = false;
                        final AudioSessionPlugin plugin = (AudioSessionPlugin) listener.target;
                        plugin.notifyListeners("interruption", AudioSessionPlugin.interruptionData(plugin, "ended", resume));
                    }
                    break;
                default:
                    Log.d("Audio Device Manager", "Unhandled audio focus change: " + focusChange);
                    break;
            }
        }
    }
}
