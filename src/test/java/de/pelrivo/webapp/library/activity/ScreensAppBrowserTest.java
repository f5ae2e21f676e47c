/*
 * Drives the in-app browser from the page bridge. It covers openAppBrowser's URL, headers, user
 * agent, bar flags and callbacks. It closes the browser three ways: the site's script, the close
 * button and closeAppBrowser. Every test starts from ready(), which closes the onboarding and
 * reports the DOM ready so JavaScript calls into the page can be read. The browser's WebView is
 * looked up by id and inspected through ShadowWebView. Its history entries and reload count
 * represent the user's navigation.
 */
package de.pelrivo.webapp.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.web.appbrowser.AppBrowserJSInterface;
import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.List;

/** The in-app browser opened and closed by the page, its bar and its JavaScript interface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ScreensAppBrowserTest {

    /**
     * The address every test opens; page finish and history are driven by hand through the shadow.
     */
    private static final String URL = "http://127.0.0.1:5984/_utils/";

    @Test
    public void openAppBrowserShowsTheSiteWithItsBarAndTheSiteClosesIt() throws Exception {
        AppSession session = ready();
        MainActivity activity = session.activity;
        // The answer is ok at once; the screen changes only after idle() lets the posted UI work
        // run.
        assertEquals("{\"status\":\"ok\"}", session.call("system.openAppBrowser", "{\"url\":\"" + URL + "\","
                + "\"title\":\"Help\",\"callback\":\"onHelpClosed\",\"appBrowserClosedCallback\":\"onBrowserClosed\","
                + "\"customHeader\":{\"X-App\":\"web\"},\"useragent\":\"WebApp/1\"}"));
        session.idle();
        assertEquals("app browser", session.screen());
        WebView browser = activity.findViewById(R.id.web_alt_webview);
        ShadowWebView site = shadowOf(browser);
        assertEquals(URL, site.getLastLoadedUrl());
        assertEquals(Collections.singletonMap("X-App", "web"), site.getLastAdditionalHttpHeaders());
        assertEquals("WebApp/1", browser.getSettings().getUserAgentString());
        // Until the page finishes, the header shows the loading title resource, not the given
        // title.
        assertEquals(activity.getString(R.string.default_app_browser_title_loading),
                ((TextView) activity.findViewById(R.id.web_alt_header_text)).getText().toString());
        for (int id : new int[]{R.id.web_alt_back, R.id.web_alt_forward, R.id.web_alt_refresh, R.id.web_alt_share,
                R.id.web_alt_close, R.id.web_alt_progress}) {
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }

        // the site loads and the user follows a link: back, forward, refresh and share work on it
        browser.getWebViewClient().onPageFinished(browser, URL);
        assertEquals("Help", ((TextView) activity.findViewById(R.id.web_alt_header_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.web_alt_progress).getVisibility());
        // Two history entries make back and forward testable: back lands on URL, forward on URL +
        // "next".
        site.pushEntryToHistory(URL);
        site.pushEntryToHistory(URL + "next");
        activity.findViewById(R.id.web_alt_back).performClick();
        assertEquals(URL, browser.getUrl());
        activity.findViewById(R.id.web_alt_forward).performClick();
        assertEquals(URL + "next", browser.getUrl());
        activity.findViewById(R.id.web_alt_refresh).performClick();
        assertEquals(1, site.getReloadInvocations());
        activity.findViewById(R.id.web_alt_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps an ACTION_SEND intent whose text is the URL the browser was opened
        // with, even though forward has moved it to URL + "next".
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(URL, share.getStringExtra(Intent.EXTRA_TEXT));

        // the site's script closes it through its KonsoleWebview interface; the page gets both callbacks
        session.takeJavaScriptCalls();
        ((AppBrowserJSInterface) site.getJavascriptInterface("KonsoleWebview")).konsoleWebviewClose("{\"done\":true}");
        session.idle();
        assertEquals("page " + session.mainUrl(), session.screen());
        // Closing loads about:blank into the browser's WebView, which the activity keeps and
        // reuses for the next open.
        assertEquals("about:blank", site.getLastLoadedUrl());
        assertEquals(List.of("onHelpClosed({\"done\":true})", "onBrowserClosed({\"done\":true})"),
                session.takeJavaScriptCalls());
    }

    @Test
    public void barFollowsTheFlagsAndTheBrowserClosesByButtonOrCommand() throws Exception {
        AppSession session = ready();
        MainActivity activity = session.activity;
        // Flags accept booleans, 0 and the string "TRUE": false and 0 hide the navigation,
        // refresh, home and share parts, while "TRUE" keeps the close button.
        session.call("system.openAppBrowser", "{\"url\":\"" + URL + "\",\"showNavi\":false,\"showRefresh\":false,"
                + "\"showHome\":false,\"showShare\":0,\"showClose\":\"TRUE\"}");
        session.idle();
        for (int id : new int[]{R.id.web_alt_nav_bg, R.id.web_alt_back, R.id.web_alt_forward, R.id.web_alt_refresh,
                R.id.web_alt_launch, R.id.web_alt_share}) {
            assertEquals(activity.getResources().getResourceEntryName(id), View.GONE,
                    activity.findViewById(id).getVisibility());
        }
        WebView browser = activity.findViewById(R.id.web_alt_webview);
        // With none of the callbacks given, no KonsoleWebview interface is added to the browser.
        assertNull(shadowOf(browser).getJavascriptInterface("KonsoleWebview"));
        activity.findViewById(R.id.web_alt_close).performClick();
        session.idle();
        assertEquals("page " + session.mainUrl(), session.screen());

        // navigation alone still shows the bar, with an inert refresh
        session.call("system.openAppBrowser", "{\"url\":\"" + URL + "\",\"showRefresh\":false,\"showHome\":false,"
                + "\"callback\":\"onClosed\"}");
        session.idle();
        // With showNavi left out, the navigation bar and its refresh button stay visible even
        // though showRefresh is false; a refresh click then reloads nothing.
        assertTrue(activity.findViewById(R.id.web_alt_nav_bg).isShown());
        assertTrue(activity.findViewById(R.id.web_alt_refresh).isShown());
        activity.findViewById(R.id.web_alt_refresh).performClick();
        assertEquals(0, shadowOf(browser).getReloadInvocations());
        session.takeJavaScriptCalls();
        activity.findViewById(R.id.web_alt_close).performClick();
        session.idle();
        // The close button calls the callback with no argument, unlike the script close, which
        // passes its JSON.
        assertEquals(List.of("onClosed()"), session.takeJavaScriptCalls());

        session.call("system.openAppBrowser", "{\"url\":\"" + URL + "\"}");
        session.idle();
        assertEquals("app browser", session.screen());
        assertEquals("{\"status\":\"ok\"}", session.call("system.closeAppBrowser", "{}"));
        session.idle();
        assertEquals("page " + session.mainUrl(), session.screen());

        // with links opened outside, a link that no app on the phone opens is dropped
        session.call("system.openAppBrowser", "{\"url\":\"" + URL + "\",\"openLinksExtern\":true}");
        session.idle();
        // checkActivities(true) makes starting an activity fail when no app resolves the intent;
        // the link is then reported as handled, so it is not loaded, and the browser stays open.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(browser.getWebViewClient().shouldOverrideUrlLoading(browser, new AppSession.Request("nohandler://x", "GET")));
        assertEquals("app browser", session.screen());
    }

    @Test
    public void openAppBrowserAnswersBadUrls() throws Exception {
        AppSession session = ready();
        // Trace: a missing url answers 400, and a number or a string that is not a URL answers
        // 404; none of them opens the browser.
        String[] bodies = {"{}", "{\"url\":5}", "{\"url\":\"not a url\"}"};
        String[] errors = {"400", "404", "404"};
        for (int i = 0; i < bodies.length; i++) {
            String answer = session.call("system.openAppBrowser", bodies[i]);
            assertTrue(answer, answer.contains("\"error\":\"" + errors[i] + "\""));
        }
        session.idle();
        assertEquals("page " + session.mainUrl(), session.screen());
    }

    /** The started app with the onboarding closed and the page ready for events. */
    static AppSession ready() throws Exception {
        AppSession session = AppSession.start();
        // Waits for the onboarding screen that follows start, then closes it with its close text.
        session.await(() -> session.screen().equals("onboarding"), 5000);
        session.activity.findViewById(R.id.article_gallery_close_text).performClick();
        // domIsReady is sent after the onboarding is closed, and idle() runs the posted work so
        // each test begins with the page on screen.
        session.call("system.domIsReady", "{}");
        session.idle();
        return session;
    }
}
