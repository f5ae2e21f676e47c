/*
 * Checks that app events reach the page only once it has called system.domIsReady. Events raised
 * before that are held back and then delivered, and later events go out directly.
 */
package de.pelrivo.webapp.library.web.jscalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class BridgeEventsTest {

    private static final String RESUMED = "AppEventBridge.onAppResume({})";

    @Test
    public void eventsWaitUntilThePageSaysItsDomIsReady() throws Exception {
        AppSession session = AppSession.start();
        // the resume event of the start is held back
        assertEquals(Collections.emptyList(), session.takeJavaScriptCalls());
        // The call answers {}, and idle lets the queued work run before the calls are taken.
        assertEquals("{}", session.call("system.domIsReady", "{}"));
        session.idle();
        assertEquals(RESUMED, session.takeJavaScriptCalls().get(0));
        // once ready, an event goes straight to the page
        session.controller.pause().resume();
        session.idle();
        // The check uses contains, so it only asks that the resume call is among those taken.
        assertTrue(session.takeJavaScriptCalls().contains(RESUMED));
    }
}
