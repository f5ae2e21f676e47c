/*
 * Drives the push library end to end through a started app session and checks the results on the
 * push console. The test reads the console's per-app state as JSON over HTTP. Each test talks to
 * the page bridge with session.call and polls with session.await, because registration, channel
 * sync and the podcast workers finish in the background. The static helpers read the console's
 * devices, push states and podcasts. registered() ties the console's record to the library by
 * comparing the console's "pk" with the library's own.
 */
package com.pelrivo.breakingpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pelrivo.breakingpush.utils.NotificationData;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class PushJobsTest {

    /** What the console stand-in holds for the app. */
    private static JSONObject consoleState() {
        // The URL is the console base, then "apps/", the app id and "/state", so the console URL
        // resource must end with a slash. Any I/O or JSON failure is rethrown unchecked, so the
        // helpers can be used inside the lambdas given to await.
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = new URL(context.getString(R.string.push_console_url) + "apps/"
                + context.getString(R.string.breaking_push_app_id) + "/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The console's record of this app's device, null before it registered. */
    private static JSONObject consoleDevice() {
        // The device is looked up under the application's device key; optJSONObject gives null for
        // an absent key, which is the null before registration, but a missing "devices" object
        // would throw.
        return consoleState().optJSONObject("devices").optJSONObject(Application.getInstance().getDeviceKey());
    }

    /** The states the console received for the push, in order. */
    private static List<String> pushStates(String pushId) {
        List<String> states = new ArrayList<>();
        // Filters the console's shared "pushStates" array by pushId, keeping arrival order, so
        // entries for other pushes are skipped.
        JSONArray all = consoleState().optJSONArray("pushStates");
        for (int i = 0; i < all.length(); i++) {
            if (pushId.equals(all.optJSONObject(i).optString("pushId"))) {
                states.add(all.optJSONObject(i).optString("state"));
            }
        }
        return states;
    }

    private static boolean registered() {
        JSONObject device = consoleDevice();
        // Registered means the console holds a non-null "pk" equal to the library's "pk"; a record
        // still carrying another key does not pass.
        return device != null && !device.isNull("pk")
                && device.optString("pk").equals(BreakingPush.getInstance().getConfiguration("pk"));
    }

    private static boolean hasCall(List<String> calls, String part) {
        // A substring match, so a call only has to contain the expected text, not equal it.
        return calls.stream().anyMatch(call -> call.contains(part));
    }

    @Test
    public void startReadsTheManifestCreatesTheChannelAndRegistersTheDevice() throws Exception {
        // The channel id, the name "News" and the high importance checked below come from the
        // app's channel configuration, read during start.
        AppSession session = AppSession.start();
        assertTrue(BreakingPush.getInstance().isInitialized());
        android.app.NotificationChannel channel = ((NotificationManager) session.activity
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("breaking_push_default");
        assertNotNull(channel);
        assertEquals("News", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        session.call("system.domIsReady", "{}");
        // The await polls registered() for up to 15 seconds, since registration completes in the
        // background.
        assertTrue(session.await(PushJobsTest::registered, 15000));
        JSONObject fields = consoleDevice().getJSONObject("fields");
        assertEquals("android", fields.getString("os"));
        // no token (no FCM here), registered as inactive as the manifest allows
        assertEquals("false", fields.getString("active"));
        assertEquals("0", fields.getString("service"));
        assertEquals("local-app-secret", consoleState().getString("secret"));

        // the page learns the push key
        String pk = BreakingPush.getInstance().getConfiguration("pk");
        List<String> calls = session.takeJavaScriptCalls();
        // The expected text ends right after the key, so the page receives a one-entry object with
        // only "pk", not the whole configuration.
        assertTrue(calls.toString(), hasCall(calls, "AppEventBridge.onConfigChanged({\"pk\":\"" + pk + "\"})"));
        // getInit exposes the same key under "pushKey".
        assertTrue(session.call("system.getInit", "{}").contains("\"pushKey\":\"" + pk + "\""));
    }

    @Test
    public void pageSubscribesChannelsAndKeepsConfig() throws Exception {
        AppSession session = AppSession.start();
        // Trace: the list subscribes sport, DEF (from the empty name) and news; the single-channel
        // form adds local; sport is then removed, leaving DEF, news, local, the order the console
        // check below expects.
        assertEquals("{}", session.call("push.subscribe", "{\"channels\":[\"sport\",\"\",\"news\"]}"));
        assertEquals("{}", session.call("push.subscribe", "{\"channel\":\"local\"}"));
        assertEquals("{}", session.call("push.unsubscribe", "{\"channel\":\"sport\"}"));
        // hasSubscribed answers 1 or 0 as a number, not a boolean.
        assertEquals("{\"result\":1}", session.call("push.hasSubscribed", "{\"channel\":\"DEF\"}"));
        assertEquals("{\"result\":0}", session.call("push.hasSubscribed", "{\"channel\":\"sport\"}"));

        assertEquals("{}", session.call("push.setConfig", "{\"k\":\"uc\",\"v\":\"user-7\"}"));
        assertEquals("{\"uc\":\"user-7\"}", session.call("push.getConfig", "{\"k\":\"uc\"}"));
        assertEquals("{\"dk\":\"" + Application.getInstance().getDeviceKey() + "\"}",
                session.call("push.getConfig", "{\"k\":\"dk\"}"));
        // An unknown key answers an empty string under that key rather than an error.
        assertEquals("{\"nothing\":\"\"}", session.call("push.getConfig", "{\"k\":\"nothing\"}"));

        // Channels and config reach the console asynchronously, so both are polled together: the
        // channel array must match in order and "uc" must be in the device fields.
        assertTrue(session.await(() -> {
            JSONObject device = consoleDevice();
            return device != null && device.optJSONArray("channels").toString().equals("[\"DEF\",\"news\",\"local\"]")
                    && "user-7".equals(device.optJSONObject("fields").optString("uc"));
        }, 15000));

        // With no notification received yet, getLastNotification still answers a plain ok status.
        assertEquals("{\"status\":\"ok\"}", session.call("push.getLastNotification", "{}"));
        session.call("system.domIsReady", "{}");
        session.takeJavaScriptCalls();
        // With a callback name the bridge answers at once and also calls the named function once
        // the looper runs, hence idle() before the calls are read.
        assertEquals("{\"result\":false}", session.call("push.isPushPermissionEnabled", "{\"callback\":\"onPerm\"}"));
        session.idle();
        assertTrue(session.takeJavaScriptCalls().contains("onPerm({\"result\":false})"));
        // Granting POST_NOTIFICATIONS to the application flips the answer; without a callback only
        // the direct answer is given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("{\"result\":true}", session.call("push.isPushPermissionEnabled", "{}"));
    }

    /**
     * Reads WorkManager's unique work named "SUBSCRIPTION_" plus the podcast id; null means
     * nothing was enqueued under that name, and only the first WorkInfo's state is reported.
     */
    private static WorkInfo.State podcastWork(String podcastId) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosForUniqueWork("SUBSCRIPTION_" + podcastId).get();
            return infos.isEmpty() ? null : infos.get(0).getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The console's podcast array is returned as JSON text and compared as a string, so order and
     * spelling matter; null before the device is registered.
     */
    private static String consolePodcasts() {
        JSONObject device = consoleDevice();
        return device == null ? null : device.optJSONArray("podcasts").toString();
    }

    @Test
    public void podcastSubscriptionsReachTheConsoleThroughWorkers() throws Exception {
        AppSession session = AppSession.start();
        // the workers send the push key and app secret once the device has one
        assertTrue(session.await(PushJobsTest::registered, 15000));
        // A random id keeps this test's work name and console entry apart from those of any other
        // run.
        String podcast = "pod-" + UUID.randomUUID();

        assertEquals("{}", session.call("podcast.subscribe", "{\"podcast\":\"" + podcast + "\"}"));
        // The worker's SUCCEEDED state is awaited first; after that the podcast must be the only
        // one on the console.
        assertTrue(session.await(() -> podcastWork(podcast) == WorkInfo.State.SUCCEEDED, 20000));
        assertEquals(new JSONArray().put(podcast).toString(), consolePodcasts());
        assertEquals(BreakingPush.getInstance().getConfiguration("pk"), consoleDevice().getString("pk"));

        assertEquals("{}", session.call("podcast.unsubscribe", "{\"podcast\":\"" + podcast + "\"}"));
        // Unsubscribe reuses the same unique work name, so SUCCEEDED alone could still be the
        // subscribe job's state; the empty console list is checked in the same poll.
        assertTrue(session.await(() -> "[]".equals(consolePodcasts())
                && podcastWork(podcast) == WorkInfo.State.SUCCEEDED, 20000));
    }

    @Test
    public void incomingPushShowsANotificationWhoseTapOpensThePage() throws Exception {
        AppSession session = AppSession.start();
        session.call("system.domIsReady", "{}");
        session.takeJavaScriptCalls();
        // A random push id lets pushStates pick only this push's states out of the console's
        // shared list.
        String pushId = "push-" + UUID.randomUUID();
        Map<String, String> data = new HashMap<>();
        data.put("id", pushId);
        data.put("title", "Breaking");
        data.put("message", "Something happened");
        data.put("ref", "article-1");
        String payload = new JSONObject(data).toString();

        // simulateNotification runs the receive path without FCM; idle() lets the posted work
        // finish before the notification manager is read.
        BreakingPush.getInstance().simulateNotification(session.activity, data);
        session.idle();
        List<Notification> shown = shadowOf((NotificationManager) session.activity
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        // The notification goes to the default channel created at start.
        assertEquals("breaking_push_default", notification.getChannelId());
        assertEquals("Breaking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Something happened", notification.extras.getString(Notification.EXTRA_TEXT));
        List<String> calls = session.takeJavaScriptCalls();
        // The payload is the data map as JSON text, expected in two page events: first with opened
        // false on receipt, then with opened true after the tap.
        String created = new JSONObject().put("payload", payload).put("opened", false).toString();
        assertTrue(calls.toString(), calls.contains("AppEventBridge.pushNotification(" + created + ")"));
        // the library keeps the last notification until the host deletes it
        NotificationData last = BreakingPush.getInstance().getRecentNotificationForApp(session.activity);
        assertEquals(pushId, last.getPushId());
        BreakingPush.getInstance().deleteNotificationFromPreferences(session.activity, last);
        assertNull(BreakingPush.getInstance().getRecentNotificationForApp(session.activity));

        // the tap: Android sends the content intent to the running singleTask activity
        notification.contentIntent.send();
        // The started intent is read from the shadow and handed to the activity through pause,
        // newIntent and resume, the way a singleTask activity that is already running receives it.
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("webapp", tap.getData().getScheme());
        session.controller.pause().newIntent(tap).resume();
        session.idle();
        calls = session.takeJavaScriptCalls();
        String opened = new JSONObject().put("payload", payload).put("opened", true).toString();
        assertTrue(calls.toString(), calls.contains("AppEventBridge.pushNotification(" + opened + ")"));

        // received, then opened (API 31+ with target SDK 31+)
        assertTrue(session.await(() -> pushStates(pushId).size() == 2, 15000));
        // The order is checked only after the count reaches two, since the states arrive one at a
        // time.
        assertEquals(Arrays.asList("RECEIVED", "OPEN"), pushStates(pushId));
    }
}
