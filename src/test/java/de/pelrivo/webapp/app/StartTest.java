/*
 * Starts the app and checks how its page is served. The main URL and its sibling files come from
 * the app's stores, with MIME types that match their extensions. Paths the stores do not hold get
 * null, which leaves them to the WebView. A path with an AppBridge segment is answered by the
 * bridge as JSON. getInit is also checked for the bundle id and the devKey field.
 */
package de.pelrivo.webapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class StartTest {

    @Test
    public void appStartsSyncsAndServesThePageFromTheStores() throws Exception {
        AppSession session = AppSession.start();
        // Right after start the page's WebView is already on the main URL.
        assertEquals(session.mainUrl(), session.page().getUrl());

        WebResourceResponse page = session.fetch(session.mainUrl());
        assertEquals("text/html", page.getMimeType());
        String html = AppSession.read(page);
        assertTrue(html.contains("<title>Sample App</title>"));
        // the client's script that hands AppBridge bodies over comes before the page's own scripts
        assertTrue(html.indexOf("AjaxInterceptor") < html.indexOf("app.js"));

        // Sibling files are addressed from the main URL's folder by dropping "index.html".
        String base = session.mainUrl().replace("index.html", "");
        assertEquals("text/css", session.fetch(base + "app.css").getMimeType());
        assertEquals("application/javascript", session.fetch(base + "app.js").getMimeType());
        WebResourceResponse image = session.fetch(base + "img/logo.png");
        assertEquals("image/png", image.getMimeType());
        // available() > 0 shows the image comes with a body, not only a MIME type.
        assertTrue(image.getData().available() > 0);

        String init = session.call("system.getInit", "{}");
        assertTrue(init, init.contains("\"appBundleId\":\"de.pelrivo.webapp.library\""));
        assertTrue(init, init.contains("\"devKey\""));
    }

    @Test
    public void filesOutsideTheStoresAreLeftToTheWebView() throws Exception {
        AppSession session = AppSession.start();
        String base = session.mainUrl().replace("index.html", "");
        // not in the file store, no extension, not a file URL
        assertEquals(null, session.fetch(base + "missing.html"));
        assertEquals(null, session.fetch(base + "folder"));
        assertEquals(null, session.fetch("http://127.0.0.1:5984/"));
        // an AppBridge segment anywhere in a file path reaches the bridge
        WebResourceResponse bridge = session.fetch("file:///other/AppBridge/system.getInit");
        // The bridge answers even outside the main URL's folder, with a JSON body.
        assertNotNull(bridge);
        assertEquals("application/json", bridge.getMimeType());
    }
}
