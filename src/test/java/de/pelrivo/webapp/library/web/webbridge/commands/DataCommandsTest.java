/*
 * Checks the data.* bridge commands against the documents the sync pulled from the seed. Each test
 * starts its own AppSession and sends commands as JSON strings through session.call. The tests
 * compare either whole answer strings or the ordered ids that ids() pulls out of a "data" array.
 * Lookups by id, by config key, and by typ or query selector are checked, along with sorting, skip
 * and limit, the indexes that sorting creates, and the error answers.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

import com.cloudant.sync.query.Index;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** data.* reads the documents the sync pulled (seed: stubs/sync-server/seed/data.json). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class DataCommandsTest {

    /**
     * Error answers are compared as whole strings: 404 when nothing matches, 400 when a required
     * parameter is absent.
     */
    private static final String NOT_FOUND = "{\"error\":\"404\"}";
    private static final String MISSING = "{\"error\":\"400\"}";

    /**
     * Collects the "id" of each element of the answer's "data" array, keeping the answer's order.
     * An error answer has no "data" array, so getJSONArray throws and the test fails instead of
     * seeing an empty list.
     */
    static List<String> ids(String answer) throws Exception {
        JSONArray data = new JSONObject(answer).getJSONArray("data");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            ids.add(data.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Test
    public void thePageReadsTheSyncedDocuments() throws Exception {
        AppSession session = AppSession.start();
        // In the seed, news-1 has the title Bravo and nr 2.
        JSONObject doc = new JSONObject(session.call("data.getDoc", "{\"id\":\"news-1\"}"));
        assertEquals("news-1", doc.getString("id"));
        assertEquals("Bravo", doc.getString("title"));
        assertEquals(2, doc.getInt("nr"));
        // unknown ids are left out
        assertEquals(List.of("news-2", "news-1"), ids(session.call("data.getDocs", "{\"id\":[\"news-2\",\"nope\",\"news-1\"]}")));
        // Sorting by nr descending gives [news-1 (nr 2), news-2]. Skip 1 leaves [news-2], and
        // limit 1 keeps it.
        assertEquals(List.of("news-2"), ids(session.call("data.getData",
                "{\"typ\":\"news\",\"sort\":[{\"nr\":\"DESC\"}],\"skip\":1,\"limit\":1}")));
        JSONObject config = new JSONObject(session.call("data.getConfig", "{\"k\":\"theme\"}"));
        assertEquals("dark", config.getString("v"));
        assertEquals("cfg-theme", config.getString("id"));
        assertEquals("{\"status\":\"ok\"}", session.call("data.getStream", "{}"));
        assertEquals("{\"status\":\"ok\"}", session.call("data.getStreams", "{}"));
    }

    @Test
    public void selectorsSortingIndexesAndMissingParameters() throws Exception {
        AppSession session = AppSession.start();
        // a query object selects on any field; typ wins over it; without either nothing is found
        assertEquals(List.of("news-2"), ids(session.call("data.getData", "{\"qry\":{\"title\":\"Alpha\"}}")));
        // Because typ takes precedence, the title selector is ignored and both news documents come
        // back.
        assertEquals(2, ids(session.call("data.getData", "{\"typ\":\"news\",\"qry\":{\"title\":\"Alpha\"}}")).size());
        // A qry given as a string instead of an object selects nothing.
        assertEquals(NOT_FOUND, session.call("data.getData", "{\"qry\":\"news\"}"));
        assertEquals(NOT_FOUND, session.call("data.getData", "{}"));
        assertEquals(NOT_FOUND, session.call("data.getData", "{\"typ\":\"nothing\"}"));

        // "desc" in any case sorts down, any other direction up
        assertEquals(List.of("news-1", "news-2"), ids(session.call("data.getData", "{\"typ\":\"news\",\"sort\":[{\"nr\":\"desc\"}]}")));
        assertEquals(List.of("news-2", "news-1"), ids(session.call("data.getData", "{\"typ\":\"news\",\"sort\":[{\"nr\":\"up\"}]}")));
        // Descending title puts Bravo (news-1) before Alpha (news-2). nr only breaks ties, and
        // there are none here.
        assertEquals(List.of("news-1", "news-2"), ids(session.call("data.getData",
                "{\"typ\":\"news\",\"sort\":[{\"title\":\"DESC\"},{\"nr\":\"ASC\"}]}")));
        // the sort fields' index is named after them, beside the typ index made at start
        List<String> indexes = new ArrayList<>();
        // Reads the index names straight from the store the sync filled, not through the bridge.
        for (Index index : DocumentStoreManager.getFileDataStore().getDocumentStore().query().listIndexes()) {
            indexes.add(index.indexName);
        }
        // A one-field sort creates "nr", and a two-field sort joins its fields with an underscore
        // into "title_nr". On failure the message shows the whole list.
        assertTrue(indexes.toString(), indexes.containsAll(List.of("data_index", "nr", "title_nr")));

        // Each lookup command answers 400 when its key (id or k) is absent, and 404 only when the
        // key is present but unknown.
        assertEquals(MISSING, session.call("data.getDoc", "{}"));
        assertEquals(MISSING, session.call("data.getDocs", "{}"));
        assertEquals(MISSING, session.call("data.getConfig", "{}"));
        assertEquals(NOT_FOUND, session.call("data.getDoc", "{\"id\":\"nope\"}"));
        assertEquals(NOT_FOUND, session.call("data.getDocs", "{\"id\":[\"nope\"]}"));
        assertEquals(NOT_FOUND, session.call("data.getConfig", "{\"k\":\"nope\"}"));
    }
}
