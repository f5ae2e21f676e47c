/*
 * Drives the player's playlist through page bridge calls under Robolectric, with audio fetched
 * from a local WavServer. playABC sets the server field that item needs, starts a PlayerPage and
 * plays a with b and c queued, so each test begins with the list a, b, c and a playing. Some
 * changes appear only after a call has answered, so awaitTags repeats player.getPlaylist until the
 * tags match. Item switches are checked through awaited events.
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, AudioOutputShadow.class})
public class PlayerPlaylistTest {

    // Set by playABC before any item call, because item reads it to build URLs on this server's
    // port.
    private WavServer server;

    private String item(String tag) {
        return "{\"url\":\"" + server.url(tag, 30) + "\",\"tag\":\"" + tag + "\"}";
    }

    private static List<String> tags(PlayerPage page) throws Exception {
        return tags(page.json("player.getPlaylist", "{}"));
    }

    // Collects the tag of each entry of the answer's playlist array in list order; an entry
    // without a tag gives an empty string.
    private static List<String> tags(JSONObject answer) {
        JSONArray playlist = answer.optJSONArray("playlist");
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < playlist.length(); i++) {
            tags.add(playlist.optJSONObject(i).optString("tag"));
        }
        return tags;
    }

    /** The playlist's tags once they are as expected (or the time is up). */
    private static List<String> awaitTags(PlayerPage page, Predicate<List<String>> expected) throws Exception {
        return tags(page.awaitAnswer("player.getPlaylist", "{}", answer -> expected.test(tags(answer))));
    }

    // Leaves the item object open, so the fragment matches whether or not more fields follow the
    // tag.
    private static String playingItem(String tag) {
        return "\"playlistItem\":{\"withAdswizz\":false,\"tag\":\"" + tag + "\"";
    }

    private PlayerPage playABC(WavServer server) throws Exception {
        this.server = server;
        PlayerPage page = PlayerPage.start();
        // item("a") holds a single closing brace, so replace puts the playlist inside a's own
        // object: {...,"tag":"a","playlist":[b,c]}.
        String play = item("a").replace("}", ",\"playlist\":[" + item("b") + "," + item("c") + "]}");
        assertEquals("{\"action\":\"play\"}", page.call("player.play", play));
        page.awaitEvent("playerChangedState", "\"state\":\"PLAYING\"", "\"tag\":\"a\"", "\"hasNext\":true");
        return page;
    }

    @Test
    public void thePageBuildsAndWalksAPlaylist() throws Exception {
        try (WavServer server = new WavServer(); PlayerPage page = playABC(server)) {
            assertEquals(List.of("a", "b", "c"), tags(page));
            JSONObject current = page.json("player.getCurrentPlaylistItem", "{}");
            assertEquals(0, current.getInt("position"));
            assertEquals("a", current.getJSONObject("item").getString("tag"));

            // appended at the end, then inserted at 1
            assertEquals("{}", page.call("player.addToPlaylist", "{\"item\":" + item("d") + ",\"position\":3}"));
            // Waits for exactly this list, since the added item may show up only after the call
            // has answered.
            assertEquals(List.of("a", "b", "c", "d"), awaitTags(page, List.of("a", "b", "c", "d")::equals));
            // The itemList form at position 1 puts e before b and shifts b, c and d one place on.
            page.call("player.addToPlaylist", "{\"itemList\":[" + item("e") + "],\"position\":1}");
            assertEquals(List.of("a", "e", "b", "c", "d"), awaitTags(page, List.of("a", "e", "b", "c", "d")::equals));
            assertEquals("e", page.json("player.getPlaylist", "{\"position\":1}").getJSONObject("item").getString("tag"));

            page.call("player.removeFromPlaylist", "{\"position\":1}");
            assertEquals(List.of("a", "b", "c", "d"), awaitTags(page, List.of("a", "b", "c", "d")::equals));
            // Moving from 3 to 1 takes d out and puts it before b, so a, b, c, d becomes a, d, b,
            // c.
            assertEquals("{}", page.call("player.movePlaylistItem", "{\"itemPosition\":3,\"targetPosition\":1}"));
            assertEquals(List.of("a", "d", "b", "c"), awaitTags(page, List.of("a", "d", "b", "c")::equals));

            page.call("player.playNext", "{}");
            page.awaitEvent("currentPlayerItemChanged", playingItem("d"), "\"hasPrevious\":true");
            assertEquals(1, page.json("player.getCurrentPlaylistItem", "{}").getInt("position"));
            // d has only just started, well under the 5 s mark that the other test checks, so
            // previous steps back to a instead of restarting d.
            page.call("player.playPrevious", "{}");
            page.awaitEvent("currentPlayerItemChanged", playingItem("a"), "\"hasPrevious\":false");
            // Position 3 holds c, the last item, so hasNext turns false.
            page.call("player.startSpecificPlaylistItem", "{\"position\":3}");
            page.awaitEvent("currentPlayerItemChanged", playingItem("c"), "\"hasNext\":false");
            page.awaitEvent("playerChangedState", "\"state\":\"PLAYING\"", "\"tag\":\"c\"");

            page.call("player.clearPlaylist", "{}");
            page.awaitEvent("playerChangedState", "\"state\":\"STOPPED\"");
            assertEquals(List.of(), tags(page));
        }
    }

    @Test
    public void playlistPositionsOutsideTheListAndMissingParameters() throws Exception {
        try (WavServer server = new WavServer(); PlayerPage page = playABC(server)) {
            // the item to move must be in the list, the target may be one past its end
            assertEquals("404", page.json("player.movePlaylistItem", "{\"itemPosition\":3,\"targetPosition\":0}").getString("error"));
            // With three items the target may be 3 at most, so 4 is refused.
            assertEquals("404", page.json("player.movePlaylistItem", "{\"itemPosition\":0,\"targetPosition\":4}").getString("error"));
            assertEquals("{}", page.call("player.movePlaylistItem", "{\"itemPosition\":0,\"targetPosition\":3}"));
            // A missing parameter answers 400, while a position outside the list answers 404.
            assertEquals("400", page.json("player.movePlaylistItem", "{\"itemPosition\":0}").getString("error"));
            assertEquals("404", page.json("player.getPlaylist", "{\"position\":3}").getString("error"));
            assertEquals("400", page.json("player.removeFromPlaylist", "{}").getString("error"));
            // Without a position this call answers 404, not the 400 that removeFromPlaylist gives.
            assertEquals("404", page.json("player.startSpecificPlaylistItem", "{}").getString("error"));
            // an item needs a URL; without a position it goes to the end
            assertEquals("404", page.json("player.addToPlaylist", "{\"item\":{\"tag\":\"x\"}}").getString("error"));
            page.call("player.addToPlaylist", "{\"item\":" + item("d") + "}");
            assertEquals("d", awaitTags(page, tags -> tags.size() == 4).get(3));

            // past 5 s "previous" starts the item again
            page.call("player.seek", "{\"toTime\":10}");
            page.awaitEvent("playerChangedState", "\"state\":\"PLAYING\"", "\"oldstate\":\"BUFFERING\"");
            // Taken before previous, so the elapsed time bounds how far the restarted item can
            // have played.
            long previous = System.nanoTime();
            page.call("player.playPrevious", "{}");
            double restarted = page.awaitAnswer("player.getPosition", "{}", a -> a.optDouble("position") < 5).getDouble("position");
            assertEquals(0, page.json("player.getCurrentPlaylistItem", "{}").getInt("position"));
            // For example, if 1.2 s have passed, the position must be under 1.7 s, which a restart
            // from 0 meets and playing on from 10 s would not.
            assertTrue("restarted at " + restarted, restarted < PlayerPage.secondsSince(previous) + 0.5);
        }
    }
}
