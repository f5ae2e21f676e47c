package de.pelrivo.webapp.library.utils;

import android.content.DialogInterface;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * Wrapped DialogInterface.OnClickListener to dispatch a Button Click Event to the WebView
 */
public class AppBridgeOnClickListener implements DialogInterface.OnClickListener {

    /**
     * holds Button Id to dispatch to WebView
     */
    String buttonId;

    public AppBridgeOnClickListener(String buttonId) {
        this.buttonId = buttonId;
    }

    /**
     * Called by the click Action on the AlertDialog
     *
     * @param dialog Clicked AlertDialog
     * @param which  Button Identifier
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        JavaScriptDispatcher.getInstance().dispatchDialogButtonClicked(buttonId, which);
    }
}
