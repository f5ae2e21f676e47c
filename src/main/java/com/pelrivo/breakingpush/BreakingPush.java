/*
 * Serves as the push library's single entry point: a lazily created singleton that reads the app's
 * manifest metadata and resource flags in onApplicationCreate, then forwards subscription,
 * configuration, listener and lifecycle calls to ConfigurationManager, InteractionManager,
 * ConsoleManager, UserActivityManager and SmartNotificationManager. onApplicationCreate has to run
 * before anything else, because it sets isInitialized only after every required value has been
 * read. Many public methods check that flag and only log an error when it is false. The class also
 * parses the last received notification, kept in preferences as one pipe-separated record, back
 * into a NotificationData, and it can delete that record. The shared state is this singleton's
 * fields plus the preferences keys last_notification_data and CURRENT_PUSH_SERVICE.
 */
package com.pelrivo.breakingpush;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.console.PushState;
import com.pelrivo.breakingpush.console.UserActivityManager;
import com.pelrivo.breakingpush.helper.PushTokenHelper;
import com.pelrivo.breakingpush.libraryconfiguration.PermissionRequestListener;
import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.smartnotification.InteractionManager;
import com.pelrivo.breakingpush.smartnotification.NotificationConstants;
import com.pelrivo.breakingpush.smartnotification.SmartNotificationManager;
import com.pelrivo.breakingpush.smartnotification.action.provider.DefaultNotificationActionProvider;
import com.pelrivo.breakingpush.smartnotification.action.provider.NotificationActionProvider;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;
import com.pelrivo.breakingpush.utils.NotificationChannel;
import com.pelrivo.breakingpush.utils.NotificationChannelConfigParser;
import com.pelrivo.breakingpush.utils.NotificationData;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.pelrivo.breakingpush.utils.PushLog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BreakingPush {

    public static final String TAG = "BreakingPush";

    /**
     * constants representing notification push service type
     */
    public static final int SERVICE_TYPE_FIREBASE_PUSH = 0;
    /**
     * Compared against the manifest's service-type metadata; onApplicationCreate rejects any
     * negative value, so only non-negative types pass.
     */
    public static final int SERVICE_TYPE_HUAWEI_PUSH = 1;

    /**
     * Preferences key under which onApplicationCreate stores the service type it read, so other
     * code can look it up without the manifest.
     */
    public static final String CURRENT_PUSH_SERVICE = "current_push_service";

    // Default notification channel, used when no channel name is given
    private static final String DEFAULT_CHANNEL = "DEF";

    /**
     * constants for intent Extras
     */
    public static final String EXTRA_KEY_PAYLOAD = "payload";
    public static final String EXTRA_KEY_ACTION = "action";
    public static final String EXTRA_KEY_ACTION_DATA = "action_data";
    public static final String EXTRA_KEY_VIDEO_URL = "videoURL";
    public static final String EXTRA_KEY_NOTIFICATION_TYPE = "type";
    public static final String EXTRA_KEY_NOTIFICATION_ID = "notification_id";

    /**
     * These four alias NotificationConstants data keys, so intent extras and notification data
     * fields share the same key names.
     */
    public static final String EXTRA_KEY_TITLE = NotificationConstants.DATA_KEY_TITLE;
    public static final String EXTRA_KEY_PUSH_ID = NotificationConstants.DATA_KEY_SERVER_ID;
    public static final String EXTRA_KEY_MESSAGE = NotificationConstants.DATA_KEY_MESSAGE;
    public static final String EXTRA_KEY_REFERENCE = NotificationConstants.DATA_KEY_REFERENCE;

    /**
     * Action string for the payload broadcast; KEY_PAYLOAD has the same value as
     * EXTRA_KEY_PAYLOAD.
     */
    public static final String PAYLOAD_BROADCAST_ACTION = "com.pelrivo.breakingpush.RECEIVE_PAYLOAD";
    public static final String KEY_PAYLOAD = "payload";

    // the push service for the current app
    private int serviceType = -1;

    // Push Console details of the app
    private String appID;
    private String appSecret;

    private String appVersion;

    /**
     * Set to true only as the last step of a fully successful onApplicationCreate, and never set
     * back to false in this class.
     */
    private boolean isInitialized;
    private Context context;

    // notification images
    private String notificationImgPlaceholder = null;
    private boolean enableCustomNotificationGrouping = true;

    /**
     * Zero means not yet read; getAppTargetSdk fills it lazily, and onApplicationCreate also fills
     * it.
     */
    private int appTargetSdk = 0;

    /**
     * Set to a DefaultNotificationActionProvider at the start of onApplicationCreate, even if
     * initialization later fails; removeNotificationActionProvider can set it to null.
     */
    private NotificationActionProvider notificationActionProvider = null;

    // Location Data
    private int locationUpdateInterval;
    private boolean disableLocationTracking;

    private boolean registerDevicesIfInactive;
    private boolean saveLastReceivedNotification;

    private boolean sendStateEnabled;
    private boolean sendUserActivityEnabled;

    /**
     * Parsed from R.xml.channel_config during initialization; it stays null until then.
     */
    private List<NotificationChannel> notificationChannels;

    private static BreakingPush instance;

    /**
     * Stays null unless the manifest names a helper class that could be instantiated reflectively;
     * getPushTokenHelper never hands this null to callers.
     */
    private PushTokenHelper pushTokenHelper = null;

    /**
     * Only called on API 26 and above, because NotificationManager channel creation does not exist
     * on earlier versions; when the system service is unavailable, nothing is created.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createDefaultNotificationChannel(Context context,
            android.app.NotificationChannel defaultChannel) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(defaultChannel);
        }
    }

    /**
     * Builds the helper by reflection, so the named class must be loadable and have a public
     * no-argument constructor.
     */
    private void createPushTokenHelper(String pushTokenHelperClassName) {
        if (StringUtils.isEmpty(pushTokenHelperClassName)) {
            return;
        }

        try {
            Class cls = Class.forName(pushTokenHelperClassName);
            Object classInstance = cls.getConstructor().newInstance();
            // An instance that does not implement PushTokenHelper is discarded, leaving the field
            // unchanged.
            if (classInstance instanceof PushTokenHelper) {
                this.pushTokenHelper = (PushTokenHelper) classInstance;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the instance on the first call, and every later call returns that same object, so
     * all callers share one configuration and one initialized flag.
     */
    public static BreakingPush getInstance() {
        if (null == instance) {
            instance = new BreakingPush();
        }
        return instance;
    }

    /**
     * Stores the configuration value for the given key.
     */
    public void addConfiguration(String configurationKey, String configurationValue) {
        // Before initialization the value is dropped and only logged, not queued for later.
        if (isInitialized) {
            ConfigurationManager.getInstance().addConfiguration(configurationKey, configurationValue);
        } else {
            PushLog.e(TAG, "Can not add configuration for "
                    + " key=\"" + configurationKey
                    + "\" and "
                    + " value=\"" + configurationValue
                    + "\". Library is not initialized");
        }
    }

    /*
    * Delete the Notification Data from the preferences
    */
    public void deleteNotificationFromPreferences(Context context, NotificationData notificationData) {

        String recentNotificationData = PreferencesHelper
                .with(context)
                .getString("last_notification_data");
        PushLog.v(TAG, "Available Notification Data :: " + recentNotificationData);

        // Nothing is stored, either because saving is off or because the record was already
        // removed.
        if (StringUtils.isEmpty(recentNotificationData)) {
            PushLog.e(TAG, "No Notification Data available!");
            return;
        }

        // split takes a regex, so the pipe is escaped. The notification id is the sixth field and
        // is read the same way as in getRecentNotificationForApp.
        String[] notificationDetailsString = recentNotificationData.split("\\|");

        // A "-" field means null, and a record with fewer than six fields gives "". For example,
        // "p1|T|M|-|12345|42" gives "42".
        String notificationId = notificationDetailsString.length > 5 ? (notificationDetailsString[5].equalsIgnoreCase("-") ? null : notificationDetailsString[5]) : "";

        // If Notification Data is same then only delete
        // Otherwise notification must have got replaced for same key
        if (StringUtils.equalsIgnoreCase(notificationId, notificationData.getNotificationId())) {
            PreferencesHelper
                    .with(context)
                    .remove("last_notification_data");
            PushLog.i(TAG, "Notification Deleted from Preferences");
        } else {
            PushLog.e(TAG, "Unable to delete Notification Data,"
                    + " the notification might have already got updated");
        }
    }

    /*
      Dismiss a Notification with message Id and Context
     */
    public void dismissNotification(Context context, int notificationId) {
        if (!isInitialized) {
            PushLog.e(TAG, "Cannot dismiss Notification, Library is not initialized!");
            return;
        }

        // Negative ids are rejected here; zero is passed through.
        if (null == context || notificationId < 0) {
            PushLog.e(TAG, "Cannot dismiss Notification, Context is null or invalid notification id");
            return;
        }

        context = context.getApplicationContext();
        SmartNotificationManager.getInstance(context).dismissNotification(context, notificationId);
    }

    String getAppID() {
        return appID;
    }

    String getAppSecret() {
        return appSecret;
    }

    /**
     * Reads targetSdkVersion once and caches it; if the package lookup fails the value stays 0,
     * and the next call tries again.
     */
    public int getAppTargetSdk() {
        if (appTargetSdk <= 0) {
            try {
                // Relies on the context that setContext stored, usually during
                // onApplicationCreate.
                Context context = this.context.getApplicationContext();
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo appInfo = packageManager.
                        getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                appTargetSdk = appInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appTargetSdk;
    }

    String getAppVersion() {
        return appVersion;
    }

    /**
     * This will return the value set for the provided key
     */
    public String getConfiguration(String configurationKey) {
        // Returns null both for an unset key and when the library is not initialized, so callers
        // cannot tell the two apart from the result.
        if (isInitialized) {
            return ConfigurationManager.getInstance().getConfiguration(configurationKey);
        } else {
            PushLog.e(TAG, "Can not get configuration for key=\"" + configurationKey + "\". Library is not initialized");
        }

        return null;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Converts the stored minutes to milliseconds; the minimum of 10 minutes gives 10 × 1000 × 60
     * = 600000.
     */
    int getLocationUpdateInterval() {
        return locationUpdateInterval * 1000 * 60;
    }

    /*
     * Returns the current application notification action provider.
     * If the notification action provider is not initialized or library is not initialized
     * returns null.
     * */
    public NotificationActionProvider getNotificationActionProvider() {
        // A provider removed after initialization also gives null here, so callers must handle
        // null in both cases.
        if (!isInitialized) {
            PushLog.e(TAG, "Cannot return Notification Action Provider, Library is not initialized!");
            return null;
        }
        return notificationActionProvider;
    }

    /**
     * get all notification channels that may be supported by the device/app
     */
    public List<NotificationChannel> getNotificationChannels() {
        return notificationChannels;
    }

    String getNotificationImgPlaceholder() {
        return notificationImgPlaceholder;
    }

    /*
        Returns the push helper class to get the push token
     */
    public PushTokenHelper getPushTokenHelper() {
        // When the library is not initialized, or no helper class was configured, a new no-op
        // helper is returned each call, so callers never need a null check.
        if (isInitialized && pushTokenHelper != null) {
            return pushTokenHelper;
        }

        return new PushTokenHelper() {
            @Override
            public void getPushToken() {
            }
        };
    }

    /*
     * Get the most recent notification details for the application
     * */
    public NotificationData getRecentNotificationForApp(Context context) {

        String recentNotificationData = PreferencesHelper
                .with(context)
                .getString("last_notification_data");
        PushLog.v(TAG, "Recent Notification Data :: " + recentNotificationData);

        if (StringUtils.isEmpty(recentNotificationData)) {
            return null;
        }

        // Java's split drops trailing empty fields, so they read as absent. For example,
        // "p7|Hi|-|-|12345" gives title "Hi", message and reference null, arrivedAt 12345, and ""
        // for the last three fields.
        String[] notificationDetailsString = recentNotificationData.split("\\|");

        String pushId = notificationDetailsString.length > 0 ? notificationDetailsString[0] : "";
        String title = notificationDetailsString.length > 1 ? (notificationDetailsString[1].equalsIgnoreCase("-") ? null : notificationDetailsString[1]) : "";
        String message = notificationDetailsString.length > 2 ? (notificationDetailsString[2].equalsIgnoreCase("-") ? null : notificationDetailsString[2]) : "";
        String reference = notificationDetailsString.length > 3 ? (notificationDetailsString[3].equalsIgnoreCase("-") ? null : notificationDetailsString[3]) : "";
        long arrivedAt = 0;
        if (notificationDetailsString.length > 4) {
            try {
                arrivedAt = Long.parseLong(notificationDetailsString[4]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // A record without a parsable positive arrival time is treated as no notification at all.
        if (arrivedAt <= 0) {
            return null;
        }

        String notificationId = notificationDetailsString.length > 5 ? (notificationDetailsString[5].equalsIgnoreCase("-") ? null : notificationDetailsString[5]) : "";
        String lastMessage = notificationDetailsString.length > 6 ? (notificationDetailsString[6].equalsIgnoreCase("-") ? null : notificationDetailsString[6]) : "";
        String groupKey = notificationDetailsString.length > 7 ? (notificationDetailsString[7].equalsIgnoreCase("-") ? null : notificationDetailsString[7]) : "";

        return new NotificationData(pushId, title, message, reference, arrivedAt, notificationId, lastMessage, groupKey);
    }

    boolean getRegisterDevicesIfInactive() {
        return registerDevicesIfInactive;
    }

    /**
     * This will return the values set for all subscribed channels
     */

    public List<String> getSubscribedChannels() {
        List<String> subscribedChannels = new ArrayList<>();
        if (isInitialized) {
            subscribedChannels = ConfigurationManager.getInstance().getAllSubscribedChannels();
        } else {
            PushLog.e(TAG, "Can not unSubscribeAll channels. Library is not initialized");
        }
        return subscribedChannels;
    }

    public boolean isCustomNotificationGroupingEnabled() {
        return enableCustomNotificationGrouping;
    }

    boolean isDisableLocationTracking() {
        return disableLocationTracking;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    boolean isSaveLastReceivedNotification() {
        return saveLastReceivedNotification;
    }

    public boolean isSendStateEnabled() {
        return sendStateEnabled;
    }

    public boolean isSendUserActivityEnabled() {
        return sendUserActivityEnabled;
    }

    /**
     * Only forwards the event when user-activity reporting is on, a flag that resources or
     * setSendUserActivityEnabled control.
     */
    public void onApplicationClose() {

        if (sendUserActivityEnabled) {
            UserActivityManager.getInstance().onApplicationClose();
        }
    }

    /**
     * Loads all configuration from manifest metadata and resources. It throws
     * InitializationException for a missing or invalid service type, app ID or secret, and in that
     * case the flag stays false.
     */
    public void onApplicationCreate(@NonNull Context context) throws InitializationException {

        PushLog.d(TAG, "initialize - Started");
        // Stored first so getContext and getAppTargetSdk have a context even if a later step
        // throws.
        setContext(context);

        notificationActionProvider = new DefaultNotificationActionProvider(context);
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            appTargetSdk = appInfo.targetSdkVersion;

            // Without any metadata bundle the service type cannot be read, so this case is
            // reported as an invalid service type.
            if (appInfo.metaData == null) {
                throw new InitializationException("Invalid Service Type!");
            }
            // getInt with default -1 makes an absent key fail the check that follows.
            this.serviceType = appInfo.metaData.getInt(context.getString(R.string.metadata_key_notification_service_type), -1);

            if (serviceType < 0) {
                throw new InitializationException("Invalid Service Type!");
            }

            if (!appInfo.metaData.containsKey(context.getString(R.string.metadata_key_app_id))) {
                throw new InitializationException("Application ID is missing the metadata");
            }
            appID = appInfo.metaData.getString(context.getString(R.string.metadata_key_app_id));
            if (StringUtils.isEmpty(appID)) {
                throw new InitializationException("Application ID is empty the metadata");
            }

            if (!appInfo.metaData.containsKey(context.getString(R.string.metadata_key_app_secret))) {
                throw new InitializationException("Application Secret is missing the metadata");
            }
            appSecret = appInfo.metaData.getString(context.getString(R.string.metadata_key_app_secret));
            if (StringUtils.isEmpty(appSecret)) {
                throw new InitializationException("Application Secret is empty the metadata");
            }

            // Channels are parsed before the default Android channel is created, because that
            // channel is derived from this list.
            notificationChannels = NotificationChannelConfigParser.parse(context, R.xml.channel_config);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.app.NotificationChannel defaultChannel =
                        NotificationChannelConfigParser.getDefaultAndroidNotificationChannel(notificationChannels);
                createDefaultNotificationChannel(context, defaultChannel);
            }

            // Reads the same package again, with no flags, only to obtain versionName.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;

            // Bundle.getInt returns 0 for an absent key, which the clamp below raises to 10. For
            // example, 5 becomes 10, while 30 stays 30.
            this.locationUpdateInterval = appInfo.metaData.getInt(context.getString(R.string.metadata_key_update_interval));

            if (this.locationUpdateInterval <= 10) {
                this.locationUpdateInterval = 10;
            }

            if (appInfo.metaData.containsKey(context.getString(R.string.metadata_key_log_level))) {
                PushLog.setLogLevel(appInfo.metaData.getInt(context.getString(R.string.metadata_key_log_level)));
            } else {
                PushLog.i(TAG, "initialize - Log level set to INFO by default");
            }

            // These optional flags are assigned only when their key exists, so an absent key
            // leaves the current value, which is false on a first run.
            if (appInfo.metaData.containsKey(context.getString(R.string.metadata_key_register_inactive_devices))) {
                registerDevicesIfInactive = appInfo.metaData.getBoolean(context.getString(R.string.metadata_key_register_inactive_devices));
            }

            if (appInfo.metaData.containsKey(context.getString(R.string.metadata_key_disable_location_tracking))) {
                disableLocationTracking = appInfo.metaData.getBoolean(context.getString(R.string.metadata_key_disable_location_tracking));
            }

            if (appInfo.metaData.containsKey(context.getString(R.string.metadata_key_save_last_received_notification_data))) {
                saveLastReceivedNotification = appInfo.metaData.getBoolean(context.getString(R.string.metadata_key_save_last_received_notification_data));
            }

            if (appInfo.metaData.containsKey(context.getString(R.string.metadata_key_notif_img_placeholder))) {
                notificationImgPlaceholder = appInfo.metaData.getString(context.getString(R.string.metadata_key_notif_img_placeholder));
            }

            // Unlike the flags above, grouping is explicitly reset to true when the key is absent,
            // so a repeated initialization cannot keep an earlier false.
            if (appInfo.metaData.containsKey(context.getString(R.string.metadata_key_enable_custom_grouping))) {
                enableCustomNotificationGrouping = appInfo.metaData.getBoolean(context.getString(R.string.metadata_key_enable_custom_grouping), true);
            } else {
                enableCustomNotificationGrouping = true;
            }

            // An absent key yields null, which isNotEmpty rejects, so no reflection is attempted.
            String pushHelperClassName = appInfo.metaData.getString(context.getString(R.string.metadata_key_push_token_helper));
            if (StringUtils.isNotEmpty(pushHelperClassName)) {
                createPushTokenHelper(pushHelperClassName);
            }

            // Taken from boolean resources rather than metadata; the public setters can override
            // both flags after initialization.
            sendStateEnabled = context.getResources().getBoolean(R.bool.enable_push_state);
            sendUserActivityEnabled = context.getResources().getBoolean(R.bool.enable_user_activity);

            // Persists the type that passed validation, for later reads under
            // CURRENT_PUSH_SERVICE.
            PreferencesHelper.with(context).putInt(CURRENT_PUSH_SERVICE, serviceType);

            // Set last, so any exception above leaves every initialization-gated method disabled.
            isInitialized = true;
            PushLog.d(TAG, "initialize - Complete");

        } catch (PackageManager.NameNotFoundException e) {
            PushLog.d(TAG, "initialize - error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Not gated on initialization. It reports an OPEN push state for the deep link, plus a
     * user-activity event when enabled.
     */
    public void onApplicationOpenByDeepLink(@NonNull String deepLink) {

        if (StringUtils.isEmpty(deepLink)) {
            return;
        }

        // Both the device and the app's target SDK must be Android 12 or later; on older
        // combinations the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getAppTargetSdk() >= Build.VERSION_CODES.S) {
            ConsoleManager.getInstance().sendPushState(deepLink, PushState.OPEN.name(), null);
            if (BreakingPush.getInstance().isSendUserActivityEnabled()) {
                UserActivityManager.getInstance().onApplicationOpenedByDeepLink(deepLink);
            }
        }
    }

    public void onLocalesChanged() {
        // The locale update call runs even before initialization; forwarding to listeners and the
        // console happens only when it returns a map and the library is initialized.
        Map<String, String> params = ConfigurationManager.getInstance().updateDeviceLocals();
        if (params != null && isInitialized) {
            ConfigurationManager.getInstance().notifyListeners();
            ConsoleManager.getInstance().sendUpdatesToConsole(params);
        }
    }

    /**
     * Starts ConfigurationManager only after a successful onApplicationCreate; before that the
     * call is silently ignored, with no log.
     */
    public void onMainActivityStart() {
        if (isInitialized) {
            ConfigurationManager.getInstance().initialize();
        }
    }

    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (isInitialized) {
            ConfigurationManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            PushLog.e(TAG, "Can not handle permission request result. Library is not initialized");
        }
    }

    public void onTimeZoneChanged() {
        // Follows the same pattern as onLocalesChanged: the update always runs, and the
        // notification and console send are gated.
        Map<String, String> params = ConfigurationManager.getInstance().updateDeviceTimeZone();
        if (params != null && isInitialized) {
            ConfigurationManager.getInstance().notifyListeners();
            ConsoleManager.getInstance().sendUpdatesToConsole(params);
        }
    }

    /**
     * Any exception thrown while handling the token is caught and logged, so it never reaches the
     * push service callback that called this method.
     */
    public void onTokenRefresh(String token) {

        try {
            PushLog.v(TAG, "onTokenRefresh - Token: " + token);
            if (isInitialized) {
                ConfigurationManager.getInstance().onTokenRefresh(token);
            } else {
                PushLog.e(TAG, "Token refreshed but can not handle it. BreakingPush Library is not initialized");
            }
        } catch (Exception e) {
            PushLog.e(TAG, "Error getting token: " + e.getMessage());
        }
    }

    public void registerConfigurationChangeListener(PushConfigurationUpdateListener pushConfigurationUpdateListener) {
        if (isInitialized) {
            ConfigurationManager.getInstance().registerListener(pushConfigurationUpdateListener);
        } else {
            PushLog.e(TAG, "Can not register configuration change listener. Library is not initialized");
        }
    }

    /**
     * Register for relevant push notifications
     */
    public void registerPushListener(KonsolePushListener konsolePushListener) {
        if (isInitialized) {
            InteractionManager.getInstance().registerListener(konsolePushListener);
        } else {
            PushLog.e(TAG, "Can not register for push. BreakingPush Library is not initialized");
        }
    }

    /**
     * Removes the configuration for the given key.
     */
    public void removeConfiguration(String configurationKey) {
        if (isInitialized) {
            ConfigurationManager.getInstance().removeConfiguration(configurationKey);
        } else {
            PushLog.e(TAG, "Can not remove configuration for "
                    + " key=\"" + configurationKey
                    + "\" . Library is not initialized");
        }
    }

    public void removeNotificationActionProvider() {
        if (isInitialized) {
            // After this, getNotificationActionProvider returns null until a new provider is set.
            this.notificationActionProvider = null;
        } else {
            PushLog.e(TAG, "Cannot remove Notification Action Provider, Library is not initialized!");
        }
    }

    /**
     * A null context is ignored, so the previously stored context is kept.
     */
    public void setContext(Context context) {
        if (null != context) {
            this.context = context;
        }
    }

    /**
     * Sets the notification action provider
     */
    public void setNotificationActionProvider(NotificationActionProvider notificationActionProvider) {
        if (isInitialized) {
            this.notificationActionProvider = notificationActionProvider;
        } else {
            PushLog.e(TAG, "Cannot set Notification Action Provider, Library is not initialized!");
        }
    }

    /**
     * Like the other listener registrations, this is dropped with a log when called before
     * initialization.
     */
    public void setPermissionRequestListener(PermissionRequestListener permissionRequestListener) {
        if (isInitialized) {
            ConfigurationManager.getInstance().setPermissionRequestListener(permissionRequestListener);
        } else {
            PushLog.e(TAG, "Can not set permission request listener. Library is not initialized");
        }
    }

    /**
     * These setters do not check isInitialized, and a later onApplicationCreate resets both flags
     * from resources.
     */
    public void setSendStateEnabled(boolean sendStateEnabled) {
        this.sendStateEnabled = sendStateEnabled;
    }

    public void setSendUserActivityEnabled(boolean sendUserActivityEnabled) {
        this.sendUserActivityEnabled = sendUserActivityEnabled;
    }

    /**
     * Builds a notification directly from the given data map through SmartNotificationManager,
     * without an incoming push message or an initialization check.
     */
    public void simulateNotification(Context context, Map<String, String> data) {
        if (null != SmartNotificationManager.getInstance(context)) {
            SmartNotificationManager.getInstance(context).createNotificationFromData(context, data, -1);
        } else {
            PushLog.w(TAG, "onMessageReceived - Message received but"
                    + " could not create notification because Service is not created");
        }
    }

    /**
     * Stores the given service type and then runs the single-argument initializer, with the same
     * exceptions and ordering rules.
     */
    @Deprecated
    public void onApplicationCreate(@NonNull Context context, int serviceType) throws
            InitializationException {
        this.serviceType = serviceType;
        onApplicationCreate(context);
    }

    /**
     * Subscribe for particular channel to receive relevant push notifications.
     * If the channel is null or empty then default channel will be assigned
     */
    public void subscribe(String channel) {
        if (isInitialized) {
            // Null or empty names map to DEFAULT_CHANNEL, so subscribing with no name subscribes
            // to "DEF".
            if (StringUtils.isEmpty(channel)) {
                channel = BreakingPush.DEFAULT_CHANNEL;
            }
            ConfigurationManager.getInstance().subscribe(channel);
        } else {
            PushLog.e(TAG, "Can not subscribe for channel=\"" + channel + "\". Library is not initialized");
        }
    }

    /**
     * Subscribe for particular array of channels to receive relevant push notifications.
     */
    public void subscribeToPushChannels(String[] channelNames) {
        // A null or empty array returns silently, without the not-initialized log that the List
        // overload writes.
        if (channelNames != null && channelNames.length > 0) {
            subscribeToPushChannels(Arrays.asList(channelNames));
        }
    }

    /**
     * Un Subscribe for particular channel to not receive relevant push notifications in future
     */
    public void unSubscribe(String channel) {
        if (isInitialized) {
            // Uses the same default-channel mapping as subscribe, so an empty name unsubscribes
            // from "DEF".
            if (StringUtils.isEmpty(channel)) {
                channel = BreakingPush.DEFAULT_CHANNEL;
            }
            ConfigurationManager.getInstance().unSubscribe(channel);
        } else {
            PushLog.e(TAG, "Can not unsubscribe for channel=\"" + channel + "\". Library is not initialized");
        }
    }

    /**
     * Un Subscribe for all channel to not receive relevant push notifications in future
     */
    public void unSubscribeAll() {
        // Forwarded only after initialization; otherwise the request is logged and dropped.
        if (isInitialized) {
            ConfigurationManager.getInstance().unSubscribeAll();
        } else {
            PushLog.e(TAG, "Can not unSubscribeAll channels. Library is not initialized");
        }
    }

    public void unregisterConfigurationChangeListener(
            PushConfigurationUpdateListener pushConfigurationUpdateListener) {
        if (isInitialized) {
            ConfigurationManager.getInstance().unregister(pushConfigurationUpdateListener);
        } else {
            PushLog.e(TAG, "Can not unregister configuration change listener. Library is not initialized");
        }
    }

    /**
     * Unregisters the push listener.
     */
    public void unregisterPushListener(KonsolePushListener konsolePushListener) {
        if (isInitialized) {
            InteractionManager.getInstance().unregisterListener(konsolePushListener);
        } else {
            PushLog.e(TAG, "Can not unregister for push. BreakingPush Library is not initialized");
        }
    }

    /**
     * Unsubscribe for particular array of channels to receive relevant push notifications.
     */
    public void unsubscribeToPushChannels(String[] channelNames) {
        // Wraps the array in a list view and delegates to the List overload, which checks
        // initialization and maps empty names.
        if (channelNames != null && channelNames.length > 0) {
            unsubscribeToPushChannels(Arrays.asList(channelNames));
        }
    }

    /**
     * Copies the names into a new list instead of editing the caller's list, which may be a
     * fixed-size Arrays.asList view.
     */
    public void subscribeToPushChannels(List<String> channelNames) {
        if (!isInitialized) {
            PushLog.e(TAG, "Can not subscribe for channels=\"" + channelNames + "\". Library is not initialized");
            return;
        }

        if (channelNames != null && channelNames.size() > 0) {
            List<String> tempChannels = new ArrayList<>();
            // Empty entries become DEFAULT_CHANNEL and duplicates are kept. For example, [null,
            // "", "news"] becomes ["DEF", "DEF", "news"].
            for (String channelName : channelNames) {
                if (StringUtils.isEmpty(channelName)) {
                    channelName = BreakingPush.DEFAULT_CHANNEL;
                }
                tempChannels.add(channelName);
            }

            ConfigurationManager.getInstance().subscribeToPushChannels(tempChannels);
        }
    }

    /**
     * Works like subscribeToPushChannels(List) but forwards to unsubscribePushChannels, with the
     * same empty-name mapping and the same empty-list early exit.
     */
    public void unsubscribeToPushChannels(List<String> channelNames) {
        if (!isInitialized) {
            PushLog.e(TAG, "Can not unsubscribe channels=\"" + channelNames + "\". Library is not initialized");
            return;
        }

        if (channelNames != null && !channelNames.isEmpty()) {
            List<String> tempChannels = new ArrayList<>();
            for (String channelName : channelNames) {
                if (StringUtils.isEmpty(channelName)) {
                    channelName = BreakingPush.DEFAULT_CHANNEL;
                }
                tempChannels.add(channelName);
            }

            ConfigurationManager.getInstance().unsubscribePushChannels(tempChannels);
        }
    }
}
