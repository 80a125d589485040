package com.xq.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.WindowManager;
import com.xq.app.wxapi.WXEntryActivity;
import java.util.Map;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

/** Device host lines: the compass sensor, voice audio and focus, the WeChat app, the window's secure flag. */
public final class DeviceHost {
    /** The state of the last sign-in request WeChat received. */
    private static String lastAuthState = "";

    public static void register(Map<String, HostLine> lines) {
        // {"host":"sensor"}: the device gets a rotation-vector sensor.
        lines.put("sensor", (line, host) -> {
            shadowOf(sensors(host.activity())).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
            host.print("sensor rotation-vector");
        });
        // {"host":"heading","values":[x,y,z,w],"accuracy":3}: one reading (an accuracy change first, if given).
        lines.put("heading", (line, host) -> {
            JSONArray array = line.getJSONArray("values");
            float[] values = new float[array.length()];
            for (int i = 0; i < values.length; i++) values[i] = (float) array.getDouble(i);
            feedHeading(host.activity(), values, line.has("accuracy") ? line.getInt("accuracy") : null);
        });
        // {"host":"audio","url":"...","durationMs":N}: the player can play url (Robolectric's MediaPlayer shadow decodes).
        lines.put("audio", (line, host) -> {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(line.getString("url")),
                new ShadowMediaPlayer.MediaInfo(line.getInt("durationMs"), 0));
            host.print("audio " + line.getString("url"));
        });
        // {"host":"focus","change":-1}: another app takes audio focus (AudioManager.AUDIOFOCUS_*).
        lines.put("focus", (line, host) -> {
            AudioManager audio = (AudioManager) host.activity().getSystemService(Context.AUDIO_SERVICE);
            shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(line.getInt("change"));
            host.print("focus " + line.getInt("change"));
        });
        // {"host":"wechat-install"}: the WeChat app is on the device.
        lines.put("wechat-install", (line, host) -> {
            installWechat(host.activity());
            host.print("wechat installed");
        });
        // {"host":"wechat-answer","code":"C"[,"state":"S"]} or {"host":"wechat-answer","errCode":-4}: WeChat answers the
        // last sign-in request it was sent (its state unless "state" is given) through the app's entry activity.
        lines.put("wechat-answer", (line, host) -> {
            for (Intent next; (next = shadowOf(host.activity()).getNextStartedActivity()) != null; ) {
                if (next.hasExtra("_wxapi_sendauth_req_state")) lastAuthState = next.getStringExtra("_wxapi_sendauth_req_state");
            }
            String state = line.optString("state", lastAuthState);
            answerWechat(line.optInt("errCode", 0), line.optString("code", null), state);
            host.print("wechat-answer " + (line.has("errCode") ? "errCode " + line.getInt("errCode") : "code " + line.optString("code"))
                + (line.has("state") ? " state " + state : " to the last request"));
        });
        // {"host":"secure"}: prints whether the window has FLAG_SECURE.
        lines.put("secure", (line, host) -> host.print("secure " + isSecure(host.activity().getWindow())));
    }

    public static SensorManager sensors(Context context) {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static void feedHeading(Context context, float[] values, Integer accuracy) {
        ShadowSensorManager shadow = shadowOf(sensors(context));
        Sensor sensor = sensors(context).getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (accuracy != null) {
            for (SensorEventListener listener : shadow.getListeners()) listener.onAccuracyChanged(sensor, accuracy);
        }
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
            .setTimestamp(System.nanoTime()).build());
    }

    public static void installWechat(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Starts the app's WXEntryActivity with a sign-in answer, as WeChat does. */
    public static void answerWechat(int errCode, String code, String state) {
        Intent answer = new Intent()
            .setClassName("com.xq.app", "com.xq.app.wxapi.WXEntryActivity")
            .putExtra("_wxapi_command_type", 1)
            .putExtra("_wxapi_baseresp_errcode", errCode)
            .putExtra("_wxapi_sendauth_resp_token", code)
            .putExtra("_wxapi_sendauth_resp_state", state);
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
    }

    public static boolean isSecure(android.view.Window window) {
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
