/*
 * Sends the library's requests to the push console as JSON POSTs. Each public method builds a body
 * with createBody, which copies the given parameters (null values as JSON null) and adds the
 * device key, push key and app secret from ConfigurationManager. It then hands the body to post.
 * post checks for a context, builds the URL from the console base string and the app id, and
 * queues the HTTP exchange on a single-thread executor, so requests go out in call order. Only
 * registerDevice passes a listener, and it gets the parsed body of a 2xx answer on the executor
 * thread.
 */
package com.pelrivo.breakingpush.console;

import android.content.Context;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.utils.PushLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP client of the push console (base URL R.string.push_console_url, then "apps/<app id>/").
 * Every request is a JSON POST carrying the device key "dk", the push key "pk" and the app secret
 * "as"; requests run one after the other on a background thread.
 */
public class ConsoleManager {

    private static final String TAG = "ConsoleManager";

    private static ConsoleManager instance;

    /**
     * With one worker thread, requests are sent in the order they were queued and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Receives the JSON answer of a successful request (on the request thread).
     */
    public interface ResponseListener {
        void onResponse(JSONObject response);
    }

    public static synchronized ConsoleManager getInstance() {
        if (instance == null) {
            instance = new ConsoleManager();
        }
        return instance;
    }

    /**
     * Registers the device with its fields, the configuration entries and all subscribed channels;
     * the console answers with the device's push key "pk".
     */
    public void registerDevice(Map<String, String> device, List<String> channels, Map<String, String> configuration,
            ResponseListener listener) {
        // Configuration entries go in first and device fields second, so a device field overrides
        // a configuration entry with the same key.
        Map<String, String> params = new HashMap<>(configuration);
        params.putAll(device);
        JSONObject body = createBody(params);
        // Put after createBody, so "channels" replaces any parameter of that name.
        put(body, "channels", new JSONArray(channels));
        post("devices/register", body, listener);
    }

    /**
     * Sends changed device fields (locale, time zone, token, configuration entries; a null value
     * removes the field).
     */
    public void sendUpdatesToConsole(Map<String, String> params) {
        post("devices/update", createBody(params), null);
    }

    public void subscribeChannels(List<String> channels) {
        JSONObject body = createBody(null);
        put(body, "channels", new JSONArray(channels));
        post("channels/subscribe", body, null);
    }

    public void unsubscribeChannels(List<String> channels) {
        JSONObject body = createBody(null);
        put(body, "channels", new JSONArray(channels));
        post("channels/unsubscribe", body, null);
    }

    /**
     * Reports a PushState (by name) of a push; only while sending states is enabled.
     */
    public void sendPushState(String pushId, String state, String data) {
        // When sending states is disabled, no body is built and nothing is queued.
        if (!BreakingPush.getInstance().isSendStateEnabled()) {
            return;
        }
        JSONObject body = createBody(null);
        put(body, "pushId", pushId);
        put(body, "state", state);
        put(body, "data", data);
        put(body, "ts", System.currentTimeMillis());
        post("push/state", body, null);
    }

    void sendUserActivity(String event, String pushId, long duration) {
        JSONObject body = createBody(null);
        put(body, "event", event);
        put(body, "pushId", pushId);
        // A negative duration means none is known, and the field is omitted; UserActivityManager
        // passes -1 for an opening.
        if (duration >= 0) {
            put(body, "duration", duration);
        }
        put(body, "ts", System.currentTimeMillis());
        post("activity", body, null);
    }

    private JSONObject createBody(Map<String, String> params) {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        JSONObject body = new JSONObject();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // JSONObject.NULL keeps the key in the body as an explicit null, whereas
                // org.json's put with a plain null removes the key.
                put(body, entry.getKey(), entry.getValue() != null ? entry.getValue() : JSONObject.NULL);
            }
        }
        // without a context (library not set up) post() drops the request anyway
        if (BreakingPush.getInstance().getContext() != null) {
            // Put after the parameters, so these three keys overwrite same-named ones;
            // registerDevice's configuration map carries "dk" and "pk", which are replaced here by
            // the current values.
            put(body, "dk", configurationManager.getDeviceKey());
            put(body, "pk", configurationManager.getConfiguration(ConfigurationManager.getConfigurationKeyPushKey()));
            put(body, "as", configurationManager.getAppSecret());
        }
        return body;
    }

    /**
     * A failing put is logged and skipped, so one bad field does not stop the request.
     */
    private static void put(JSONObject body, String key, Object value) {
        try {
            body.put(key, value);
        } catch (Exception e) {
            PushLog.e(TAG, "Can not add " + key + ": " + e.getMessage());
        }
    }

    private void post(final String path, final JSONObject body, final ResponseListener listener) {
        Context context = BreakingPush.getInstance().getContext();
        // Checked on the calling thread before queuing; without a context nothing is sent and the
        // listener is never called.
        if (context == null) {
            PushLog.e(TAG, "Can not send " + path + ". Library has no context");
            return;
        }
        // For example, a base string B and app id X give B + "apps/X/devices/register".
        final String url = context.getString(R.string.push_console_url) + "apps/"
                + ConfigurationManager.getInstance().getAppID() + "/" + path;
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Inside the try, so a malformed URL is logged with the path like any other
                // failure.
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                // 15 seconds each for connecting and reading; a timeout throws and is logged
                // below.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // A non-2xx answer is logged, its body is not read and the listener is not called.
                if (status < 200 || status >= 300) {
                    PushLog.e(TAG, path + " failed: HTTP " + status);
                    return;
                }
                // An answer that is not JSON throws here and is logged like a network error.
                JSONObject response = new JSONObject(read(connection.getInputStream()));
                PushLog.d(TAG, path + " -> " + response);
                if (listener != null) {
                    listener.onResponse(response);
                }
            } catch (Exception e) {
                PushLog.e(TAG, path + " failed: " + e);
            } finally {
                // Runs on every exit path, the early return for a bad status included.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        // try-with-resources closes the stream; bytes are decoded as UTF-8 only once all are read,
        // so a character split across two 4096-byte chunks stays intact.
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
    }
}
