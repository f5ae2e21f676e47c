package de.pelrivo.webapp.library.datasources;

import de.pelrivo.webapp.library.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Writes a test's own documents to the shared sync server's data database (ids unique per run, so
 * seeded and other tests' documents stay untouched) and deletes them again.
 */
public class DataServerDocs implements AutoCloseable {

    /** Unique per instance: start own ids and typ values with it. */
    public final String prefix = "test" + UUID.randomUUID().toString().substring(0, 8);
    private final List<String> written = new ArrayList<>();

    private static String dbUrl() {
        return RuntimeEnvironment.getApplication().getString(R.string.data_sync_url) + "/";
    }

    /**
     * Creates or replaces documents in one request, so that one sync sees all of them; arguments
     * are pairs of id (which should start with the prefix) and JSON body.
     */
    public void put(String... idAndJson) throws Exception {
        JSONArray docs = new JSONArray();
        for (int i = 0; i < idAndJson.length; i += 2) {
            JSONObject doc = new JSONObject(idAndJson[i + 1]).put("_id", idAndJson[i]);
            JSONObject old = get(idAndJson[i]);
            if (old != null) {
                doc.put("_rev", old.getString("_rev"));
            }
            docs.put(doc);
            if (!written.contains(idAndJson[i])) {
                written.add(idAndJson[i]);
            }
        }
        request("POST", dbUrl() + "_bulk_docs", new JSONObject().put("docs", docs).toString());
    }

    private static JSONObject get(String id) throws Exception {
        String body = request("GET", dbUrl() + URLEncoder.encode(id, "UTF-8"), null);
        return body == null ? null : new JSONObject(body);
    }

    @Override
    public void close() throws Exception {
        for (String id : written) {
            JSONObject doc = get(id);
            if (doc != null) {
                request("DELETE", dbUrl() + URLEncoder.encode(id, "UTF-8") + "?rev=" + doc.getString("_rev"), null);
            }
        }
    }

    /** The answer's body, or null for 404. */
    private static String request(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        if (code == 404) {
            return null;
        }
        if (code >= 300) {
            throw new IOException(method + " " + url + ": " + code);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
