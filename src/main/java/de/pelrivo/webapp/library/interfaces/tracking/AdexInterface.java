package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * ADEX data-management module.
 * See {@link AdexInterfaceImpl} for an implementation that does nothing.
 */
public interface AdexInterface {

    void init(Context context);

    boolean isEnabled();

    void setUserConsent(Context context, boolean consent);

    boolean hasConsentPrefKey(Context context);

    String getAdvertisingId();

    void requestIfaDeviceContact(Context context);

    void cleanUp();

    /**
     * Called from the main activity shortly after system.getInit.
     */
    void fetchAndroidAdvertisingId(Context context);
}
