package de.pelrivo.webapp.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.pelrivo.webapp.library.interfaces.advertising.AdMobBannerImpl;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.webbridge.commands.AdCommands;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad network (Google Mobile Ads cannot run here): banners are supported,
 * interstitials not. A banner is a plain placeholder, a 320 x 50 dp box with the word "Ad", put
 * over the page at the position the page gives (dp from the left and from the top or bottom) and
 * kept under the page's banner id; the page is told it loaded.
 */
public class PlaceholderAdMobBanner extends AdMobBannerImpl {

    private final Map<String, View> banners = new HashMap<>();

    @Override
    public boolean isAppSupportedAdMob() {
        return true;
    }

    @Override
    public void showAdMob(Activity activity, Bundle data, WebView webView) {
        hideAdMob(data);
        float dp = activity.getResources().getDisplayMetrics().density;
        boolean fromBottom = data.containsKey(AdCommands.BANNER_POSITION_Y_FROM_BOTTOM);
        FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(Math.round(320 * dp), Math.round(50 * dp),
                Gravity.START | (fromBottom ? Gravity.BOTTOM : Gravity.TOP));
        position.leftMargin = Math.round(data.getInt(AdCommands.BANNER_POSITION_X) * dp);
        position.topMargin = Math.round(data.getInt(AdCommands.BANNER_POSITION_Y_FROM_TOP) * dp);
        position.bottomMargin = Math.round(data.getInt(AdCommands.BANNER_POSITION_Y_FROM_BOTTOM) * dp);

        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.rgb(255, 193, 7));
        activity.addContentView(banner, position);
        banners.put(data.getString(AdCommands.BANNER_ID), banner);
        JavaScriptDispatcher.getInstance().dispatchAdsBannerLoadSuccess(data);
    }

    @Override
    public void hideAdMob(Bundle data) {
        View banner = banners.remove(data.getString(AdCommands.BANNER_ID));
        if (banner != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
    }

    @Override
    public void hideAllAdMob() {
        for (View banner : banners.values()) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        banners.clear();
    }
}
