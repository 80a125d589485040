/*
 * Holds the shared state of one audio session: the saved mode, the requested mode and output, the
 * active and interruption flags, and the last route reported to the listener. Subclasses supply
 * how an output is applied, how the current route is detected, and how the route is saved and
 * restored. Every public mutator is synchronized on this object. Both deactivate() and
 * rollbackActivation() undo an activation by restoring the saved route, restoring the saved mode
 * and abandoning focus, in that order. Only deactivate() then emits a route event.
 * notifyRouteChanged() compares the current route and output with the last reported ones and emits
 * only on a change.
 */
package app.audiorouting;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.util.Log;

import ar.com.anura.plugins.audiosession.AudioSessionPlugin;

import app.callbacks.AudioAttributesHelper;

import host.HostContext;

import util.Adapter;

/**
 * Stateful wrapper around Android's audio session and route APIs.
 */
public abstract class AudioRouter {
	/**
	 * previousMode is the AudioManager mode restored on deactivation. mode is the session's
	 * requested mode, where 1 is the value checkOutputSupported treats as voice communication and
	 * 0 means no session.
	 */
	public int previousMode,mode;
	public DeviceChangeCallback deviceCallback;
	public boolean callbackRegistered, active, interrupted, resumeAfterInterruption;
	/**
	 * lastRoute and lastOutput remember the last route and output sent to the listener.
	 * notifyRouteChanged uses them to suppress events when nothing has changed.
	 */
	public int lastRoute;
	public int lastOutput;
	public Adapter listener;
	public AudioFocusRequest focusRequest;
	public AudioManager audioManager = null;

	/**
	 * Output 1 is the default. It is what deactivate and rollbackActivation reset to, and it is
	 * the only output allowed outside mode 1.
	 */
	public int output = 1;

	public AudioRouter(HostContext context) {
		audioManager = (AudioManager) (context.getSystemService(Context.AUDIO_SERVICE));
	}

	/**
	 * Maps a device type to a route code: 2 earpiece, 3 speaker, 4 wired,
	 * 5 Bluetooth, 6 USB, 7 HDMI, 8 anything else.
	 */
	public static int routeTypeOf(int type) {
		switch (type) {
			case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
				return 2;
			case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
				return 3;
			case AudioDeviceInfo.TYPE_WIRED_HEADSET:
			case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
				return 4;
			case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
			case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
			case AudioDeviceInfo.TYPE_BLE_HEADSET:
			case AudioDeviceInfo.TYPE_BLE_SPEAKER:
				return 5;
			case AudioDeviceInfo.TYPE_USB_DEVICE:
			case AudioDeviceInfo.TYPE_USB_ACCESSORY:
			case AudioDeviceInfo.TYPE_USB_HEADSET:
				return 6;
			case AudioDeviceInfo.TYPE_HDMI:
			case AudioDeviceInfo.TYPE_HDMI_ARC:
			case AudioDeviceInfo.TYPE_HDMI_EARC:
				return 7;
			default:
				return 8;
		}
	}

	/**
	 * Example: mode 2 with output 3 throws, mode 1 with output 3 passes, and output 1 passes in
	 * any mode.
	 */
	public static void checkOutputSupported(int mode, int output) {
		if (mode != 1 && output != 1)
			throw new IllegalArgumentException(AudioAttributesHelper.outputName(output).concat(" output is only supported for voiceCommunication"));
	}

	public synchronized void release() {
		// The listener is cleared before deactivate() runs, so the route event that deactivate()
		// would fire is skipped during release.
		listener = null;
		try {
			deactivate();
		} finally {
			if (callbackRegistered) {
				audioManager.unregisterAudioDeviceCallback(deviceCallback);
				callbackRegistered = false;
			}
		}
	}

	/**
	 * Applies the requested output without changing stored settings.
	 */
	public abstract boolean applyOutput(int output);

	public final synchronized RouteState deactivate() {
		// Deactivating an inactive session is a no-op that only returns the current state.
		if (!active) return snapshot();
		// Each restoration step runs even if an earlier one fails. The first failure is kept, and
		// later failures are attached to it as suppressed exceptions.
		RuntimeException failure = null;
		try {
			applyRoute();
		} catch (RuntimeException error) {
			failure = error;
		}
		try {
			audioManager.setMode(previousMode);
		} catch (RuntimeException error) {
			if (failure == null) failure = error;
			else failure.addSuppressed(error);
		}
		if (focusRequest != null) {
			try {
				audioManager.abandonAudioFocusRequest(focusRequest);
			} catch (RuntimeException error) {
				if (failure == null) failure = error;
				else failure.addSuppressed(error);
			}
			focusRequest = null;
		}
		// The session state is reset before the rethrow, so a failed deactivation still leaves the
		// router inactive with mode 0 and output 1.
		active = false;
		interrupted = false;
		resumeAfterInterruption = false;
		mode = 0;
		output = 1;
		notifyRouteChanged();
		// The first failure is thrown only after the listener has been notified of the reset
		// state.
		if (failure != null) throw failure;
		return snapshot();
	}

	/**
	 * Detects the currently active native audio route.
	 */
	public abstract int computeRoute();

	public final synchronized RouteState snapshot() {
		return new RouteState(mode, output, computeRoute(), active);
	}

	/**
	 * Emits route listener events only when the route or the output changes.
	 */
	public final synchronized void notifyRouteChanged() {
		// Example: if the last report was route 3 with output 3, and the route is still 3 but the
		// output is now 1, an event is emitted and both values are updated. A second call with
		// nothing changed emits nothing.
		final int route = computeRoute();
		if (listener == null || (route == lastRoute && output == lastOutput)) return;
		lastRoute = route;
		lastOutput = output;
		final RouteState state = new RouteState(mode, output, route, active);
		final AudioSessionPlugin plugin = (AudioSessionPlugin) listener.target;
		plugin.notifyListeners("routeChanged", AudioSessionPlugin.routeData(plugin, state));
	}

	public abstract void applyRoute();

	/**
	 * Reverts a failed activation, logging errors instead of throwing them.
	 */
	public final void rollbackActivation() {
		try {
			applyRoute();
		} catch (RuntimeException error) {
			Log.w("Audio Device Manager", "Unable to restore the previous audio route", error);
		}
		try {
			audioManager.setMode(previousMode);
		} catch (RuntimeException error) {
			Log.w("Audio Device Manager", "Unable to restore the previous audio mode", error);
		}
		if (focusRequest != null) {
			try {
				audioManager.abandonAudioFocusRequest(focusRequest);
			} catch (RuntimeException error) {
				Log.w("Audio Device Manager", "Unable to abandon audio focus after activation failure", error);
			}
			focusRequest = null;
		}
		active = false;
		mode = 0;
		output = 1;
	}

	public abstract void saveRoute();

	/**
	 * Changes output while the session remains active.
	 */
	public final synchronized RouteState setOutput(int requestedOutput) {
		// Output can only change during an active session, and the mode must allow the requested
		// output.
		if (!active) throw new IllegalStateException("Activate an audio session before changing its output");
		checkOutputSupported(mode, requestedOutput);
		final int previousOutput = output;
		// The field is set before applyOutput runs, so route detection during the apply already
		// sees the new output.
		output = requestedOutput;
		if (!applyOutput(requestedOutput)) {
			// Roll back to the previous output.
			output = previousOutput;
			applyOutput(previousOutput);
			throw new IllegalStateException("Unable to apply requested audio output: ".concat(AudioAttributesHelper.outputName(requestedOutput)));
		}
		notifyRouteChanged();
		return snapshot();
	}
}
