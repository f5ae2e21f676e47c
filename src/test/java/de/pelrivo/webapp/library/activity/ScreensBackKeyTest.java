/*
 * Drives MainActivity through Robolectric with back-key presses and checks which layer handles
 * each press: the app browser's own WebView history, then closing the app browser, then a
 * JavaScript call to the main page, the page WebView's history, and finally finishing the
 * activity. Each test starts a session, drops the JavaScript calls recorded so far, opens the app
 * browser through the page's system bridge, seeds WebView history through ShadowWebView and then
 * presses back.
 */
package de.pelrivo.webapp.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/** The back key as MainActivity defines it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ScreensBackKeyTest {

    /**
     * Address handed to openAppBrowser and pushed as history entries; appending "next" gives a
     * second, distinct entry.
     */
    private static final String URL = "http://127.0.0.1:5984/_utils/";

    @Test
    public void backKeyGoesBackInTheBrowserThenClosesItThenTellsThePage() throws Exception {
        AppSession session = ScreensAppBrowserTest.ready();
        // Drains the calls made during startup, so the later assertion compares only the call
        // caused by the back key.
        session.takeJavaScriptCalls();
        session.call("system.openAppBrowser", "{\"url\":\"" + URL + "\"}");
        session.idle();
        // Looked up after idle so the shadow wraps the WebView that openAppBrowser has put on
        // screen.
        ShadowWebView browser = shadowOf((WebView) session.activity.findViewById(R.id.web_alt_webview));
        browser.pushEntryToHistory(URL);
        browser.pushEntryToHistory(URL + "next");

        // With two history entries the first press goes back one step in the browser: it stays on
        // screen and goBack was invoked once.
        back(session);
        assertEquals("app browser", session.screen());
        assertEquals(1, browser.getGoBackInvocations());
        // The second press closes the browser, seen as the main page on screen and about:blank as
        // the browser's last loaded URL.
        back(session);
        assertEquals("page " + session.mainUrl(), session.screen());
        assertEquals("about:blank", browser.getLastLoadedUrl());

        // on the main page the page decides
        back(session);
        // The page gets exactly one onbackpressed call with an empty object, and the activity
        // keeps running.
        assertEquals(List.of("AppEventBridge.onbackpressed({})"), session.takeJavaScriptCalls());
        assertFalse(session.activity.isFinishing());
    }

    @Test
    public void backKeyFollowsThePagesHistoryAndTheBrowsersCloseFlag() throws Exception {
        AppSession session = ScreensAppBrowserTest.ready();
        session.takeJavaScriptCalls();
        // a browser without close button stays
        session.call("system.openAppBrowser", "{\"url\":\"" + URL + "\",\"showClose\":false}");
        session.idle();
        // With showClose false the press leaves the app browser on screen.
        back(session);
        assertEquals("app browser", session.screen());
        // Closed through the bridge so that the next open starts a fresh browser.
        session.call("system.closeAppBrowser", "{}");
        session.idle();

        // the blank page the browser starts from does not count as history: back closes it
        session.call("system.openAppBrowser", "{\"url\":\"" + URL + "\"}");
        session.idle();
        ShadowWebView browser = shadowOf((WebView) session.activity.findViewById(R.id.web_alt_webview));
        browser.pushEntryToHistory("about:blank");
        browser.pushEntryToHistory(URL);
        back(session);
        assertEquals("page " + session.mainUrl(), session.screen());
        assertEquals(0, browser.getGoBackInvocations());

        // another page of the app goes back in the WebView, to the main page
        String other = session.mainUrl().replace("index.html", "other.html");
        ShadowWebView page = shadowOf(session.page());
        page.pushEntryToHistory(session.mainUrl());
        page.pushEntryToHistory(other);
        // With the page's history at mainUrl then other, back goes back in the page WebView and
        // sends nothing to JavaScript.
        back(session);
        assertEquals(session.mainUrl(), session.page().getUrl());
        assertEquals(List.of(), session.takeJavaScriptCalls());

        // without history the activity finishes
        session.page().clearHistory();
        session.page().loadUrl(other);
        back(session);
        // With no earlier entry in the page's history, back ends the activity.
        assertTrue(session.activity.isFinishing());
    }

    /** Presses and releases the back key. */
    private static void back(AppSession session) {
        // A full press is sent, down then up; session.idle() then runs the posted work so that the
        // caller's assertions see its effects.
        session.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        session.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        session.idle();
    }
}
