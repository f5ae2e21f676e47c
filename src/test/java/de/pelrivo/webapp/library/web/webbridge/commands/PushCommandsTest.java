/*
 * Checks how the push.* and podcast.* bridge commands validate their parameters, and that a
 * subscription made through push.subscribe is reported by push.hasSubscribed. Answers are reduced
 * by error() to their code and message, so a test can compare both in one string.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class PushCommandsTest {

    /** "error: msg" of an answer. */
    private static String error(String answer) throws Exception {
        // optString gives "" for an absent key, so a successful answer reduces to ": ".
        JSONObject json = new JSONObject(answer);
        return json.optString("error") + ": " + json.optString("msg");
    }

    @Test
    public void pushAndPodcastCommandsCheckTheirParameters() throws Exception {
        AppSession session = AppSession.start();
        String missing = "400: MISSING PARAMETER FOR COMMAND";
        assertEquals(missing, error(session.call("push.subscribe", "{}")));
        // A string where an array of strings is required gets a message that names the expected
        // type.
        assertEquals("400: Parameter 'channels' must be of type :: 'Array<String>'",
                error(session.call("push.subscribe", "{\"channels\":\"news\"}")));
        assertEquals("400: 'channels' is EMPTY!", error(session.call("push.unsubscribe", "{\"channels\":[]}")));
        // The misspelled key "chanel" is not recognised, so the channel counts as missing.
        assertEquals(missing, error(session.call("push.unsubscribe", "{\"chanel\":\"news\"}")));
        // Empty strings count as missing, for channel here and for v at the setConfig check.
        assertEquals(missing, error(session.call("push.hasSubscribed", "{\"channel\":\"\"}")));
        assertEquals(missing, error(session.call("push.getConfig", "{}")));
        assertEquals(missing, error(session.call("push.setConfig", "{\"k\":\"uc\"}")));
        assertEquals(missing, error(session.call("push.setConfig", "{\"k\":\"uc\",\"v\":\"\"}")));
        // An unknown sub-command answers 404.
        assertTrue(session.call("push.nothing", "{}").contains("\"error\":\"404\""));

        // a list wins over a single channel; sub-commands are case-insensitive
        assertEquals("{}", session.call("push.SUBSCRIBE", "{\"channels\":[\"a\"],\"channel\":\"b\"}"));
        assertEquals("{\"result\":1}", session.call("push.hasSubscribed", "{\"channel\":\"a\"}"));
        assertEquals("{\"result\":0}", session.call("push.hasSubscribed", "{\"channel\":\"b\"}"));

        // The podcast commands reject a missing or empty podcast the same way.
        assertEquals(missing, error(session.call("podcast.subscribe", "{}")));
        assertEquals(missing, error(session.call("podcast.unsubscribe", "{\"podcast\":\"\"}")));
    }
}
