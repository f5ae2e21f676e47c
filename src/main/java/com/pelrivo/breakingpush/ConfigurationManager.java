/*
 * Keeps the push library's lasting state in the library's preferences and mirrors each change to
 * the console through ConsoleManager. That state is a key/value configuration stored as one JSON
 * object string, the subscribed channels stored as a JSON array string, and the device key, token,
 * locale and time zone. Stores are read-modify-write of a whole string under the instance lock,
 * while the console call and the listener notification run after the lock is released.
 * initialize() records locale and time zone, may ask the host for the notification permission,
 * requests a token and registers the device; a new token and a permission result register again.
 * The push key in the register answer is written into the configuration, and the listeners are
 * then told on the main thread.
 */
package com.pelrivo.breakingpush;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.libraryconfiguration.PermissionRequestListener;
import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.pelrivo.breakingpush.utils.PushLog;
import com.pelrivo.breakingpush.utils.PushUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the push configuration (key/value entries such as "pk", "uc", "dk"), the subscribed
 * channels, the push token and the device data in the library's preferences, and keeps the push
 * console in step with them.
 */
public class ConfigurationManager {

    private static final String TAG = "ConfigurationManager";

    private static final String CONFIGURATION_KEY_PUSH_KEY = "pk";
    // the device key lives in its own preference "dk" (the app reads and creates it there too)
    private static final String CONFIGURATION_KEY_DEVICE_KEY = "dk";

    /**
     * The JSON object stored under this preference never holds the device key; getConfigurationMap
     * adds it back for callers and the console.
     */
    private static final String PREF_CONFIGURATION = "configuration";
    private static final String PREF_SUBSCRIBED_CHANNELS = "subscribed_channels";
    private static final String PREF_PUSH_TOKEN = "push_token";
    private static final String PREF_DEVICE_LOCALE = "device_locale";
    private static final String PREF_DEVICE_TIMEZONE = "device_timezone";

    // same code as the app's PermissionHelper.requestNotificationPermission
    public static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 100009;

    /**
     * Created lazily by getInstance; every caller shares this one instance and therefore this one
     * lock.
     */
    private static ConfigurationManager instance;

    /**
     * Copy-on-write, so notifyListeners can iterate while listeners are added or removed without a
     * ConcurrentModificationException.
     */
    private final List<PushConfigurationUpdateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so work posted here (the push-key notification in registerDevice)
     * runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stays null until the host sets it; initialize then skips the permission request.
     */
    private PermissionRequestListener permissionRequestListener;

    public static synchronized ConfigurationManager getInstance() {
        if (instance == null) {
            instance = new ConfigurationManager();
        }
        return instance;
    }

    /**
     * Lets ConsoleManager read the push key through getConfiguration without knowing the key
     * string.
     */
    public static String getConfigurationKeyPushKey() {
        return CONFIGURATION_KEY_PUSH_KEY;
    }

    // ---- app data from the manifest (read by BreakingPush) ----

    public String getAppID() {
        return BreakingPush.getInstance().getAppID();
    }

    public String getAppSecret() {
        return BreakingPush.getInstance().getAppSecret();
    }

    public boolean isSaveLastReceivedNotification() {
        return BreakingPush.getInstance().isSaveLastReceivedNotification();
    }

    /**
     * Built anew on every call from BreakingPush's current context; every read and write in this
     * class goes through it.
     */
    private PreferencesHelper preferences() {
        return PreferencesHelper.with(BreakingPush.getInstance().getContext());
    }

    // ---- configuration ----

    /**
     * The device key; created (random UUID) when there is none yet.
     */
    public synchronized String getDeviceKey() {
        // Synchronized, so two first calls on this instance cannot create and store two different
        // UUIDs.
        String deviceKey = preferences().getString(CONFIGURATION_KEY_DEVICE_KEY);
        if (StringUtils.isEmpty(deviceKey)) {
            deviceKey = UUID.randomUUID().toString();
            preferences().putString(CONFIGURATION_KEY_DEVICE_KEY, deviceKey);
        }
        return deviceKey;
    }

    public synchronized String getConfiguration(String key) {
        // Routed to getDeviceKey, so reading "dk" can create and persist a new key.
        if (CONFIGURATION_KEY_DEVICE_KEY.equals(key)) {
            return getDeviceKey();
        }
        // Parses the whole stored JSON on every call; an absent key gives null.
        return readConfiguration().get(key);
    }

    /**
     * Stores the entry, sends it to the console and tells the listeners.
     */
    public void addConfiguration(String key, String value) {
        // The whole map is read, changed and written under the lock; otherwise two threads adding
        // "a" and "b" could both read {} and one write would lose the other's entry.
        synchronized (this) {
            if (CONFIGURATION_KEY_DEVICE_KEY.equals(key)) {
                preferences().putString(CONFIGURATION_KEY_DEVICE_KEY, value);
            } else {
                Map<String, String> configuration = readConfiguration();
                configuration.put(key, value);
                writeConfiguration(configuration);
            }
        }
        // Runs after the lock is released, with only the changed entry, not the whole
        // configuration.
        ConsoleManager.getInstance().sendUpdatesToConsole(Collections.singletonMap(key, value));
        // Listeners get the whole configuration, device key included, on the calling thread.
        notifyListeners();
    }

    public void removeConfiguration(String key) {
        synchronized (this) {
            if (CONFIGURATION_KEY_DEVICE_KEY.equals(key)) {
                preferences().remove(CONFIGURATION_KEY_DEVICE_KEY);
            } else {
                Map<String, String> configuration = readConfiguration();
                configuration.remove(key);
                writeConfiguration(configuration);
            }
        }
        // The null value goes into the request body as JSON null, which ConsoleManager documents
        // as removing the field.
        ConsoleManager.getInstance().sendUpdatesToConsole(Collections.singletonMap(key, (String) null));
        notifyListeners();
    }

    /**
     * All entries, the device key included.
     */
    private synchronized Map<String, String> getConfigurationMap() {
        // readConfiguration returns a fresh map, so adding "dk" here does not change what is
        // stored.
        Map<String, String> configuration = readConfiguration();
        // May create and persist a device key if none exists yet.
        configuration.put(CONFIGURATION_KEY_DEVICE_KEY, getDeviceKey());
        return configuration;
    }

    private Map<String, String> readConfiguration() {
        Map<String, String> configuration = new HashMap<>();
        // Stored as one JSON object string, for example {"pk":"abc","uc":"1"}.
        String stored = preferences().getString(PREF_CONFIGURATION);
        if (StringUtils.isNotEmpty(stored)) {
            try {
                JSONObject json = new JSONObject(stored);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    configuration.put(key, json.getString(key));
                }
            } catch (Exception e) {
                PushLog.e(TAG, "Stored configuration unreadable: " + e.getMessage());
            }
        }
        return configuration;
    }

    private void writeConfiguration(Map<String, String> configuration) {
        // Replaces the whole stored object, so the caller must pass the complete map, not only the
        // changed entries.
        preferences().putString(PREF_CONFIGURATION, new JSONObject(configuration).toString());
    }

    public void registerListener(PushConfigurationUpdateListener listener) {
        // Null and duplicate registrations are ignored, so a listener is called at most once per
        // notification.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(PushConfigurationUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls every listener with the whole configuration.
     */
    public void notifyListeners() {
        // Built once, and the same map instance is handed to every listener in this round.
        Map<String, String> configuration = getConfigurationMap();
        for (PushConfigurationUpdateListener listener : listeners) {
            listener.onConfigurationUpdated(configuration);
        }
    }

    // ---- channels ----

    public synchronized List<String> getAllSubscribedChannels() {
        // The copy keeps the order in which channels were first stored, since reading and writing
        // both keep insertion order.
        return new ArrayList<>(readChannels());
    }

    public void subscribe(String channel) {
        subscribeToPushChannels(Collections.singletonList(channel));
    }

    public void unSubscribe(String channel) {
        unsubscribePushChannels(Collections.singletonList(channel));
    }

    public void unSubscribeAll() {
        List<String> channels;
        synchronized (this) {
            // The snapshot is taken before clearing, so the console is told exactly which channels
            // were dropped.
            channels = new ArrayList<>(readChannels());
            writeChannels(new LinkedHashSet<>());
        }
        // An empty snapshot means nothing was stored, and no request is sent.
        if (!channels.isEmpty()) {
            ConsoleManager.getInstance().unsubscribeChannels(channels);
        }
    }

    public void subscribeToPushChannels(List<String> channels) {
        synchronized (this) {
            Set<String> subscribed = readChannels();
            // Set semantics drop duplicates: stored [a,b] plus [b,c] becomes [a,b,c], while the
            // console still gets the requested list [b,c].
            subscribed.addAll(channels);
            writeChannels(subscribed);
        }
        ConsoleManager.getInstance().subscribeChannels(channels);
    }

    public void unsubscribePushChannels(List<String> channels) {
        synchronized (this) {
            Set<String> subscribed = readChannels();
            // Channels that were not stored are ignored locally but are still sent in the
            // unsubscribe request.
            subscribed.removeAll(channels);
            writeChannels(subscribed);
        }
        ConsoleManager.getInstance().unsubscribeChannels(channels);
    }

    private Set<String> readChannels() {
        // LinkedHashSet keeps the stored order and removes duplicates.
        Set<String> channels = new LinkedHashSet<>();
        String stored = preferences().getString(PREF_SUBSCRIBED_CHANNELS);
        if (StringUtils.isNotEmpty(stored)) {
            try {
                JSONArray json = new JSONArray(stored);
                for (int i = 0; i < json.length(); i++) {
                    channels.add(json.getString(i));
                }
            } catch (Exception e) {
                // Unreadable storage is logged; channels read before the failure are kept.
                PushLog.e(TAG, "Stored channels unreadable: " + e.getMessage());
            }
        }
        return channels;
    }

    private void writeChannels(Set<String> channels) {
        // Written in the set's iteration order, which readChannels restores.
        preferences().putString(PREF_SUBSCRIBED_CHANNELS, new JSONArray(channels).toString());
    }

    // ---- device, token and registration ----

    /**
     * On main-activity start: device key, locale and time zone, notification permission (through
     * the PermissionRequestListener), token request, registration with the console.
     */
    public void initialize() {
        // Makes sure a device key exists before any request body needs it.
        getDeviceKey();
        // The returned maps of changed values are unused here; these calls only persist the
        // current values for registerDevice to read.
        updateDeviceLocals();
        updateDeviceTimeZone();
        Context context = BreakingPush.getInstance().getContext();
        // The request is made only on Android 13 and later, where POST_NOTIFICATIONS is a runtime
        // permission, and only when a listener is set and the permission is missing.
        if (permissionRequestListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !PushUtils.hasNotificationPermission(context)) {
            permissionRequestListener.onRequestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST_CODE);
        }
        // the helper answers (maybe later) through BreakingPush.onTokenRefresh
        BreakingPush.getInstance().getPushTokenHelper().getPushToken();
        // Registers at once with whatever token is stored; when the token arrives later,
        // onTokenRefresh registers again.
        registerDevice();
    }

    public void onTokenRefresh(String token) {
        synchronized (this) {
            // An unchanged token returns early, so repeated callbacks do not register again.
            if (StringUtils.equals(token, preferences().getString(PREF_PUSH_TOKEN))) {
                return;
            }
            preferences().putString(PREF_PUSH_TOKEN, token);
        }
        // Runs after the lock is released; registerDevice reads the token stored just above.
        registerDevice();
    }

    public void setPermissionRequestListener(PermissionRequestListener permissionRequestListener) {
        this.permissionRequestListener = permissionRequestListener;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are left to the host app.
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST_CODE) {
            return;
        }
        // Bounded by both arrays, so a shorter grantResults cannot cause an index error.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])) {
                // Registration follows whether the permission was granted or denied;
                // registerDevice checks the permission again and sends active true or false.
                PushLog.i(TAG, "Notification permission granted: " + (grantResults[i] == PackageManager.PERMISSION_GRANTED));
                // the device's "active" state may have changed
                registerDevice();
            }
        }
    }

    /**
     * @return {"lang": tag} when the device language changed since the last call, else null
     */
    public synchronized Map<String, String> updateDeviceLocals() {
        // A language tag such as "de-DE".
        return updateDeviceValue(PREF_DEVICE_LOCALE, "lang", Locale.getDefault().toLanguageTag());
    }

    /**
     * @return {"tz": id} when the device time zone changed since the last call, else null
     */
    public synchronized Map<String, String> updateDeviceTimeZone() {
        return updateDeviceValue(PREF_DEVICE_TIMEZONE, "tz", TimeZone.getDefault().getID());
    }

    private Map<String, String> updateDeviceValue(String preferenceKey, String paramKey, String value) {
        // With no context, nothing is written and null is returned, as for an unchanged value:
        // stored "Europe/Berlin" and current "Europe/Berlin" also give null.
        if (BreakingPush.getInstance().getContext() == null
                || StringUtils.equals(value, preferences().getString(preferenceKey))) {
            return null;
        }
        // Stored before returning, so the next call with the same value returns null.
        preferences().putString(preferenceKey, value);
        return Collections.singletonMap(paramKey, value);
    }

    /**
     * Registers with the console. A device without token or notification permission ("inactive")
     * is registered only when the manifest allows it. The push key of the answer is stored, and
     * the listeners are told on the main thread when it changed.
     */
    private void registerDevice() {
        Context context = BreakingPush.getInstance().getContext();
        String token = preferences().getString(PREF_PUSH_TOKEN);
        // The device is active only with both a non-empty token and the notification permission.
        boolean active = StringUtils.isNotEmpty(token) && PushUtils.hasNotificationPermission(context);
        if (!active && !BreakingPush.getInstance().getRegisterDevicesIfInactive()) {
            PushLog.i(TAG, "Device is inactive (no token or no notification permission), not registered");
            return;
        }

        Map<String, String> device = new HashMap<>();
        device.put("token", token);
        // -1 when no push service has been stored under CURRENT_PUSH_SERVICE.
        device.put("service", String.valueOf(preferences().getInt(BreakingPush.CURRENT_PUSH_SERVICE, -1)));
        device.put("active", String.valueOf(active));
        device.put("appVersion", BreakingPush.getInstance().getAppVersion());
        device.put("os", "android");
        device.put("osVersion", Build.VERSION.RELEASE);
        device.put("model", Build.MODEL);
        // Locale and time zone are null if they were never recorded, as the token is for an
        // inactive device; ConsoleManager writes null values as JSON null.
        device.put("lang", preferences().getString(PREF_DEVICE_LOCALE));
        device.put("tz", preferences().getString(PREF_DEVICE_TIMEZONE));

        // ConsoleManager lays the device fields over the configuration map, so a device field wins
        // on an equal key; the callback runs on ConsoleManager's request thread.
        ConsoleManager.getInstance().registerDevice(device, getAllSubscribedChannels(), getConfigurationMap(),
                response -> {
                    // optString gives "" when "pk" is absent, which counts as no change.
                    String pushKey = response.optString(CONFIGURATION_KEY_PUSH_KEY);
                    boolean changed;
                    // Same lock as the synchronized methods, so this read-modify-write does not
                    // interleave with addConfiguration or removeConfiguration.
                    synchronized (ConfigurationManager.this) {
                        Map<String, String> configuration = readConfiguration();
                        // With stored "a1", an answer of "a1" writes nothing and notifies no one,
                        // while an answer of "b2" is stored and notified.
                        changed = StringUtils.isNotEmpty(pushKey)
                                && !pushKey.equals(configuration.get(CONFIGURATION_KEY_PUSH_KEY));
                        if (changed) {
                            configuration.put(CONFIGURATION_KEY_PUSH_KEY, pushKey);
                            writeConfiguration(configuration);
                        }
                    }
                    if (changed) {
                        PushLog.i(TAG, "Registered, push key " + pushKey);
                        // Posted to the main looper, so here the listeners run on the UI thread,
                        // while addConfiguration calls them on its caller's thread.
                        mainHandler.post(this::notifyListeners);
                    }
                });
    }
}
