/*
 * Exposes a close action to JavaScript in the app browser. Closing notifies up to two page
 * callbacks through the dispatcher and then asks the hosting activity to close the browser.
 */
package de.pelrivo.webapp.library.web.appbrowser;

import android.content.Context;
import android.webkit.JavascriptInterface;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import org.apache.commons.lang3.StringUtils;

public class AppBrowserJSInterface {
    private final String closedCallback;
    private final Context context;
    private final String secondaryClosedCallback;

    /**
     * Either callback name may be null or empty, in which case that notification is skipped.
     */
    public AppBrowserJSInterface(Context c, String closedCallback, String secondaryClosedCallback) {
        this.closedCallback = closedCallback;
        this.secondaryClosedCallback = secondaryClosedCallback;
        context = c;
    }

    public AppBrowserJSInterface(Context c, String closedCallback) {
        this.closedCallback = closedCallback;
        this.secondaryClosedCallback = null;
        context = c;
    }

    /**
     * Called from JavaScript on a WebView background thread. String.valueOf turns a null argument
     * into the text "null". Both callbacks receive the same data, primary first.
     */
    @JavascriptInterface
    public void konsoleWebviewClose(String data) {
        if(!StringUtils.isEmpty(closedCallback)) {
            JavaScriptDispatcher.getInstance().dispatchOnAppBrowserClosed(closedCallback, String.valueOf(data));
        }
        if(!StringUtils.isEmpty(secondaryClosedCallback)) {
            JavaScriptDispatcher.getInstance().dispatchOnAppBrowserClosed(secondaryClosedCallback, String.valueOf(data));
        }
        // The cast requires the context given to the constructor to be a MainActivity.
        if(null != context) {
            ((MainActivity) context).closeAppBrowser();
        }
    }
}
