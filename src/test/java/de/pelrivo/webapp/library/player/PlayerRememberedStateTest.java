/*
 * Checks that the player stores where a URL was left when asked to, and that it can start from
 * there again. The stored state is read through single-URL and list queries, and it disappears
 * once its timeout has passed. Stored values may lag behind the player, so reads poll with
 * awaitAnswer.
 */
package de.pelrivo.webapp.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pelrivo.webapp.start.AudioOutputShadow;
import de.pelrivo.webapp.start.PageShadow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, AudioOutputShadow.class})
public class PlayerRememberedStateTest {

    private static final String PLAYING = "\"state\":\"PLAYING\"";

    @Test
    public void thePlayerRemembersWhereAnEpisodeWasLeft() throws Exception {
        try (WavServer server = new WavServer(); PlayerPage page = PlayerPage.start()) {
            String url = server.url("episode", 30);
            // rememberLastPos asks the player to store where this URL is left, for rememberTimeout
            // seconds.
            page.call("player.play", "{\"url\":\"" + url + "\",\"tag\":\"ep\",\"rememberLastPos\":true,\"rememberTimeout\":600}");
            page.awaitEvent("playerChangedState", PLAYING);
            page.call("player.seek", "{\"toTime\":12}");
            // The seek is done once the player comes back to PLAYING from BUFFERING.
            page.awaitEvent("playerChangedState", PLAYING, "\"oldstate\":\"BUFFERING\"");
            page.settle(500);
            page.call("player.pause", "{}");
            page.awaitEvent("playerChangedState", "\"state\":\"PAUSED\"");
            double left = page.position();

            // The stored position may lag the pause, so the query repeats until it lies within 0.2
            // s of the paused position.
            JSONObject state = page.awaitAnswer("player.getRememberedState", "{\"url\":\"" + url + "\"}",
                    a -> Math.abs(a.optDouble("pos") - left) <= 0.2);
            assertEquals(state.toString(), left, state.optDouble("pos"), 0.2);
            assertEquals(30, state.getDouble("length"), 0.1);
            assertEquals(600, state.getInt("timeout"));
            assertEquals("ep", state.getString("tag"));

            // Answers come back in request order under data; the other URL was never played, so
            // its entry is an empty object.
            JSONArray list = page.json("player.getRememberedStateList",
                    "{\"itemList\":[{\"url\":\"" + url + "\"},{\"url\":\"" + server.url("other", 30) + "\"}]}").getJSONArray("data");
            assertEquals(left, list.getJSONObject(0).getDouble("pos"), 0.2);
            assertEquals(0, list.getJSONObject(1).length());

            // the page starts it again where it was left
            page.call("player.stop", "{}");
            long played = System.nanoTime();
            // pos is cut to whole seconds, so 12.7 becomes 12, and the check below starts from
            // (int) left.
            page.call("player.play", "{\"url\":\"" + url + "\",\"pos\":" + (int) state.getDouble("pos") + "}");
            page.awaitEvent("playerChangedState", PLAYING);
            double at = page.position();
            // The position must be at least that start, and no more than the time since play plus
            // 0.5 s beyond it.
            assertTrue("at " + at, at >= (int) left && at < (int) left + PlayerPage.secondsSince(played) + 0.5);
        }
    }

    @Test
    public void aRememberedStateExpiresAfterItsTimeout() throws Exception {
        try (WavServer server = new WavServer(); PlayerPage page = PlayerPage.start()) {
            String url = server.url("news", 30);
            // A URL with nothing stored answers an empty object, and a list query without itemList
            // answers 400.
            assertEquals("{}", page.call("player.getRememberedState", "{\"url\":\"" + url + "\"}"));
            assertEquals("400", page.json("player.getRememberedStateList", "{}").getString("error"));

            page.call("player.play", "{\"url\":\"" + url + "\",\"rememberLastPos\":true,\"rememberTimeout\":1}");
            page.awaitEvent("playerChangedState", PLAYING);
            page.call("player.pause", "{}");
            page.awaitEvent("playerChangedState", "\"state\":\"PAUSED\"");
            assertTrue(page.awaitAnswer("player.getRememberedState", "{\"url\":\"" + url + "\"}", a -> a.has("pos")).has("pos"));
            // 2.5 s is well past the 1 s timeout, so the stored state is gone afterwards.
            page.settle(2500);
            assertEquals("{}", page.call("player.getRememberedState", "{\"url\":\"" + url + "\"}"));
        }
    }
}
