/*
 * Callback for consent results: one boolean method per service, plus onConsentsCallback, which
 * takes a vendor id and passes its consent flag as a String.
 */
package de.pelrivo.webapp.library.interfaces.cmp;

public interface ConsentCallback {

    String CONSENT_TAG = "Usercentrics-Consent";

    void onAdswizzzConsent(boolean isAllConsented);

    void onFirebaseConsent(boolean isAllConsented);

    void onConsentsCallback(String vendorId, String isAllConsented);

    void onAdexConsent(boolean isAllConsented);

    void onMatomoConsent(boolean isAllConsented);

    void onQuantyooConsent(boolean isAllConsented);

}
