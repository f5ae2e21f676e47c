package de.pelrivo.webapp.library.interfaces.cmp;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;

import java.util.Map;

public interface Usercentrics {

    /**
     * The implementation is named only as a string, so renaming or moving that class is not caught
     * by the compiler.
     */
    String IMPL_CLASS_NAME = "de.pelrivo.usercentrics.UsercentricsAppImpl";
    String TAG = "Usercentrics";
    /**
     * The two accepted values for the vendorTyp argument of getCmpVendorConsents.
     */
    String USERCENTRICS_VENDOR_TYP_IAB = "iab";
    String USERCENTRICS_VENDOR_TYP_NON_IAB = "non-iab";
    /**
     * Keep this exact spelling, since any change produces different keys from those formed with
     * the old prefix.
     */
    String USER_CENTRICS_CONSENT_PREFIX = "usercentrix_consent_";

    void init(Context ctx);
    void clean();
    boolean isEnabled();

    /**
     * Returns the consent String for IAB vendors.
     */
    String getTCString(Context appContext);

    /**
     * Returns the generic controller UUID.
     */
    String getControllerId();

    /**
     * Show the UI for the first consent layer.
     * @param viewGroup container view to attach the layer to.
     */
    void showFirstLayer(ViewGroup viewGroup, Context context);

    /**
     * Show the UI for the second consent layer.
     * @param viewGroup container view to attach the layer to.
     */
    void showSecondLayer(ViewGroup viewGroup, Context context);

    /**
     * Check if the sdk is ready.
     * @return false in case not ready.
     */
    boolean isSdkReady();

    String getUserSessionData();

    /**
     * Get the consents given by the user for the vendors of the given type.
     * @param vendorTyp vendor type, e.g. "iab" or "non-iab"
     * @return all consents in Map format.
     */
    Map<String,Object> getCmpVendorConsents(@NonNull String vendorTyp, LocalDocumentStore doStore);

    /**
     * Access all IAB vendor consents.
     */
    @Deprecated
    Map<String,Object> getIABVendorConsents(LocalDocumentStore documentStore);
}
