package de.pelrivo.webapp.start;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's WebView shadow that also keeps each JavaScript call the app sends to a page
 * ("javascript:..." URLs) and each page it loads, in order.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {

    private final List<String> javaScriptCalls = new ArrayList<>();
    private final List<String> loadedPages = new ArrayList<>();

    /** loadUrl(String) of the shadow comes here too. */
    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // a javascript: URL runs in the page and leaves its URL and history as they are
        if (url == null || !url.startsWith("javascript:")) {
            super.loadUrl(url, additionalHttpHeaders);
        }
        record(url);
    }

    private synchronized void record(String url) {
        if (url != null && url.startsWith("javascript:")) {
            javaScriptCalls.add(url.substring("javascript:".length()));
        } else {
            loadedPages.add(url);
        }
    }

    /** The JavaScript calls sent since the last call of this method. */
    public synchronized List<String> takeJavaScriptCalls() {
        List<String> calls = new ArrayList<>(javaScriptCalls);
        javaScriptCalls.clear();
        return calls;
    }

    public synchronized List<String> getLoadedPages() {
        return new ArrayList<>(loadedPages);
    }
}
