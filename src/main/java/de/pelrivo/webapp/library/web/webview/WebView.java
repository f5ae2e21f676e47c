/*
 * Subclass of android.webkit.WebView whose two constructors pass straight to the platform view and
 * keep the given Context in a field.
 */
package de.pelrivo.webapp.library.web.webview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Helper class for handling the WebView.
 */
public class WebView extends android.webkit.WebView {

    private Context context;

    public WebView(Context context) {
        super(context);
        this.context = context;
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
}
