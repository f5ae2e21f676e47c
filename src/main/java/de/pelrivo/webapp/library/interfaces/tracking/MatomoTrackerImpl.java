/*
 * Matomo stub: all methods have empty bodies, and onAppInstalled and matomoEvent return false, so
 * no tracking call has any effect.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class MatomoTrackerImpl implements MatomoTracker{

    /**
     * Both the deprecated single-argument overloads and the four-argument ones are implemented, as
     * the interface requires every abstract method.
     */
    @Override
    public void onStreamStart(String name) {

    }

    @Override
    public void onStreamStop(String name) {

    }

    @Override
    public void onStreamStart(String streamUrl, String category, String action, Float rate) {

    }

    @Override
    public void onStreamStop(String streamUrl, String category, String action, Float rate) {

    }

    @Override
    public void onStreamStartCar(String action, String url) {

    }

    @Override
    public void onStreamStopCar(String action, String url) {

    }

    @Override
    public void onTrackStatus(Context context, boolean isTrackingAllowed) {

    }

    @Override
    public void onAppOpened(Context ctx) {

    }

    @Override
    public boolean onAppInstalled(Context ctx) {
        // Returns false without reading ctx; matomoEvent likewise returns false for any map,
        // including null or empty.
        return false;

    }

    @Override
    public void onAndroidAutoOpened() {

    }

    @Override
    public void onStreamDownloadCompleted() {

    }

    @Override
    public void onStreamDownloadFailed() {

    }

    @Override
    public void onPushNotificationClicked(Context context, String marketingId) {

    }

    @Override
    public boolean matomoEvent(Map<String, Object> trackEventCodes) {
        return false;
    }

    @Override
    public void matomoPageView(Activity activity, String title, String strUrl) {

    }

    /**
     * init and clean keep no state, so calling them in any order or repeatedly has no effect.
     */
    @Override
    public void init(Context ctx) {

    }

    @Override
    public void clean() {

    }
}
