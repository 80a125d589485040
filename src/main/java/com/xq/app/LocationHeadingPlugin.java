/*
 * Listens for rotation-vector updates while the web layer wants heading and the activity is in the
 * foreground, and turns each update into a compass azimuth adjusted for screen rotation. requested
 * records the caller's wish, set and cleared by startTracking and stopTracking. listening tracks
 * the actual sensor registration, toggled by subscribe and unsubscribe. Resume registers again
 * only if requested is still set.
 */
package com.xq.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Surface;

import app.bridge.LocationHeadingTask;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;

/**
 * Emits the device's compass heading from the rotation vector sensor as "heading" events.
 */
@CapacitorPlugin(name = "LocationHeading")
public class LocationHeadingPlugin extends Plugin implements SensorEventListener {
    private SensorManager manager;
    private Sensor rotation;
    private boolean requested;
    private boolean listening;
    /**
     * Holds the last accuracy the sensor reported; it is reset to medium on each subscribe so an
     * earlier unreliable reading does not carry over.
     */
    private int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    private long lastEmit;
    /**
     * Reused buffers for the rotation matrix, its remapped copy, and azimuth, pitch and roll, so
     * events allocate no arrays.
     */
    private final float[] matrix = new float[9];
    private final float[] remapped = new float[9];
    private final float[] orientation = new float[3];

    public static void dispatchStop(LocationHeadingPlugin plugin, PluginCall call) {
        plugin.stopTracking(call);
    }

    public static void dispatchStart(LocationHeadingPlugin plugin, PluginCall call) {
        plugin.startTracking(call);
    }

    @PluginMethod
    public void start(PluginCall call) {
        getActivity().runOnUiThread(new LocationHeadingTask(this, call, 0));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(new LocationHeadingTask(this, call, 1));
    }

    private void startTracking(PluginCall call) {
        requested = true;
        // requested is set before subscribing and rolled back on failure, so a later resume does
        // not retry a sensor that is missing.
        if (!subscribe()) {
            requested = false;
            call.reject("当前设备暂不支持朝向检测", null, null);
            return;
        }
        call.resolve();
    }

    private void stopTracking(PluginCall call) {
        requested = false;
        unsubscribe();
        call.resolve();
    }

    @Override
    public void handleOnResume() {
        if (requested) subscribe();
    }

    @Override
    public void handleOnPause() {
        // Pause unregisters but keeps requested, so handleOnResume registers again.
        unsubscribe();
    }

    @Override
    public void handleOnDestroy() {
        requested = false;
        unsubscribe();
    }

    private boolean subscribe() {
        if (listening) return true;
        if (manager == null) {
            manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        }
        if (manager != null && rotation == null) {
            // Falls back to the geomagnetic rotation vector when the standard one is absent; the
            // sensor found is cached for later subscribes.
            rotation = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotation == null) {
                rotation = manager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            }
        }
        if (manager == null || rotation == null) return false;
        accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
        // Resetting lastEmit lets the first event after subscribing pass the 150 ms throttle at
        // once.
        lastEmit = 0;
        // listening mirrors registerListener's result, so a refused registration makes
        // startTracking reject.
        listening = manager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        return listening;
    }

    private void unsubscribe() {
        if (manager != null) manager.unregisterListener(this);
        listening = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracyValue) {
        accuracy = accuracyValue;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // At most one event per 150 ms is emitted; events in between are dropped, not queued.
        if (!requested || !listening || SystemClock.elapsedRealtime() - lastEmit < 150) return;
        lastEmit = SystemClock.elapsedRealtime();
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        int displayRotation = getActivity().getWindowManager()
            .getDefaultDisplay().getRotation();
        int axisX, axisY;
        // Remaps device axes to the screen's so heading follows the top edge of the display in
        // each rotation; at 90 degrees, for example, screen x is device y.
        if (displayRotation == Surface.ROTATION_90) {
            axisX = SensorManager.AXIS_Y;
            axisY = SensorManager.AXIS_MINUS_X;
        } else if (displayRotation == Surface.ROTATION_180) {
            axisX = SensorManager.AXIS_MINUS_X;
            axisY = SensorManager.AXIS_MINUS_Y;
        } else if (displayRotation == Surface.ROTATION_270) {
            axisX = SensorManager.AXIS_MINUS_Y;
            axisY = SensorManager.AXIS_X;
        } else {
            axisX = SensorManager.AXIS_X;
            axisY = SensorManager.AXIS_Y;
        }
        if (!SensorManager.remapCoordinateSystem(matrix, axisX, axisY, remapped)) return;
        SensorManager.getOrientation(remapped, orientation);
        JSObject payload = new JSObject();
        // Converts radians to a range of 0 to 360 degrees: an azimuth of -90 degrees becomes 270.
        double azimuth = (Math.toDegrees(orientation[0]) + 360.0) % 360.0;
        payload.put("heading", azimuth);
        payload.put("reliable", accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE);
        notifyListeners("heading", payload);
    }
}
