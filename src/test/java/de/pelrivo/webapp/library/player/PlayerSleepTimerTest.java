/*
 * Sets, reads and removes the player's sleep timer through bridge calls. It checks the remaining
 * seconds against a clock taken just before the timer is set. It also checks that an elapsed timer
 * pauses a playing stream. Timer changes arrive as playerSleepTimer events, which carry the time
 * left as expiresIn.
 */
package de.pelrivo.webapp.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pelrivo.webapp.start.AudioOutputShadow;
import de.pelrivo.webapp.start.PageShadow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, AudioOutputShadow.class})
public class PlayerSleepTimerTest {

    // Takes the text between the first ( and the last ) of an event call and reads expiresIn from
    // it as JSON, so x({"expiresIn":61}) gives 61.
    private static double expiresIn(String event) throws Exception {
        return new JSONObject(event.substring(event.indexOf('(') + 1, event.lastIndexOf(')'))).getDouble("expiresIn");
    }

    @Test
    public void theSleepTimerPausesThePlayingStreamWhenItElapses() throws Exception {
        try (WavServer server = new WavServer(); PlayerPage page = PlayerPage.start()) {
            // A 90 s file outlasts the 61 s timer, so the stream is still playing when the timer
            // elapses.
            page.call("player.play", "{\"url\":\"" + server.url("night", 90) + "\",\"tag\":\"night\"}");
            page.awaitEvent("playerChangedState", "\"state\":\"PLAYING\"");

            // the shortest timer the page may set: 61 s
            long set = System.nanoTime();
            assertEquals("{}", page.call("player.setSleepTimer", "{\"length\":61}"));
            assertEquals(61, expiresIn(page.awaitEvent("playerSleepTimer", "\"state\":\"ELAPSING\"")), 1);
            double sec = page.json("player.getSleepTimer", "{}").getDouble("sec");
            // The seconds left must be at most 61 and above 61 minus the time since setting, less
            // 1 s of slack.
            assertTrue("sec " + sec, sec > 61 - PlayerPage.secondsSince(set) - 1 && sec <= 61);

            // A longer wait of 70000 ms covers the 61 s timer.
            page.awaitEvent(70000, "playerSleepTimer", "\"state\":\"ELAPSED\"");
            page.awaitEvent("playerChangedState", "\"state\":\"PAUSED\"", "\"tag\":\"night\"");
            // -1 means that no timer is set, before any timer and after one has elapsed or been
            // removed.
            assertEquals(-1, page.json("player.getSleepTimer", "{}").getInt("sec"));
        }
    }

    @Test
    public void timerLengthsAreSecondsAboveAMinuteAndATimerCanBeRemoved() throws Exception {
        try (PlayerPage page = PlayerPage.start()) {
            assertEquals(-1, page.json("player.getSleepTimer", "{}").getInt("sec"));
            // 60 s, a missing length and a non-numeric length are each refused with 404.
            for (String refused : new String[] {"{\"length\":60}", "{}", "{\"length\":\"soon\"}"}) {
                assertEquals(refused, "404", page.json("player.setSleepTimer", refused).getString("error"));
            }
            long set = System.nanoTime();
            page.call("player.setSleepTimer", "{\"length\":1800}");
            page.awaitEvent("playerSleepTimer", "\"state\":\"ELAPSING\"");
            double sec = page.json("player.getSleepTimer", "{}").getDouble("sec");
            assertTrue("sec " + sec, sec > 1800 - PlayerPage.secondsSince(set) - 1 && sec <= 1800);

            assertEquals("{}", page.call("player.removeSleepTimer", "{}"));
            page.awaitEvent("playerSleepTimer", "\"state\":\"NO_TIMER\"");
            assertEquals(-1, page.json("player.getSleepTimer", "{}").getInt("sec"));
        }
    }
}
