/*
 * Routes a session through AudioManager's communication-device API. An output is applied by
 * selecting a matching built-in communication device, and saveRoute() and applyRoute() record and
 * restore the selected device around a session. Route detection depends on the mode. In mode 1 it
 * follows the communication device. In other modes it inspects the devices chosen for the mode's
 * audio attributes, and only on SDK 33 and later.
 */
package app.audiorouting;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import app.callbacks.AudioAttributesHelper;

import shared.AudioRoutingHelper;

import host.HostContext;

public final class CommunicationRouter extends AudioRouter implements RouteStrategy,AudioManager.OnCommunicationDeviceChangedListener {
	
	/**
	 * The communication device captured by saveRoute(), which applyRoute() restores on teardown.
	 */
	public AudioDeviceInfo selectedDevice;
	
	@Override
	public final synchronized void release() {
		// The communication-device listener is removed before the base teardown, so deactivate()
		// cannot trigger a listener callback on a router being released.
		audioManager.removeOnCommunicationDeviceChangedListener(this);
		super.release();
	}

	@Override
	public final boolean applyOutput(int output) {
		if (output == 1) {
			audioManager.clearCommunicationDevice();
			return true;
		}
		// Any output other than 1 and 3 is treated as the earpiece.
		final int type = output == 3 ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
		AudioDeviceInfo device = null;
		for (final AudioDeviceInfo candidate : audioManager.getAvailableCommunicationDevices())
			if (candidate.getType() == type) {
				device = candidate;
				break;
			}
		// The result is false when no available device has the wanted type, which makes setOutput
		// roll back.
		return device != null && audioManager.setCommunicationDevice(device);
	}

	@Override
	public final int computeRoute() {
		boolean active;
		synchronized (this) {
			active = this.active;
		}
		if (active) {
			int mode;
			synchronized (this) {
				mode = this.mode;
			}
			// Voice communication sessions follow the selected communication device.
			if (mode == 1) {
				final AudioDeviceInfo device = audioManager.getCommunicationDevice();
				if (device != null) return routeTypeOf(device.getType());
			}
			else if (Build.VERSION.SDK_INT >= 33)
				for (final AudioDeviceInfo device : audioManager.getAudioDevicesForAttributes(AudioAttributesHelper.attributesFor(mode))) {
					final int route = routeTypeOf(device.getType());
					if (route != 8) return route;
				}
		}
		// Route 1 is reported when the session is inactive, or when no communication device or
		// known device is found.
		return 1;
	}

	@Override
	public final void applyRoute() {
		// If the saved device has disappeared since saveRoute(), the communication device is
		// cleared instead of set.
		if (selectedDevice == null || !audioManager.getAvailableCommunicationDevices().contains(selectedDevice))
			audioManager.clearCommunicationDevice();
		else
			AudioRoutingHelper.setCommunicationDevice(audioManager, selectedDevice);
	}

	@Override
	public final void saveRoute() {
		selectedDevice = audioManager.getCommunicationDevice();
	}

	@Override
	public final void onCommunicationDeviceChanged(AudioDeviceInfo audioDeviceInfo) {
		if (audioDeviceInfo != null) Log.d("Audio Device Manager", "Communication device changed: " + audioDeviceInfo.getType());
		notifyRouteChanged();
	}

	public CommunicationRouter(HostContext context) {
		super(context);
	}
}
