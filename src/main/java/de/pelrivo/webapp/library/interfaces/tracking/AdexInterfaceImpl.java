/*
 * Adex stub: it reports disabled and no stored consent key, returns an empty advertising id, and
 * every other method does nothing.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

public class AdexInterfaceImpl implements AdexInterface {

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void setUserConsent(Context context, boolean consent) {

    }

    @Override
    public boolean hasConsentPrefKey(Context context) {
        return false;
    }

    @Override
    public String getAdvertisingId() {
        // The id is an empty String, never null, and fetchAndroidAdvertisingId does not change it.
        return "";
    }

    @Override
    public void requestIfaDeviceContact(Context context) {

    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void fetchAndroidAdvertisingId(Context context) {
    }
}
