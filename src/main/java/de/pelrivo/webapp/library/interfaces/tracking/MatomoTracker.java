/*
 * Contract for Matomo tracking covering stream start and stop, app open and install, page views,
 * push clicks, stream downloads and free-form events, with init and clean around them.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public interface MatomoTracker {

    String TAG = "MatomoTracker";
    String KEY_VALUE = "value";
    String KEY_CATEGORY = "category";
    String KEY_ACTION = "action";
    String KEY_NAME = "name";

    /**
     * The one-argument stream hooks are deprecated in favour of the four-argument forms that also
     * take category, action and a boxed Float rate, which may be null.
     */
    @Deprecated
    void onStreamStart(String streamTitle);
    @Deprecated
    void onStreamStop(String streamTitle);
    void onStreamStart(String streamUrl, String category, String action, Float rate);
    void onStreamStop(String streamUrl, String category, String action, Float rate);
    void onTrackStatus(Context ctx, boolean isTrackingEnabled);
    void onAppOpened(Context ctx);
    void onAndroidAutoOpened();
    boolean onAppInstalled(Context ctx);
    boolean matomoEvent(Map<String, Object> trackingCodes);
    void matomoPageView(Activity activity, String trackingUrl, String audioStatus);
    void onPushNotificationClicked(Context context, String marketingId);
    void onStreamDownloadCompleted();

    void onStreamDownloadFailed();

    void onStreamStartCar(String url, String action);
    void onStreamStopCar(String url, String action);
    void init(Context ctx);
    void clean();
}
