package com.pelrivo.breakingpush.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import de.pelrivo.webapp.library.player.WavServer;
import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.AudioOutputShadow;
import de.pelrivo.webapp.start.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The push library's player for a notification's audio, used as a caller of the library uses it:
 * in the app's process, from the main thread, with the app's audio output.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, AudioOutputShadow.class})
public class PushNotificationPlayerTest {

    @Test
    public void aStreamStartsAndAnAlertPlaysAtTheNotificationVolumeUntilTheNextPlay() throws Exception {
        AppSession session = AppSession.start();
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        List<String> events = new ArrayList<>();
        NotificationPlayerNew.PlayerListener listener = new NotificationPlayerNew.PlayerListener() {
            @Override public void onStreamBuffering() { events.add("buffering"); }
            @Override public void onAudioTrackCreated(AudioTrack playerAudioTrack) { events.add("audioTrack"); }
            @Override public void onStreamError(Exception e) { events.add("error " + e); }
            @Override public void onStreamStart() { events.add("start"); }
            @Override public void onStreamPause() { events.add("pause"); }
            @Override public void onStreamStop() { events.add("stop"); }
            @Override public void onStreamComplete() { events.add("complete"); }
            @Override public void onMetaDataUpdate(String key, String value) { events.add("metaData"); }
        };
        NotificationPlayerNew player = NotificationPlayerNew.getInstance(context);
        player.init(context);
        try (WavServer server = new WavServer()) {
            player.play(server.url("news", 30), listener);
            assertTrue(events.toString(), session.await(() -> events.contains("start") && player.getCurrentPosition() > 0, 20000));

            // an alert plays at the notification volume put on the music scale: 3 of 7 is 6 of 15
            events.clear();
            player.play(server.url("alert", 30), listener, true);
            assertTrue(events.toString(), session.await(() -> events.contains("start"), 20000));
            assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            // a second alert keeps the volume to put back
            events.clear();
            player.play(server.url("alert", 30), listener, true);
            assertTrue(events.toString(), session.await(() -> events.contains("start"), 20000));

            player.play(server.url("news", 30), listener);
            assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        } finally {
            // the instance is static and outlives the test's app: its player goes
            player.destroy();
        }
    }
}
