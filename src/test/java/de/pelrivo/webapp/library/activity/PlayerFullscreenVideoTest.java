/*
 * Checks that the page's video play request hands the video to the fullscreen player activity and
 * stops the audio that was playing. An audio show is started first so its STOPPED event can be
 * awaited. The started intent is then checked for its stream URL, tag and title. Device moves to
 * the opened screen and presses back.
 */
package de.pelrivo.webapp.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerPage;
import de.pelrivo.webapp.library.player.WavServer;
import de.pelrivo.webapp.start.AudioOutputShadow;
import de.pelrivo.webapp.start.Device;
import de.pelrivo.webapp.start.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, AudioOutputShadow.class})
public class PlayerFullscreenVideoTest {

    @Test
    public void aVideoOpensInTheFullscreenPlayerAndStopsTheAudio() throws Exception {
        try (WavServer server = new WavServer(); PlayerPage page = PlayerPage.start()) {
            // A value that is not a URL and a state query with no video playing both answer error
            // "400".
            assertEquals("400", page.json("videoplayer.play", "{\"url\":\"no url\"}").getString("error"));
            assertEquals("400", page.json("videoplayer.getState", "{}").getString("error"));

            page.call("player.play", "{\"url\":\"" + server.url("show", 30) + "\",\"tag\":\"show\"}");
            page.awaitEvent("playerChangedState", "\"state\":\"PLAYING\"");

            String clip = server.url("clip", 30);
            // The play call answers "play" right away; the STOPPED event for tag "show" then shows
            // the audio was stopped for the video.
            assertEquals("{\"action\":\"play\"}", page.call("videoplayer.play", "{\"url\":\"" + clip + "\",\"tag\":\"clip\",\"metaTitle\":\"Clip\"}"));
            page.awaitEvent("playerChangedState", "\"state\":\"STOPPED\"", "\"tag\":\"show\"");
            // peekNextStartedActivity leaves the intent queued, so Device can still open that
            // screen in the step below.
            Intent started = shadowOf(page.session.activity).peekNextStartedActivity();
            assertEquals(FullscreenVideoPlayerActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(clip, started.getStringExtra("streamURL"));
            assertEquals("clip", started.getStringExtra("tag"));
            assertEquals("Clip", started.getStringExtra("title"));

            // Android opens the app's screen over the page, and the back key closes it
            Device device = new Device(page.session);
            device.step();
            assertEquals("fullscreen video player", device.screen());
            // the page under it is paused (its WebView answers nothing 2.4 s after), so the app's player is asked
            assertTrue(page.session.await(() -> Player.getInstance().isPlayingVideo(), 20000));
            device.back();
            device.step();
            // Back lands on the onboarding screen, which the app shows at start and this test
            // never closed.
            assertEquals("onboarding", device.screen());
        }
    }
}
