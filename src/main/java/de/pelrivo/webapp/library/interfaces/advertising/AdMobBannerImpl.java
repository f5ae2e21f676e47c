package de.pelrivo.webapp.library.interfaces.advertising;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * No-op implementation of AdMobBanner: AdMob is reported as not supported and no ad is shown.
 */
public class AdMobBannerImpl implements AdMobBanner {

    @Override
    public boolean isAppSupportedAdMob() {
        // not active
        return false;
    }

    @Override
    public boolean isAppSupportedInterstitial() {
        // not active
        return false;
    }

    @Override
    public void showAdMob(Activity activity, Bundle data, WebView webView) {
        // not active
    }

    @Override
    public void hideAdMob(Bundle data) {
        // not active
    }

    @Override
    public void hideAllAdMob() {
        // not active
    }

    @Override
    public void loadInterstitial(Activity activity, String adUnitId) {
        // not active
    }
}
