package com.xq.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import com.xq.app.host.DeviceHost;
import com.xq.app.host.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/** LocationHeading start / stop and throttled "heading" events, kept across pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class LocationHeadingPluginTest {
    private static final float[] NORTH = {0, 0, 0, 1};
    private ActivityController<MainActivity> controller;
    private Page page;

    private void launch(boolean sensor) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (sensor) shadowOf(DeviceHost.sensors(controller.get())).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        page = new Page(controller.get().getBridge());
    }

    /** Feeds one reading after waitMs and returns how many heading events the page has. */
    private int feed(long waitMs, float[] values, Integer accuracy) throws Exception {
        page.run(waitMs);
        DeviceHost.feedHeading(controller.get(), values, accuracy);
        page.run(0);
        return page.events("heading").size();
    }

    private JSONObject lastHeading() throws Exception {
        return page.events("heading").get(page.events("heading").size() - 1).getJSONObject("data");
    }

    @Test
    public void startSendsThrottledHeadingsAcrossPauseAndResumeUntilStopped() throws Exception {
        launch(true);
        assertTrue(page.call("LocationHeading", "start", null).getBoolean("success"));
        assertEquals(1, feed(200, NORTH, null));
        assertEquals(0.0, lastHeading().getDouble("heading"), 0.01);
        assertTrue(lastHeading().getBoolean("reliable"));
        assertEquals(1, feed(100, NORTH, null));
        assertEquals(2, feed(60, NORTH, SensorManager.SENSOR_STATUS_ACCURACY_LOW));
        assertTrue(lastHeading().getBoolean("reliable"));
        assertEquals(3, feed(200, NORTH, SensorManager.SENSOR_STATUS_UNRELIABLE));
        assertFalse(lastHeading().getBoolean("reliable"));

        controller.pause();
        assertEquals(3, feed(200, NORTH, null));
        controller.resume();
        assertEquals(4, feed(200, NORTH, null));
        assertTrue(page.call("LocationHeading", "stop", null).getBoolean("success"));
        assertEquals(4, feed(200, NORTH, null));
    }

    @Test
    public void startWithoutSensorIsRefused() throws Exception {
        launch(false);
        assertEquals("当前设备暂不支持朝向检测",
            page.call("LocationHeading", "start", null).getJSONObject("error").getString("message"));
    }

    @Test
    public void headingFollowsScreenRotationAndIsShiftedInto0To360() throws Exception {
        launch(true);
        page.call("LocationHeading", "start", null);
        // Device turned 90 degrees clockwise from north (about -z): heading 90.
        float s = (float) Math.sin(Math.toRadians(-45)), c = (float) Math.cos(Math.toRadians(-45));
        feed(200, new float[] {0, 0, s, c}, null);
        assertEquals(90.0, lastHeading().getDouble("heading"), 0.01);
        // The screen's top is the device's +x in ROTATION_90 and its -x in ROTATION_270 (-90, shifted to 270).
        int[][] rotations = {{Surface.ROTATION_90, 90}, {Surface.ROTATION_180, 180}, {Surface.ROTATION_270, 270}};
        for (int[] rotation : rotations) {
            shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(rotation[0]);
            feed(200, NORTH, null);
            assertEquals(rotation[1], lastHeading().getDouble("heading"), 0.01);
        }
    }
}
