/*
 * Checks under Robolectric that documents written to the data server reach the page on the next
 * sync after a connectivity broadcast. Each test starts a session, discards the calls made during
 * startup, and writes documents through a DataServerDocs inside try-with-resources. It then uses
 * syncUntil to gather the page's JavaScript calls into the shared events list until a condition
 * holds. The assertions check which typDataChanged calls arrive, how often, that onSyncSuccessful
 * follows them, and that a ReloadBaseLayout document reloads the page instead of being reported.
 */
package de.pelrivo.webapp.library.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class DataSyncTest {

    /**
     * Filled by syncUntil and read by the tests; syncUntil clears it first, so it holds only the
     * calls seen around the latest sync.
     */
    private final List<String> events = new ArrayList<>();

    /** The page is ready for events; what was queued before is dropped. */
    private static AppSession startReady() throws Exception {
        AppSession session = AppSession.start();
        session.call("system.domIsReady", "{}");
        session.settle(300);
        // Drains what the page got during startup, so a later syncUntil sees only calls caused by
        // the sync.
        session.takeJavaScriptCalls();
        return session;
    }

    /**
     * The network comes back, as the connectivity receiver reports it: MainActivity syncs 3 s later
     * (or with its 30 s periodic sync). Collects the page's events until the condition holds.
     */
    private boolean syncUntil(AppSession session, BooleanSupplier condition) throws Exception {
        events.clear();
        // The connectivity broadcast starts the sync that the condition then waits for.
        session.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The condition runs after each drain, so it can look at events; 45 s leaves room beyond
        // the 30 s periodic sync.
        boolean done = session.await(() -> {
            events.addAll(session.takeJavaScriptCalls());
            return condition.getAsBoolean();
        }, 45000);
        // Settling and draining once more catches calls made just after the condition held, such
        // as a repeated typDataChanged that the frequency check must see.
        session.settle(300);
        events.addAll(session.takeJavaScriptCalls());
        return done;
    }

    private static String changed(String typ) {
        // Builds the exact call string the page gets, e.g. typ "xPage" gives
        // AppEventBridge.typDataChanged({"typ":"xPage"}).
        return "AppEventBridge.typDataChanged({\"typ\":\"" + typ + "\"})";
    }

    @Test
    public void aPageFileChangedOnTheServerReachesThePageWithTheNextSync() throws Exception {
        AppSession session = startReady();
        String base = session.mainUrl().replace("index.html", "");
        try (DataServerDocs docs = new DataServerDocs()) {
            // Typ and id are built from docs.prefix, so they belong to this DataServerDocs
            // instance.
            String typ = docs.prefix + "Page";
            String id = "|cloudant_store|SampleApp|" + docs.prefix + ".html";
            docs.put(id, "{\"typ\":\"" + typ + "\",\"data\":\"<p>news</p>\"}");

            assertTrue(events.toString(), syncUntil(session, () -> events.contains(changed(typ))));
            // Only the events from the change report onward are searched, so onSyncSuccessful must
            // come after typDataChanged, not before it.
            assertTrue(events.toString(), events.subList(events.indexOf(changed(typ)), events.size())
                    .contains("AppEventBridge.onSyncSuccessful({})"));
            // the file's URL path names the document
            assertTrue(AppSession.read(session.fetch(base + docs.prefix + ".html")).endsWith("<p>news</p>"));

            // The reload count is read before the layout document is written, so the wait below
            // detects the reload that document causes.
            int reloads = shadowOf(session.page()).getReloadInvocations();
            docs.put(docs.prefix + "-layout", "{\"typ\":\"ReloadBaseLayout\"}");
            assertTrue(syncUntil(session, () -> shadowOf(session.page()).getReloadInvocations() > reloads));
            // The count must rise by exactly one for the one layout document.
            assertEquals(reloads + 1, shadowOf(session.page()).getReloadInvocations());
            assertFalse(events.toString(), events.contains(changed("ReloadBaseLayout")));
        }
    }

    @Test
    public void eachChangedTypIsReportedOncePerSync() throws Exception {
        AppSession session = startReady();
        try (DataServerDocs docs = new DataServerDocs()) {
            String typ = docs.prefix + "Typ";
            String a = docs.prefix + "-a";
            int reloads = shadowOf(session.page()).getReloadInvocations();
            // One write of four documents: two share a typ, one has a numeric typ, and one has the
            // reload typ in lower case.
            docs.put(a, "{\"typ\":\"" + typ + "\"}", docs.prefix + "-b", "{\"typ\":\"" + typ + "\"}",
                    docs.prefix + "-n", "{\"typ\":7}", docs.prefix + "-r", "{\"typ\":\"reloadbaselayout\"}");
            assertTrue(syncUntil(session, () -> events.contains(changed(typ))));
            // Two documents with the same typ still give one typDataChanged in this sync.
            assertEquals(events.toString(), 1, Collections.frequency(events, changed(typ)));
            // a typ that is no string is no data type; the reload type is matched in any case
            assertFalse(events.toString(), events.toString().contains("{\"typ\":\"7"));
            assertFalse(events.toString(), events.contains(changed("reloadbaselayout")));
            // The lower-case reload document reloads the page once, as the mixed-case one did
            // above.
            assertEquals(reloads + 1, shadowOf(session.page()).getReloadInvocations());

            // an updated document is a change too
            docs.put(a, "{\"typ\":\"" + typ + "\",\"v\":2}");
            // The events list was cleared by syncUntil, so this match must come from the new sync.
            assertTrue(events.toString(), syncUntil(session, () -> events.contains(changed(typ))));

            // and so is a document deleted on the server
            docs.close();
            // close() deletes this instance's documents on the server, and the next sync reports
            // their typ as changed.
            assertTrue(events.toString(), syncUntil(session, () -> events.contains(changed(typ))));
        }
    }
}
