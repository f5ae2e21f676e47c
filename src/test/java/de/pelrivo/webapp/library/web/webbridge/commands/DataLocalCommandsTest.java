/*
 * Checks the localdata.* bridge commands, which write, read and delete the page's own documents
 * and configs on the device. A document is stored under the id the page gives, while a config gets
 * an id from the store and is looked up by its key k. Each test first writes through set commands
 * and then checks the effect through get and del commands in the same session. The tests cover
 * missing parameters, store refusals, and what happens when a document or config is written a
 * second time.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static de.pelrivo.webapp.library.web.webbridge.commands.DataCommandsTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** localdata.* keeps the page's own documents on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class DataLocalCommandsTest {

    /**
     * The same whole-string error answers as for data.*.
     */
    private static final String NOT_FOUND = "{\"error\":\"404\"}";
    private static final String MISSING = "{\"error\":\"400\"}";

    @Test
    public void thePageKeepsItsOwnDocuments() throws Exception {
        AppSession session = AppSession.start();
        // setDoc echoes the given id back as doc_id.
        assertEquals("{\"doc_id\":\"n1\"}", session.call("localdata.setDoc", "{\"id\":\"n1\",\"typ\":\"note\",\"title\":\"b\"}"));
        assertEquals("{\"doc_id\":\"n2\"}", session.call("localdata.setDoc", "{\"id\":\"n2\",\"typ\":\"note\",\"title\":\"a\"}"));
        assertEquals("b", new JSONObject(session.call("localdata.getDoc", "{\"id\":\"n1\"}")).getString("title"));
        // Reuses DataCommandsTest.ids, so ids come back in the order they were asked for.
        assertEquals(List.of("n1", "n2"), ids(session.call("localdata.getDocs", "{\"id\":[\"n1\",\"n2\"]}")));
        // Ascending title puts "a" (n2) before "b" (n1).
        assertEquals(List.of("n2", "n1"), ids(session.call("localdata.getData", "{\"typ\":\"note\",\"sort\":[{\"title\":\"ASC\"}]}")));

        // The config's id is chosen by the store and only learned from this answer. getConfig must
        // return a document with that same id.
        String configId = new JSONObject(session.call("localdata.setConfig", "{\"k\":\"volume\",\"v\":3}")).getString("doc_id");
        JSONObject config = new JSONObject(session.call("localdata.getConfig", "{\"k\":\"volume\"}"));
        assertEquals(configId, config.getString("id"));
        assertEquals(3, config.getInt("v"));

        // Successful deletions answer with an empty object, and a later read of the deleted item
        // gives 404.
        assertEquals("{}", session.call("localdata.delDoc", "{\"id\":\"n1\"}"));
        assertEquals(NOT_FOUND, session.call("localdata.getDoc", "{\"id\":\"n1\"}"));
        // delDocs takes its ids under the key "ids", not "id" as getDocs does.
        assertEquals("{}", session.call("localdata.delDocs", "{\"ids\":[\"n2\"]}"));
        // With n1 and n2 both gone, no note is left for typ to select.
        assertEquals(NOT_FOUND, session.call("localdata.getData", "{\"typ\":\"note\"}"));
        assertEquals("{}", session.call("localdata.delConfig", "{\"k\":\"volume\"}"));
        assertEquals(NOT_FOUND, session.call("localdata.getConfig", "{\"k\":\"volume\"}"));
    }

    @Test
    public void missingParametersAndReplacedDocuments() throws Exception {
        AppSession session = AppSession.start();
        assertEquals(MISSING, session.call("localdata.setDoc", "{\"typ\":\"note\"}"));
        assertEquals(MISSING, session.call("localdata.setDoc", "{}"));
        assertEquals(MISSING, session.call("localdata.setConfig", "{}"));
        assertEquals(MISSING, session.call("localdata.getDoc", "{}"));
        assertEquals(MISSING, session.call("localdata.getDocs", "{}"));
        assertEquals(MISSING, session.call("localdata.getConfig", "{}"));
        assertEquals(MISSING, session.call("localdata.delDoc", "{}"));
        // A string where delDocs expects an array is treated as a missing parameter.
        assertEquals(MISSING, session.call("localdata.delDocs", "{\"ids\":\"n1\"}"));
        assertEquals(MISSING, session.call("localdata.delConfig", "{}"));
        // Unlike the single lookups, getData with neither typ nor qry answers 404 rather than 400.
        assertEquals(NOT_FOUND, session.call("localdata.getData", "{}"));
        // the store refuses to delete what it does not hold
        assertEquals("{\"error\":\"500\"}", session.call("localdata.delDoc", "{\"id\":\"nope\"}"));

        // a document set again under its id, a config under its key, replaces the earlier one
        session.call("localdata.setDoc", "{\"id\":\"n1\",\"typ\":\"note\",\"title\":\"old\"}");
        session.call("localdata.setDoc", "{\"id\":\"n1\",\"typ\":\"note\",\"title\":\"new\"}");
        assertEquals("new", new JSONObject(session.call("localdata.getDoc", "{\"id\":\"n1\"}")).getString("title"));
        // a replacement that the store refuses keeps the document
        assertTrue(session.call("localdata.setDoc", "{\"id\":\"n1\",\"_x\":1}").contains("\"error\""));
        assertEquals("new", new JSONObject(session.call("localdata.getDoc", "{\"id\":\"n1\"}")).getString("title"));
        // Each setConfig under the same key gets a fresh id.
        String first = new JSONObject(session.call("localdata.setConfig", "{\"k\":\"volume\",\"v\":3}")).getString("doc_id");
        String second = new JSONObject(session.call("localdata.setConfig", "{\"k\":\"volume\",\"v\":4}")).getString("doc_id");
        assertNotEquals(first, second);
        // Only the second config is still found under the key, so the first write was replaced,
        // not kept beside it.
        assertEquals(List.of(second), ids(session.call("localdata.getData", "{\"qry\":{\"k\":\"volume\"}}")));
    }
}
