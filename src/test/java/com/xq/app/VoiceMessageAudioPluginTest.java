package com.xq.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import com.getcapacitor.JSObject;
import com.xq.app.host.Page;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** voice message playback with "timeupdate" events, stop, and audio focus. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageAudioPluginTest {
    private static final String URL = "https://www.app.example/media/voice.m4a";
    private MainActivity activity;
    private Page page;

    @Before
    public void start() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(2000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity.getBridge());
    }

    private JSObject play() throws Exception {
        return page.call("VoiceMessageAudio", "play", new JSONObject().put("url", URL));
    }

    private void loseFocus(int change) {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    @Test
    public void playSendsTimeUpdatesUntilStopped() throws Exception {
        assertTrue(play().getBoolean("success"));
        page.run(650);
        List<JSObject> updates = page.events("timeupdate");
        assertTrue(updates.size() >= 3);
        JSONObject last = updates.get(updates.size() - 1).getJSONObject("data");
        assertEquals(URL, last.getString("url"));
        assertEquals(2.0, last.getDouble("duration"), 0.001);
        assertEquals(0.6, last.getDouble("currentTime"), 0.05);

        assertTrue(page.call("VoiceMessageAudio", "stop", null).getBoolean("success"));
        int count = page.events("timeupdate").size();
        page.run(600);
        assertEquals(count, page.events("timeupdate").size());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void focusLossStopsButDuckingKeepsPlaying() throws Exception {
        play();
        loseFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        int count = page.events("timeupdate").size();
        page.run(450);
        assertTrue(page.events("timeupdate").size() > count);

        loseFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        count = page.events("timeupdate").size();
        page.run(450);
        assertEquals(count, page.events("timeupdate").size());
    }

    @Test
    public void emptyUrlAndUnplayableSourceAreRefused() throws Exception {
        JSObject empty = page.call("VoiceMessageAudio", "play", new JSONObject().put("url", " "));
        assertEquals("语音地址无效", empty.getJSONObject("error").getString("message"));
        JSObject unknown = page.call("VoiceMessageAudio", "play", new JSONObject().put("url", URL + "?x"));
        assertFalse(unknown.getBoolean("success"));
    }
}
