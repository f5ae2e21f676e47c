package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.start.AppSession;
import de.pelrivo.webapp.start.Device;
import de.pelrivo.webapp.start.PageShadow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class BridgeCommandsTest {

    private static final String OK = "{\"status\":\"ok\"}";
    private static final String MISSING = "{\"msg\":\"MISSING PARAMETER FOR COMMAND\",\"error\":\"400\"}";

    @Test
    public void systemCommandsUseTheDevice() throws Exception {
        AppSession session = AppSession.start();
        assertEquals("{\"theme\":\"light\"}", session.call("system.getSystemTheme", "{}"));
        assertEquals("{\"status\":\"ok\"}", session.call("system.saveToClipboard", "{\"text\":\"from the page\"}"));
        assertEquals("{\"text\":\"from the page\"}", session.call("system.readFromClipboard", "{}"));
        assertEquals(MISSING, session.call("system.saveToClipboard", "{\"text\":7}"));
        // a header value that JSON gives as a number is sent as text
        String answer = session.call("system.sendCustomGet", "{\"url\":\"http://127.0.0.1:5984/\",\"header\":{\"X-N\":5}}");
        assertTrue(answer, answer.contains("\"status\":\"200\""));
        assertEquals(MISSING, session.call("system.createJWT", "{}"));
        String jws = new JSONObject(session.call("system.createJWT", "{\"payload\":\"{\\\"sub\\\":\\\"1\\\"}\"}"))
                .getString("payload");
        assertEquals(3, jws.split("\\.").length);
    }

    @Test
    public void dataReadsTheSyncedStoreAndLocalDataKeepsThePagesDocuments() throws Exception {
        AppSession session = AppSession.start();
        JSONObject config = new JSONObject(session.call("data.getDoc", "{\"id\":\"baseCfg\"}"));
        assertEquals("android", config.getString("platform"));
        assertEquals("{\"error\":\"404\"}", session.call("data.getDoc", "{\"id\":\"bridge-no-such-doc\"}"));

        String id = "bridge-test-doc";
        assertEquals("{\"doc_id\":\"" + id + "\"}",
                session.call("localdata.setDoc", "{\"id\":\"" + id + "\",\"note\":\"kept\"}"));
        assertEquals("kept", new JSONObject(session.call("localdata.getDoc", "{\"id\":\"" + id + "\"}")).getString("note"));
        assertEquals("{}", session.call("localdata.delDoc", "{\"id\":\"" + id + "\"}"));
        assertEquals("{\"error\":\"404\"}", session.call("localdata.getDoc", "{\"id\":\"" + id + "\"}"));
        assertEquals("{\"error\":\"400\"}", session.call("localdata.setDoc", "{\"note\":\"no id\"}"));
    }

    @Test
    public void analyticsKeepsTheDoNotTrackChoiceAndChecksItsParameters() throws Exception {
        AppSession session = AppSession.start();
        // not chosen yet counts as do not track
        assertEquals("{\"result\":true}", session.call("analytics.getDoNotTrack", "{}"));
        assertEquals("{}", session.call("analytics.setDoNotTrack", "{\"v\":false}"));
        assertEquals("{\"result\":false}", session.call("analytics.getDoNotTrack", "{}"));
        assertEquals(MISSING, session.call("analytics.setDoNotTrack", "{}"));
        assertEquals("category or action fields are missing!",
                new JSONObject(session.call("analytics.matomoEvent", "{\"category\":\"c\"}")).getString("msg"));
        assertEquals("ATInternet not integrated in App", new JSONObject(session.call("analytics.atInternetViewAppeared",
                "{\"page\":\"p\",\"chapter1\":\"c\"}")).getString("msg"));
    }

    @Test
    public void billingAnswersFromAStoreThatSellsNothingAndAPurchaseEndsUnpaid() throws Exception {
        AppSession session = AppSession.start();
        session.call("system.domIsReady", "{}");
        assertEquals(OK, session.call("billing.getActivePurchases", "{}"));
        assertEquals("AppEventBridge.onActiveBillingPurchases([])", session.awaitJavaScriptCall("AppEventBridge.onActiveBillingPurchases("));
        assertEquals(OK, session.call("billing.getAvailableProducts", "{\"productIds\":[\"premium\"]}"));
        assertEquals("AppEventBridge.onAvailableBillingProducts([])", session.awaitJavaScriptCall("AppEventBridge.onAvailableBillingProducts("));
        assertEquals("{\"msg\":\"Missing Required Param :: \\u0027productIds\\u0027\",\"error\":\"400\"}",
                session.call("billing.getAvailableProducts", "{}"));

        assertEquals(OK, session.call("billing.startPurchaseFlow", "{\"productId\":\"premium\",\"callback\":\"bought\"}"));
        assertEquals("bought({\"productId\":\"premium\",\"purchased\":false})", session.awaitJavaScriptCall("bought("));
        assertFalse(String.join("\n", session.takeJavaScriptCalls()).contains("onNewBillingPurchase"));
    }

    @Test
    public void adsPutAPlaceholderBannerOverThePageUntilThePageHidesIt() throws Exception {
        AppSession session = AppSession.start();
        session.call("system.domIsReady", "{}");
        session.activity.findViewById(R.id.article_gallery_close_button).performClick();
        String page = "page " + session.mainUrl();
        assertEquals("{}", session.call("ads.admobShowBanner",
                "{\"adunit\":\"unit-1\",\"id\":\"top\",\"positionYFromTop\":0,\"callback\":\"onAd\"}"));
        JSONObject loaded = new JSONObject(session.awaitJavaScriptCall("onAd(").replaceFirst("^onAd\\((.*)\\)$", "$1"));
        assertEquals("unit-1", loaded.getJSONObject("success").getString("adunit"));
        session.idle();
        assertEquals(page + ", \"Ad\" over it", session.screen());

        // without an ad unit nothing is shown and the page is told why
        session.call("ads.admobShowBanner", "{\"id\":\"second\",\"callback\":\"onAd\"}");
        assertTrue(session.awaitJavaScriptCall("onAd(").startsWith("onAd({\"error\":"));
        assertEquals("{}", session.call("ads.admobHideBanner", "{\"id\":\"top\"}"));
        session.idle();
        assertEquals(page, session.screen());
    }

    @Test
    public void geoGivesTheDevicesPositionToThePageCallbackOnceAllowedAndADenialGives492() throws Exception {
        AppSession session = AppSession.start();
        Device device = new Device(session);
        session.call("system.domIsReady", "{}");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.4);
        location.setAltitude(34);
        shadowOf(session.activity.getSystemService(LocationManager.class)).simulateLocation(location);

        assertEquals(OK, session.call("geo.getPositionOneTime", "{\"callback\":\"where\"}"));
        assertTrue(session.await(() -> device.answerPermission(false) == null, 2000));
        assertEquals("where({\"error\":{\"message\":\"location permission denied\",\"status\":492}})",
                session.awaitJavaScriptCall("where("));

        assertEquals(OK, session.call("geo.getPositionOneTime", "{\"callback\":\"where\"}"));
        assertTrue(session.await(() -> device.answerPermission(true) == null, 2000));
        assertEquals("where({\"success\":{\"lat\":52.52,\"lon\":13.4,\"alt\":34}})", session.awaitJavaScriptCall("where("));

        // with the permission granted, periodic updates start at once
        assertEquals(OK, session.call("geo.getPositionPeriodically", "{\"callback\":\"track\"}"));
        assertEquals("track({\"success\":{\"lat\":52.52,\"lon\":13.4,\"alt\":34}})", session.awaitJavaScriptCall("track("));
    }

    @Test
    public void networkStatusFollowsTheActiveNetworkAndAppDeviceNetworkConnectionAnswerNotFound() throws Exception {
        AppSession session = AppSession.start();
        ConnectivityManager cm = (ConnectivityManager) session.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("{\"status\":\"cellular\"}", session.call("system.getNetworkStatus", "{}"));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("{\"status\":\"none\"}", session.call("system.getNetworkStatus", "{}"));

        assertNotFound(session.call("networkconnection.getNetworkStatus", "{}"), "getNetworkStatus");
        assertNotFound(session.call("app.getVersion", "{}"), "getVersion");
        assertNotFound(session.call("device.getInfo", "{}"), "getInfo");
    }

    private static void assertNotFound(String answer, String sub) throws Exception {
        JSONObject json = new JSONObject(answer);
        assertEquals("404", json.getString("error"));
        assertEquals("SUB COMMMAND " + sub + " +  NOT FOUND", json.getString("msg"));
    }
}
