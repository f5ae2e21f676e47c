package de.pelrivo.webapp.library.web.webview;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebChromeClient;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.web.webbridge.commands.SystemCommands;

/**
 * Helper class to fetch specific events from the WebView
 * to handle WebView functionality.
 */
public class KonsoleWebChromeClient extends WebChromeClient {

    /**
     * Every in-app browser option comes from the SystemCommands defaults; only the url differs
     * from call to call.
     */
    private Bundle buildBrowserBundle(String url){
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("showNavi", SystemCommands.APP_BROWSER_DEFAULT_SHOW_NAVI);
        bundle.putBoolean("showRefresh", SystemCommands.APP_BROWSER_DEFAULT_SHOW_REFRESH);
        bundle.putBoolean("showHome", SystemCommands.APP_BROWSER_DEFAULT_SHOW_HOME);
        bundle.putBoolean("showShare", SystemCommands.APP_BROWSER_DEFAULT_SHOW_SHARE);
        bundle.putBoolean("showClose", SystemCommands.APP_BROWSER_DEFAULT_SHOW_CLOSE);
        bundle.putBoolean("openLinksExtern", SystemCommands.APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN);
        return bundle;
    }

    /**
     * Opens links that request a new window after a user gesture
     * in the in-app browser.
     * @param view the WebView that requested the new window
     * @param isDialog whether the new window is a dialog
     * @param hasGesture whether the request was triggered by a user gesture
     * @param resultMsg message to send when the new window is created
     * @return true if the request was handled
     */
    @Override
    public boolean onCreateWindow(android.webkit.WebView view, boolean isDialog, boolean hasGesture, Message resultMsg) {
        // Any failure falls through to the default handling instead of crashing, for example a
        // context that is not a MainActivity.
        try {
            WebView.HitTestResult hr = view.getHitTestResult();
            int hitType = hr.getType();
            // Only plain anchor links the user actually tapped open in the in-app browser.
            // Script-opened windows and image links go to the default handling.
            if ((hitType == WebView.HitTestResult.SRC_ANCHOR_TYPE) && hasGesture) {
                String url = hr.getExtra();
                if (url != null) {
                    ((MainActivity) view.getContext()).showInAppWebView(buildBrowserBundle(url));
                    return true;
                }
            }
        } catch (Exception e) {
            // fall back to the default handling
        }
        // The default WebChromeClient returns false, so no new window is created.
        return super.onCreateWindow(view, isDialog, hasGesture, resultMsg);
    }
}
