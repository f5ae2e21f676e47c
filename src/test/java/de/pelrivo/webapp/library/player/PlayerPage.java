package de.pelrivo.webapp.library.player;

import static org.junit.Assert.fail;

import de.pelrivo.webapp.start.AppSession;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** The page's side of the player tests: its AppBridge calls and the player events it receives. */
public class PlayerPage implements AutoCloseable {

    public final AppSession session;
    /** Every JavaScript call the page got; awaitEvent searches from the one after its last match. */
    public final List<String> events = new ArrayList<>();
    private int next = 0;

    private PlayerPage(AppSession session) {
        this.session = session;
    }

    /** Starts the app and tells it the page is ready for events. */
    public static PlayerPage start() throws Exception {
        PlayerPage page = new PlayerPage(AppSession.start());
        page.call("system.domIsReady", "{}");
        return page;
    }

    public String call(String command, String json) throws Exception {
        return session.call(command, json);
    }

    public JSONObject json(String command, String json) throws Exception {
        return new JSONObject(call(command, json));
    }

    /**
     * Asks until the answer holds (or the time the other waits have is up) and returns the last
     * answer, for the caller to assert on.
     */
    public JSONObject awaitAnswer(String command, String json, Predicate<JSONObject> holds) throws Exception {
        JSONObject[] answer = new JSONObject[1];
        session.await(() -> {
            try {
                answer[0] = json(command, json);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return holds.test(answer[0]);
        }, 20000);
        return answer[0];
    }

    /** Seconds of real time since the System.nanoTime() given: how far a playing stream can have moved. */
    public static double secondsSince(long nanoTime) {
        return (System.nanoTime() - nanoTime) / 1e9;
    }

    public double position() throws Exception {
        return json("player.getPosition", "{}").getDouble("position");
    }

    /** Waits for the next event holding all parts, e.g. awaitEvent("playerChangedState", "\"state\":\"PAUSED\""). */
    public String awaitEvent(String... parts) throws Exception {
        return awaitEvent(20000, parts);
    }

    public String awaitEvent(long millis, String... parts) throws Exception {
        String[] found = new String[1];
        session.await(() -> {
            events.addAll(session.takeJavaScriptCalls());
            for (int i = next; i < events.size(); i++) {
                String event = events.get(i);
                if (Arrays.stream(parts).allMatch(event::contains)) {
                    found[0] = event;
                    next = i + 1;
                    return true;
                }
            }
            return false;
        }, millis);
        if (found[0] == null) {
            fail("no event with " + Arrays.toString(parts) + " after " + events.subList(next, events.size()));
        }
        return found[0];
    }

    @Override
    public void close() {
        session.close();
    }

    /** Lets the app run and collects what the page gets meanwhile. */
    public void settle(long millis) throws Exception {
        session.settle(millis);
        events.addAll(session.takeJavaScriptCalls());
    }
}
