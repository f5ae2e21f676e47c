package de.pelrivo.webapp.library.interfaces.advertising;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * AdMob banners and interstitials shown over the main WebView.
 * See {@link AdMobBannerImpl} for an implementation that does nothing.
 */
public interface AdMobBanner {

    /**
     * While false, the ads bridge commands answer "feature not implemented".
     */
    boolean isAppSupportedAdMob();

    boolean isAppSupportedInterstitial();

    /**
     * The bundle holds id, adunit, callback and optionally positionX, positionYFromBottom and
     * positionYFromTop. The result goes to the page through
     * JavaScriptDispatcher.dispatchAdsBannerLoadSuccess / dispatchAdsBannerLoadFailed.
     */
    void showAdMob(Activity activity, Bundle data, WebView webView);

    /**
     * The bundle holds the id of the banner to hide.
     */
    void hideAdMob(Bundle data);

    void hideAllAdMob();

    void loadInterstitial(Activity activity, String adUnitId);
}
