/*
 * Quantyoo stub split in two: config doc id, login, logout, base config updates, common payload
 * fields, credential deletion and URL decoration are passed to QuantyooTrackingHelper with this
 * instance, while the rest do nothing or return false or null.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import quantyoo.QuantyooTrackingHelper;

import java.util.Map;

public class QuantyooTrackingImpl implements QuantyooTracking {

    @Override
    public void init(Context ctx) {

    }

    @Override
    public boolean isEnabled() {
        // Because isEnabled is false and isLoggedIn is false, the helper receives an instance that
        // reports itself disabled and logged out.
        return false;
    }

    @Override
    public void setUserConsent(Context ctx, boolean isConsentGiven) {

    }

    @Override
    public boolean hasConsentPrefKey(Context ctx) {
        return false;
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public String getQuantyooConfigDocId() {
        return QuantyooTrackingHelper.getQuantyooConfigDocId(this);
    }

    @Override
    public String getQuantyooCredentialsDocId() {
        // Returns null rather than a doc id, and getQuantyooCredentials also returns null, so
        // callers must null-check both.
        return null;
    }

    @Override
    public boolean areCredentialsValid(Map<String, Object> credentialsToCheck) {
        return false;
    }

    @Override
    public void onQuantyooLogin(Context context) {
        QuantyooTrackingHelper.onQuantyooLogin(this, context);
    }

    @Override
    public void onQuantyooLogout(Context context) {
        QuantyooTrackingHelper.onQuantyooLogout(this, context);
    }

    @Override
    public void onBaseConfigDocUpdated() {
        QuantyooTrackingHelper.onBaseConfigDocUpdated(this);
    }

    @Override
    public void updateCommonPayloadFields(Context context) {
        QuantyooTrackingHelper.updateCommonPayloadFields(this, context);
    }

    @Override
    public void deleteQuantyooCredentials(Context ctx) {
        QuantyooTrackingHelper.deleteQuantyooCredentials(this, ctx);
    }

    /**
     * The four fire*Event methods drop their arguments, so no tracking event leaves this class.
     */
    @Override
    public void fireAppTrackingEvent(Context context, String event) {

    }

    @Override
    public void fireStreamSettingEvent(Context context, String settingType, String value) {

    }

    @Override
    public void fireGenericTrackingEvent(Context context, Map<String, Object> payload) {

    }

    @Override
    public void fireMediaTrackingEvent(Context context, String eventName, Map<String, Object> payload) {

    }

    /**
     * saveQuantyooCredentials stores nothing, so a later getQuantyooCredentials still gives null.
     */
    @Override
    public void saveQuantyooCredentials(Context ctx, Map<String, Object> credentialsMap) {

    }

    @Override
    public Map<String, Object> getQuantyooCredentials(Context context, String credentialsKey) {
        return null;
    }

    @Override
    public String decorateUrlWithIdentifiers(String url) {
        return QuantyooTrackingHelper.decorateUrlWithIdentifiers(this, url);
    }

    /**
     * Both overloads pass their arguments unchanged to the helper; the returned url comes entirely
     * from QuantyooTrackingHelper.
     */
    @Override
    public String decorateUrlWithIdentifiers(String url, boolean useCmpConsent) {
        return QuantyooTrackingHelper.decorateUrlWithIdentifiers(this, url, useCmpConsent);
    }

    @Override
    public void cleanUp() {

    }

}
