package de.pelrivo.webapp.library.interfaces.oauth;

import android.content.Context;

import java.util.Map;

/**
 * Steady login (subscriptions) behind the analytics.steady* bridge commands.
 * See {@link SteadyAuthEmptyImpl} for an implementation that never logs in.
 */
public interface SteadyAuth {

    boolean hasConsentPrefKey(Context context);

    void setUserConsent(Context context, boolean consent);

    boolean isEnabled();

    void init(Context ctx);

    String getSteadyConfigDocId();

    void onSteadyLogin(Context context);

    void onSteadyLogout(Context context);

    boolean areCredentialsValid(Map<String, Object> credentials);

    /**
     * The map is the bridge's answer to analytics.getSteadyCredentials; it may be null.
     */
    Map<String, Object> getSteadyCredentials(Context context, String credentialsKey);

    String getSteadyCredentialsDocId();

    void saveSteadyCredentials(Context context, Map<String, Object> credentialsMap);

    void cleanUp();
}
