/*
 * Lets page JavaScript read the consent tool's user session data, returning an empty string
 * whenever the instance is missing or not enabled.
 */
package de.pelrivo.webapp.library.web.appbrowser;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import de.pelrivo.webapp.library.interfaces.cmp.Usercentrics;

public class UsercentricsJSInterface {
    private final Usercentrics usercentrics;

    public UsercentricsJSInterface(@NonNull Usercentrics usercentrics) {
        this.usercentrics = usercentrics;
    }

    @JavascriptInterface
    public String getUserSessionData() {
        return (usercentrics != null && usercentrics.isEnabled()) ? usercentrics.getUserSessionData() : "";
    }
}
