/*
 * Contract for Quantyoo tracking plus the string keys it uses: URL decorator parameters, identity
 * keys, payload fields and fixed event names. Implementations handle consent, login and logout,
 * credential storage under document ids, firing app, setting, generic and media events, and adding
 * identifiers to URLs.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.Map;

public interface QuantyooTracking {

    String TAG = "QuantyooTracking";

    // Variables for all tracking keys
    String URL_DECORATOR_PKEY = "pkey";
    /**
     * URL_DECORATOR_TC_STRING is tcstring while PAYLOAD_KEY_TC_STRING below is tc_string, so the
     * two are not interchangeable.
     */
    String URL_DECORATOR_ENVIRONMENT = "env";
    String URL_DECORATOR_LISTENER_ID = "listenerId";
    /**
     * URL_DECORATOR_USER_ID is qyuuid, distinct from USER_UUID_KEY, which is uuid, at the end of
     * this block.
     */
    String URL_DECORATOR_USER_ID = "qyuuid";
    String URL_DECORATOR_TC_STRING = "tcstring";
    String SYNCHRONIZED_TAG = "QUANTYOO_SYNC_TAG";
    String IDENTITY_KEY = "identitykey";
    String IDENTITY_KEY_AAID = "aaid";
    String IDENTITY_KEY_ADSWIZZ_ID = "adswizz-listenerid";
    String IDENTITY_KEY_ADEX_ID = "adex-userid";
    String IDENTITY_KEY_CMP_ID = "cmp-userid";
    String EVENT_TYPE_KEY = "streamtype";
    String PAYLOAD_KEY = "payload";
    String REMOTE_KEY = "remotekey";
    String PAYLOAD_KEY_DEVICE_MODEL = "useragent-model";
    String PAYLOAD_KEY_VERSION = "version";
    String PAYLOAD_KEY_OS_NAME = "useragent-os-name";
    String PAYLOAD_KEY_OS_VERSION = "useragent-os-version";
    String PAYLOAD_KEY_OCCURRED_ON = "occurredon";
    String PAYLOAD_KEY_TC_STRING = "tc_string";
    String PAYLOAD_KEY_ARTIST = "artist";
    String PAYLOAD_KEY_TITLE = "title";
    String PAYLOAD_KEY_PLAYBACK_POSITION = "playback-position";
    String PAYLOAD_KEY_PLAYBACK_TOTAL = "playback-total";
    String PAYLOAD_KEY_NETWORK_CARRIER = "network-carrier";
    String PAYLOAD_MEDIA_STREAM_GENRE = "genre";
    /**
     * PAYLOAD_MEDIA_STREAM_TYPE and PAYLOAD_SETTING_TYPE are both type, so a single map holding a
     * stream type and a setting type keeps only the last one put.
     */
    String PAYLOAD_MEDIA_STREAM_TYPE = "type";
    String PAYLOAD_MEDIA_STREAM_URL = "url";
    String PAYLOAD_MEDIA_STREAM_MEDIA_SERIES_EPISODE = "media-series-episode";
    String PAYLOAD_MEDIA_STREAM_MEDIA_SERIES_NAME= "media-series-name";
    String PAYLOAD_KEY_IDENTIFIER = "identifier";
    String PAYLOAD_SETTING_TYPE = "type";
    /**
     * PAYLOAD_SETTING_VALUE is value, the same string as MatomoTracker.KEY_VALUE.
     */
    String PAYLOAD_SETTING_VALUE = "value";
    String USER_UUID_KEY = "uuid";

    // Quantyoo event types
    String EVENT_STREAM_START = "fix:stream:start";
    /**
     * Event names share the form fix:area:action, as in fix:stream:start; app events use area app
     * and media events area media.
     */
    String EVENT_STREAM_STOP = "fix:stream:stop";
    String EVENT_MEDIA_PAUSE = "fix:media:pause";
    String EVENT_MEDIA_START = "fix:media:start";
    String EVENT_MEDIA_COMPLETE = "fix:media:complete";
    String EVENT_APP_OPEN = "fix:app:open";
    String EVENT_APP_ONFOCUS = "fix:app:onfocus";
    String EVENT_APP_OFFFOCUS = "fix:app:offfocus";
    String EVENT_APP_CLOSE = "fix:app:close";
    String EVENT_STREAM_SETTING = "fix:stream:setting";

    String IDENTIFIERS_KEY = "identifiers";

    void init(Context ctx);

    void setUserConsent(Context ctx, boolean isConsentGiven);
    boolean hasConsentPrefKey(Context ctx);

    boolean isEnabled();

    /**
     * Update common payload fields.
     */
    void updateCommonPayloadFields(Context ctx);
    boolean areCredentialsValid(Map<String, Object> credentialsToCheck);
    void deleteQuantyooCredentials(Context ctx);

    boolean isLoggedIn();
    void fireAppTrackingEvent(Context context, String event);
    void fireStreamSettingEvent(Context context, String settingType, String value);
    void fireGenericTrackingEvent(Context context, Map<String, Object> payload);
    void fireMediaTrackingEvent(Context context, String eventName, Map<String, Object> payload);
    String getQuantyooConfigDocId();
    String getQuantyooCredentialsDocId();
    void saveQuantyooCredentials(Context ctx, Map<String,Object> credentialsMap);
    Map<String, Object> getQuantyooCredentials(Context context, String credentialsKey);
    /**
     * decorateUrlWithIdentifiers returns a String rather than changing url, since Java strings are
     * immutable.
     */
    String decorateUrlWithIdentifiers(String url);
    String decorateUrlWithIdentifiers(String url, boolean useCmpConsent);
    void onQuantyooLogin(Context context);
    void onQuantyooLogout(Context context);
    void onBaseConfigDocUpdated();

    void cleanUp();

}
