/*
 * Plays WAV streams served by WavServer through the page's player commands, and checks the
 * answers, the events and the timing. PlayerPage wraps the session: call and json send commands,
 * awaitEvent waits for the next event after the previous match that holds all the given parts, and
 * awaitAnswer repeats a command until its answer meets a predicate. Each position is checked
 * against a window: from the expected value up to that value plus the real time since a
 * System.nanoTime() mark plus 0.5 s, because the stream keeps playing between the command and the
 * query.
 */
package de.pelrivo.webapp.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.pelrivo.webapp.library.player.PlayerPage.secondsSince;

import android.content.Context;
import android.media.AudioManager;

import de.pelrivo.webapp.start.AudioOutputShadow;
import de.pelrivo.webapp.start.PageShadow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, AudioOutputShadow.class})
public class PlayerPlaybackTest {

    // Part of the playerChangedState event that marks playing.
    private static final String PLAYING = "\"state\":\"PLAYING\"";

    @Test
    public void playPauseResumeSeekAndStopAStreamFromThePage() throws Exception {
        try (WavServer server = new WavServer(); PlayerPage page = PlayerPage.start()) {
            // The second argument is the length in seconds, matching the 30 s duration checked
            // below.
            String url = server.url("show", 30);
            // pos is in seconds
            long played = System.nanoTime();
            assertEquals("{\"action\":\"play\"}", page.call("player.play", "{\"url\":\"" + url + "\",\"tag\":\"show\",\"pos\":5}"));
            page.awaitEvent("playerChangedState", PLAYING, "\"tag\":\"show\"");
            page.awaitEvent("playerPosition", "\"duration\":30", "\"tag\":\"show\"");

            JSONObject state = page.json("player.getState", "{}");
            assertEquals("PLAYING", state.getString("state"));
            assertEquals("show", state.getString("tag"));
            assertEquals(30.0, state.getDouble("length"), 0.01);
            // E.g. if 1.2 s have passed since played, pos must lie between 5 and 6.7.
            assertTrue(state.toString(), state.getDouble("pos") >= 5 && state.getDouble("pos") < 5 + secondsSince(played) + 0.5);
            assertEquals(30.0, page.json("player.getLength", "{}").getDouble("length"), 0.01);
            assertEquals(1, page.json("player.canSeek", "{}").getInt("canSeek"));
            assertEquals("{}", page.call("player.isPlayerConnected", "{}"));

            assertEquals("{\"action\":\"pause\"}", page.call("player.pause", "{}"));
            page.awaitEvent("playerChangedState", "\"state\":\"PAUSED\"", "\"oldstate\":\"PLAYING\"");
            double paused = page.position();
            page.settle(1000);
            // After a second of real time, a paused stream's position moves by no more than 0.05
            // s.
            assertEquals(paused, page.position(), 0.05);
            assertEquals("PAUSED", page.json("player.getStatus", "{}").getString("state"));

            assertEquals("{\"action\":\"resume\"}", page.call("player.resume", "{}"));
            page.awaitEvent("playerChangedState", PLAYING, "\"oldstate\":\"PAUSED\"");
            // Repeats getPosition until it moves past the paused position, because playback may
            // need a moment to restart.
            double resumed = page.awaitAnswer("player.getPosition", "{}", a -> a.optDouble("position") > paused).getDouble("position");
            assertTrue("resumed " + resumed, resumed > paused);

            // toTime and relative are seconds too; the answer tells where the seek goes
            long sought = System.nanoTime();
            // The seek answers with its target, 20 s.
            assertEquals(20, page.json("player.seek", "{\"toTime\":20}").getInt("position"));
            // After the seek the state goes from BUFFERING back to PLAYING, and the next position
            // is read only after that.
            page.awaitEvent("playerChangedState", PLAYING, "\"oldstate\":\"BUFFERING\"");
            double at = page.position();
            assertTrue("at " + at, at >= 20 && at < 20 + secondsSince(sought) + 0.5);
            sought = System.nanoTime();
            JSONObject back = page.json("player.seek", "{\"relative\":-5}");
            // A relative seek of -5 from a measured 21.3 should answer about 16.3; the 0.5 s
            // tolerance covers play in between.
            assertEquals(at - 5, back.getDouble("position"), 0.5);
            page.awaitEvent("playerChangedState", PLAYING, "\"oldstate\":\"BUFFERING\"");
            double after = page.position();
            assertTrue("after " + after, after >= at - 5 && after < at - 5 + secondsSince(sought) + 0.5);

            // once the whole file is loaded, what is buffered reaches from the position to the end
            JSONObject buffered = page.awaitAnswer("player.getBufferedPosition", "{}",
                    a -> Math.abs(30 - a.optDouble("position") - a.optDouble("bufferLength")) <= 0.5);
            assertEquals(30 - buffered.getDouble("position"), buffered.getDouble("bufferLength"), 0.5);

            assertEquals("{}", page.call("player.setPlaybackSpeed", "{\"playbackSpeed\":1.5}"));
            // The speed may take effect later than the call, so the answer is polled until it
            // reaches 1.5.
            assertEquals(1.5, page.awaitAnswer("player.getPlaybackSpeed", "{}",
                    a -> Math.abs(a.optDouble("playbackSpeed") - 1.5) <= 0.001).getDouble("playbackSpeed"), 0.001);

            // the volume is the system's music stream, as a ratio
            page.call("player.setVolume", "{\"volume\":0.5}");
            AudioManager audio = (AudioManager) page.session.activity.getSystemService(Context.AUDIO_SERVICE);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Integer division: with a maximum of 15, volume 0.5 sets 7, read back as 7/15 ≈
            // 0.467, not 0.5.
            assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals((double) (max / 2) / max, page.json("player.getVolume", "{}").getDouble("volume"), 0.001);

            assertEquals("{\"action\":\"stop\"}", page.call("player.stop", "{}"));
            page.awaitEvent("playerChangedState", "\"state\":\"STOPPED\"", "\"tag\":\"show\"");
            // After a stop the event reports STOPPED, while getState answers IDLE.
            assertEquals("IDLE", page.json("player.getState", "{}").getString("state"));

            // a short stream plays to its end
            page.call("player.play", "{\"url\":\"" + server.url("jingle", 2) + "\",\"tag\":\"jingle\"}");
            // A 2 s stream ends on its own: first the FINISHED state, then playerFinished.
            page.awaitEvent("playerChangedState", "\"state\":\"FINISHED\"", "\"tag\":\"jingle\"");
            page.awaitEvent("playerFinished", "\"tag\":\"jingle\"");
        }
    }

    @Test
    public void missingSourcesBrokenStreamsAndSeeksPastTheEnd() throws Exception {
        try (WavServer server = new WavServer(); PlayerPage page = PlayerPage.start()) {
            // nothing loaded yet: a play without a usable source cannot resume either
            assertEquals("{\"error\":\"400\"}", page.call("player.play", "{}"));
            assertEquals("{\"error\":\"400\"}", page.call("player.play", "{\"url\":\"no url\"}"));
            // Missing parameters give the same 400.
            assertEquals("{\"error\":\"400\"}", page.call("player.setPlaybackSpeed", "{}"));
            assertEquals("{\"error\":\"400\"}", page.call("player.setMaxBitrate", "{}"));

            // A text file is no audio, so playing it ends in a playerError event.
            page.call("player.play", "{\"url\":\"" + server.base() + "notes.txt\",\"tag\":\"notes\"}");
            page.awaitEvent("playerError");

            page.call("player.play", "{\"url\":\"" + server.url("show", 30) + "\",\"tag\":\"show\"}");
            page.awaitEvent("playerChangedState", PLAYING, "\"tag\":\"show\"");
            page.call("player.pause", "{}");
            page.awaitEvent("playerChangedState", "\"state\":\"PAUSED\"");
            // with a stream loaded, play without a source resumes it
            assertEquals("{\"action\":\"resume\"}", page.call("player.play", "{}"));
            page.awaitEvent("playerChangedState", PLAYING, "\"oldstate\":\"PAUSED\"");

            // not a live stream: going live and a bitrate cap change nothing
            double resumed = page.position();
            long since = System.nanoTime();
            // seekToLive still answers goLive, but a file stream does not jump ahead.
            assertEquals("{\"action\":\"goLive\"}", page.call("player.seekToLive", "{}"));
            assertEquals("{}", page.call("player.setMaxBitrate", "{\"maxBitrate\":64000}"));
            page.settle(300);
            // The position only moved as far as real time allows, so neither call seeked.
            assertTrue(page.position() < resumed + secondsSince(since) + 0.5);

            // the answer is not clamped, the seek stops at the end
            double at = page.position();
            // E.g. at 14 the answer is 114, although the file is 30 s long; the player then
            // finishes the stream.
            assertEquals(at + 100, page.json("player.seek", "{\"relative\":100}").getDouble("position"), 0.5);
            page.awaitEvent("playerFinished", "\"tag\":\"show\"");
        }
    }
}
