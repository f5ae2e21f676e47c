package de.pelrivo.webapp.library.web.webbridge;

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
public class BridgeDispatchTest {

    private static final String LIGHT = "{\"theme\":\"light\"}";
    private static final String SCHEME_ERROR = "APPBRIDGE SCHEME MUST BE <COMMMAND>.<SUBCOMMAND> -> Found: ";

    @Test
    public void theCommandFollowsTheFirstAppBridgeSegmentGroupsMatchExactlySubsInAnyCase() throws Exception {
        AppSession session = AppSession.start();
        // the AppBridge segment may stand anywhere in a file path and in any case
        assertEquals(LIGHT, get(session, "file:///a/b/c/appbridge/system.getSystemTheme"));
        assertEquals(LIGHT, get(session, "file:///APPBRIDGE/system.getSystemTheme/AppBridge"));
        assertEquals(LIGHT, session.call("system.GETSYSTEMTHEME", "{}"));
        // only the first AppBridge segment counts; one at the end has no command after it
        assertSchemeError(get(session, "file:///a/AppBridge/AppBridge/system.getSystemTheme"), "AppBridge");
        JSONObject noCommand = new JSONObject(get(session, "file:///a/AppBridge"));
        assertTrue(noCommand.has("error"));
        assertEquals("NO COMMAND FOUND FOR /a/AppBridge", noCommand.getString("msg"));
        // the group is matched case-sensitively: an unknown group answers every sub as not found
        assertNotFound(session.call("System.getSystemTheme", "{}"), "getSystemTheme");
        assertNotFound(session.call("nosuchgroup.getInit", "{}"), "getInit");
        assertNotFound(session.call("system.noSuchSub", "{}"), "noSuchSub");
    }

    @Test
    public void aCommandOtherThanGroupDotSubIsRefused() throws Exception {
        AppSession session = AppSession.start();
        for (String command : new String[]{"system", "system.getInit.x", "system.", ".getInit"}) {
            assertSchemeError(session.call(command, "{}"), command);
        }
    }

    @Test
    public void theBodyIsAJsonObjectOrNothing() throws Exception {
        AppSession session = AppSession.start();
        // no body and a blank body are read as no parameters: the command answers its missing-parameter error
        assertEquals("{\"error\":\"400\"}", get(session, "file:///x/AppBridge/localdata.getDoc"));
        assertEquals("{\"error\":\"400\"}", session.call("localdata.getDoc", " "));
        // any other body fails to parse and no command runs
        for (String body : new String[]{"\"id\"", "7", "{\"id\":"}) {
            JSONObject answer = new JSONObject(session.call("localdata.getDoc", body));
            assertTrue(body, answer.has("error"));
            assertEquals(body, "ERROR WHILE PARSING COMMAND", answer.getString("msg"));
        }
    }

    private static String get(AppSession session, String url) throws Exception {
        return AppSession.read(session.fetch(url));
    }

    private static void assertSchemeError(String answer, String found) throws Exception {
        JSONObject json = new JSONObject(answer);
        assertTrue(answer, json.has("error"));
        assertEquals(SCHEME_ERROR + found, json.getString("msg"));
    }

    private static void assertNotFound(String answer, String sub) throws Exception {
        JSONObject json = new JSONObject(answer);
        assertEquals("404", json.getString("error"));
        assertEquals("SUB COMMMAND " + sub + " +  NOT FOUND", json.getString("msg"));
    }
}
