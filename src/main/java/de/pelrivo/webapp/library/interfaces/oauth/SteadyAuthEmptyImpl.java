/*
 * Stub SteadyAuth: consent, credential and lifecycle methods do nothing or return false or null,
 * while the config doc id, login and logout are handed to AuthConfigHelper with this instance.
 */
package de.pelrivo.webapp.library.interfaces.oauth;

import android.content.Context;

import app.auth.AuthConfigHelper;

import java.util.Map;

/**
 * Empty implementation of the SteadyAuth interface.
 */
public class SteadyAuthEmptyImpl implements SteadyAuth {

    @Override
    public boolean hasConsentPrefKey(Context context) {
        return false;
    }

    @Override
    public void setUserConsent(Context context, boolean consent) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void init(Context ctx) {

    }

    @Override
    public String getSteadyConfigDocId() {
        return AuthConfigHelper.getConfigKey(this);
    }

    @Override
    public void onSteadyLogin(Context context) {
        // Login and logout pass this object to AuthConfigHelper, so the helper sees an instance
        // whose isEnabled is false.
        AuthConfigHelper.prepareAuth(this, context);
    }

    @Override
    public void onSteadyLogout(Context context) {
        AuthConfigHelper.clearAuth(this, context);
    }

    @Override
    public boolean areCredentialsValid(Map<String, Object> credentials) {
        return false;
    }

    @Override
    public Map<String,Object> getSteadyCredentials(Context context, String credentialsKey) {
        // Returns null, not an empty map, so callers must check before reading credentials;
        // getSteadyCredentialsDocId likewise returns null.
        return null;
    }

    @Override
    public String getSteadyCredentialsDocId() {
        return null;
    }

    @Override
    public void saveSteadyCredentials(Context context, Map<String, Object> credentialsMap) {
        return;
    }

    @Override
    public void cleanUp() {
        return;
    }
}
