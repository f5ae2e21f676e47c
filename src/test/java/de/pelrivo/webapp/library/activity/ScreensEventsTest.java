/*
 * Checks the JavaScript calls MainActivity makes on AppEventBridge: none before system.domIsReady,
 * the queued ones on the first domIsReady, then one call per network, power-save, data-saver or
 * volume change and an onAppResume on each resume. Android changes are simulated by setting
 * Robolectric shadow state on ConnectivityManager, PowerManager or AudioManager and then sending
 * the matching broadcast or settings notification. After each step session.idle() lets the
 * handlers run, and takeJavaScriptCalls returns the calls recorded since the last take and clears
 * them, so each assertion sees only that step's calls.
 */
package de.pelrivo.webapp.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;

import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** The native events the page receives: queued until domIsReady, then sent as they happen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ScreensEventsTest {

    /**
     * Prefix of the call carrying both energySaver and dataSaver; the tests append the JSON
     * argument and the closing parenthesis.
     */
    private static final String BATTERY = "AppEventBridge.batteryAndDataSaverStatusChanged(";

    @Test
    public void pageGetsTheQueuedEventsWhenReadyThenNetworkBatteryVolumeAndResume() throws Exception {
        AppSession session = AppSession.start();
        // The app has started, but no call reaches the page before it reports ready.
        assertEquals(List.of(), session.takeJavaScriptCalls());
        // domIsReady answers with an empty JSON object.
        assertEquals("{}", session.call("system.domIsReady", "{}"));
        session.idle();
        List<String> queued = session.takeJavaScriptCalls();
        // onAppResume must come first in the queue; onSyncSuccessful only has to be somewhere in
        // it.
        assertEquals("AppEventBridge.onAppResume({})", queued.get(0));
        assertTrue(queued.toString(), queued.contains("AppEventBridge.onSyncSuccessful({})"));
        // A second domIsReady sends nothing, so the queue is delivered only once.
        session.call("system.domIsReady", "{}");
        session.idle();
        assertEquals(List.of(), session.takeJavaScriptCalls());

        MainActivity activity = session.activity;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected Wi-Fi network as active; the change reaches the app only through the
        // broadcast that follows.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        session.idle();
        // A connectivity change sends the network status and then the battery and data-saver
        // status, both false here.
        assertEquals(List.of("AppEventBridge.networkStatusChanged({\"status\":\"wifi\"})",
                BATTERY + "{\"energySaver\":false,\"dataSaver\":false})"), session.takeJavaScriptCalls());

        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        session.idle();
        // Turning power-save mode on sends only the battery call, now with energySaver true.
        assertEquals(List.of(BATTERY + "{\"energySaver\":true,\"dataSaver\":false})"), session.takeJavaScriptCalls());

        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        volumeSettingChanged(activity);
        session.idle();
        // A stream volume of 6 reaches the page as 0.4, not as the raw step.
        assertEquals(List.of("AppEventBridge.streamVolumeChanged({\"volume\":0.4})"), session.takeJavaScriptCalls());

        // Pausing and resuming sends onAppResume again as the first call.
        session.controller.pause().resume();
        session.idle();
        assertEquals("AppEventBridge.onAppResume({})", session.takeJavaScriptCalls().get(0));
    }

    @Test
    public void lostNetworkDataSaverAndUnchangedVolumeAreToldAsTheCodeDecides() throws Exception {
        AppSession session = AppSession.start();
        session.call("system.domIsReady", "{}");
        session.idle();
        // Drops the startup queue delivered by domIsReady.
        session.takeJavaScriptCalls();
        MainActivity activity = session.activity;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        session.idle();
        // A mobile network is reported as "cellular"; only the first call is checked here.
        assertEquals("AppEventBridge.networkStatusChanged({\"status\":\"cellular\"})", session.takeJavaScriptCalls().get(0));
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        session.idle();
        // With no active network the status is "none", again followed by the battery call.
        assertEquals(List.of("AppEventBridge.networkStatusChanged({\"status\":\"none\"})",
                BATTERY + "{\"energySaver\":false,\"dataSaver\":false})"), session.takeJavaScriptCalls());
        // getNetworkStatus answers the same status directly as the bridge call's result.
        assertEquals("{\"status\":\"none\"}", session.call("system.getNetworkStatus", "{}"));

        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        activity.sendBroadcast(new Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
        session.idle();
        // An enabled background restriction sets dataSaver true, and only the battery call is
        // sent.
        assertEquals(List.of(BATTERY + "{\"energySaver\":false,\"dataSaver\":true})"), session.takeJavaScriptCalls());
        // whitelisted: the app is not restricted
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
        activity.sendBroadcast(new Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
        session.idle();
        // The whitelisted status gives dataSaver false.
        assertEquals(List.of(BATTERY + "{\"energySaver\":false,\"dataSaver\":false})"), session.takeJavaScriptCalls());

        // the first settings change tells the volume, the next only when it changed
        volumeSettingChanged(activity);
        session.idle();
        // The first notification sends exactly one call, even though the volume itself did not
        // change.
        assertEquals(1, session.takeJavaScriptCalls().size());
        volumeSettingChanged(activity);
        session.idle();
        assertEquals(List.of(), session.takeJavaScriptCalls());

        // while paused nothing reaches the page
        session.controller.pause();
        activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        // Neither a power-save broadcast nor a volume notification sends anything while the
        // activity is paused.
        volumeSettingChanged(activity);
        session.idle();
        assertEquals(List.of(), session.takeJavaScriptCalls());
    }

    /** What Android does when a volume changes: the system setting changes and its observers hear it. */
    private static void volumeSettingChanged(MainActivity activity) {
        // A null observer argument means that no observer is left out of the notification.
        activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
    }
}
