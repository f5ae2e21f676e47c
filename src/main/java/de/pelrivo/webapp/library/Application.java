/*
 * Base application class that sets up shared services when the process starts and passes consent
 * decisions on to the tracking and advertising modules. onCreate first publishes the instance. It
 * then creates the config, sync and timer managers, helpers, notification channels, device key,
 * push, the optional consent module and the upload service. It calls the subclass first-start hook
 * last. Subclasses supply ids, versions, helpers and hooks through the abstract methods. Each
 * ConsentCallback method forwards one flag to its module, and the foreground checks read the flag
 * that onMainActivityStarted and onMainActivityStopped set.
 */
package de.pelrivo.webapp.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.InitializationException;
import com.pelrivo.breakingpush.utils.PreferencesHelper;

import de.pelrivo.webapp.library.config.AppConfig;
import de.pelrivo.webapp.library.datasources.DatabaseConfig;
import de.pelrivo.webapp.library.datasources.KonsoleDatabaseConfig;
import de.pelrivo.webapp.library.interfaces.advertising.AdMobBanner;
import de.pelrivo.webapp.library.interfaces.advertising.AdMobBannerImpl;
import de.pelrivo.webapp.library.interfaces.advertising.Adswizz;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzEmptyImpl;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzImpl;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzInterface;
import de.pelrivo.webapp.library.interfaces.billing.BillingInterface;
import de.pelrivo.webapp.library.interfaces.billing.BillingInterfaceImpl;
import de.pelrivo.webapp.library.interfaces.cmp.ConsentCallback;
import de.pelrivo.webapp.library.interfaces.cmp.Usercentrics;
import de.pelrivo.webapp.library.interfaces.cmp.UsercentricsEmptyImpl;
import de.pelrivo.webapp.library.interfaces.location.GeoLocationEmptyImpl;
import de.pelrivo.webapp.library.interfaces.location.GeoLocationInterface;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuth;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuthEmptyImpl;
import de.pelrivo.webapp.library.interfaces.tracking.AdexInterface;
import de.pelrivo.webapp.library.interfaces.tracking.AdexInterfaceImpl;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsImpl;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.MatomoTracker;
import de.pelrivo.webapp.library.interfaces.tracking.MatomoTrackerImpl;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTrackingImpl;
import de.pelrivo.webapp.library.sync.SyncManager;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.UIHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public abstract class Application extends android.app.Application implements ConsentCallback {

    protected static final String PREF_KEY_FIRST_START = "pref_key_first_start";

    /**
     * Channel ids registered in createNotificationChannels. A notification must use the same
     * string to be posted to that channel.
     */
    public static final String PUSH_STREAM_CHANNEL_ID = "10001";
    public static final String SYNC_NOTIF_CHANNEL_ID = "10002";
    public static final String UPLOAD_NOTIF_CHANNEL_ID = "10003";

    /**
     * Static, so code can reach these without an application reference. They stay null until
     * onCreate assigns them.
     */
    private static IntentFilter connectionIntentFilter;
    private static NetworkConnectionHelper connectionHelper;
    private static ResourceHelper resourceHelper;
    private static UIHelper uiHelper;

    /**
     * Set in onCreate and cleared in onTerminate, so getInstance returns null outside that window.
     */
    private static Application instance;

    /**
     * True between onMainActivityStarted and onMainActivityStopped. Both isAppInForeground and
     * isMainActivityStarted return it.
     */
    private boolean mainActivityStarted = false;

    /**
     * Default module implementations, created along with the object. They are protected so a
     * subclass can replace any of them.
     */
    protected DatabaseConfig mDatabaseConfig = new KonsoleDatabaseConfig();
    protected QuantyooTracking mQuantyooTracker = new QuantyooTrackingImpl();
    protected SteadyAuth mSteadyAuth = new SteadyAuthEmptyImpl();
    protected AdexInterface mAdexInterface = new AdexInterfaceImpl();
    protected FirebaseAnalyticsModuleInterface mFirebaseAnalytics = new FirebaseAnalyticsImpl();
    protected MatomoTracker mMatomoTracker = new MatomoTrackerImpl();
    protected BillingInterface mBillingInterface = new BillingInterfaceImpl();
    protected AdswizzInterface mAdswizz = new AdswizzEmptyImpl();
    protected Adswizz mAdswizzSDK = new AdswizzImpl();
    protected AdMobBanner adMobBanner = new AdMobBannerImpl();
    /**
     * Left null here. onCreate creates it, and getAppConfig creates it on first use if it is still
     * null.
     */
    protected AppConfig mAppConfig = null;
    protected GeoLocationInterface geoLocation = new GeoLocationEmptyImpl();
    /**
     * Starts as the fallback implementation. loadUsercentricsImpl replaces it when the consent
     * module is enabled and on the classpath.
     */
    protected Usercentrics usercentrics = new UsercentricsEmptyImpl();

    private void createNotificationChannels(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getSystemService may return null, so each createNotificationChannel call below is
            // guarded.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            NotificationChannel notificationChannel = null;
            // Low importance keeps the stream notification silent. The name and description come
            // from resources, so they follow the app's language.
            notificationChannel = new NotificationChannel(PUSH_STREAM_CHANNEL_ID, context.getString(R.string.stream_channel_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription(context.getString(R.string.stream_channel_description));

            // Creating a channel whose id already exists does not override the user's settings, so
            // this can run on every start.
            if (notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);

            // The sync and upload channels use fixed English names but take their descriptions
            // from resources.
            notificationChannel = new NotificationChannel(SYNC_NOTIF_CHANNEL_ID, "Sync Service", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription(context.getString(R.string.sync_channel_description));
            if (notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel(UPLOAD_NOTIF_CHANNEL_ID, "Media Upload", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription(context.getString(R.string.upload_channel_description));
            if (notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);

        }
    }

    /**
     * Loads the consent module by reflection, so the library works without it. The loaded object
     * is used only if it implements Usercentrics.
     */
    private void loadUsercentricsImpl() {
        try {
            final Class<?> clazz = Class.forName("de.pelrivo.usercentrics.UsercentricsAppImpl");
            // newInstance needs an accessible no-argument constructor. If it fails with the caught
            // exceptions, the current implementation stays.
            final Object instance = clazz.newInstance();
            if (instance instanceof Usercentrics) {
                this.usercentrics = (Usercentrics) instance;
            }
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // Usercentrics module not available, keep the current implementation
        }

        // Puts the fallback back if the field is null at this point, so getUsercentrics keeps its
        // @NonNull contract after this runs.
        if (usercentrics == null) {
            usercentrics = new UsercentricsEmptyImpl();
        }
    }

    public static NetworkConnectionHelper getConnectionHelper() {
        return connectionHelper;
    }

    public static IntentFilter getConnectionIntentFilter() {
        return connectionIntentFilter;
    }

    public static Application getInstance() {
        return instance;
    }

    public static ResourceHelper getResourceHelper() {
        return resourceHelper;
    }

    public static UIHelper getUiHelper() {
        return uiHelper;
    }

    public AdMobBanner getAdMob() {
        return adMobBanner;
    }

    /**
     * Get access to the Adex Implementation
     */
    public AdexInterface getAdexInterface() {
        return mAdexInterface;
    }

    /**
     * Get access to the Adswizz Implementation
     */
    public AdswizzInterface getAdswizz() {
        return mAdswizz;
    }

    /**
     * Get access to the Adswizz SDK Implementation
     */
    public Adswizz getAdswizzSDK() {
        return mAdswizzSDK;
    }

    /**
     * Get the AppConfig Instance of the current App
     **/
    public AppConfig getAppConfig() {
        if (mAppConfig == null) mAppConfig = new AppConfig(getApplicationContext());
        return mAppConfig;
    }

    public BillingInterface getBillingInterface() {
        if (mBillingInterface == null) mBillingInterface = new BillingInterfaceImpl();
        return mBillingInterface;
    }

    /**
     * Get access to the DataBase configuration
     */
    public DatabaseConfig getDatabaseConfig() {
        return mDatabaseConfig;
    }

    /**
     * The General Device Key to identify an anonymous User
     */
    public String getDeviceKey() {
        // Reads the key stored under "dk". If it is missing or empty, a random UUID is generated
        // and saved, so every later call returns that same string.
        String id = PreferencesHelper.with(getApplicationContext()).getString("dk");
        if (StringUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            PreferencesHelper.with(getApplicationContext()).putString("dk", id);
        }
        return id;
    }

    public abstract String getApplicationID();

    public FirebaseAnalyticsModuleInterface getFirebaseTracker() {
        return mFirebaseAnalytics;
    }

    public GeoLocationInterface getGeoLocation() {
        return geoLocation;
    }

    public MatomoTracker getMatomoTracker() {
        return mMatomoTracker;
    }

    public QuantyooTracking getQuantyooTracker() {
        return mQuantyooTracker;
    }

    /**
     * Get the SteadyAuth instance
     */
    public SteadyAuth getSteadyAuth() {
        return mSteadyAuth;
    }

    /**
     * Get the Usercentrics Interface {@link Usercentrics} initialized within the {@link Application#onCreate()}
     */
    @NonNull
    public Usercentrics getUsercentrics() {
        return usercentrics;
    }

    public abstract int getVersionCode();

    public abstract String getVersionName();

    /**
     * Checks if the current Application is in foreground or in background
     *
     * @return TRUE if in foreground, FALSE if in background
     */
    public boolean isAppInForeground() {
        // Foreground here means the main activity has started and not yet stopped. Other
        // activities do not affect it.
        return mainActivityStarted;
    }

    public boolean isMainActivityStarted() {
        return mainActivityStarted;
    }

    @Override
    public void onAdexConsent(boolean status) {
        // Most consent callbacks pass the flag unchanged to one module, with this application as
        // the context.
        mAdexInterface.setUserConsent(this, status);
    }

    @Override
    public void onAdswizzzConsent(boolean status) {
        // Adswizz consent goes to both the interface wrapper and the SDK wrapper, so the two hold
        // the same value.
        mAdswizz.setUserConsent(this, status);
        mAdswizzSDK.setUserConsent(this, status);
    }

    @Override
    public void onConsentsCallback(String consentValue, String settingsId) {
        JavaScriptDispatcher jsDispatcher = JavaScriptDispatcher.getInstance();
        // With no dispatcher instance, the consent result is dropped instead of being queued.
        if (jsDispatcher != null) {
            jsDispatcher.dispatchUsercentricsConsentsCallback(consentValue, settingsId);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so the init steps below can already call getInstance.
        instance = this;

        // Basic dependencies setup
        mAppConfig = new AppConfig(getApplicationContext());

        SyncManager.init(getApplicationContext());
        TimerManager.init(getApplicationContext());

        // The subclass factories run here, so getResourceHelper and getUiHelper return null until
        // onCreate reaches this point.
        resourceHelper = getResourceHelperInternal();
        uiHelper = getUiHelperInternal();

        createNotificationChannels(getApplicationContext());

        // Called for its side effect: the key is generated and saved now if it is absent.
        getDeviceKey(); // load the device key once

        try {
            // A failed push initialisation is only printed, and startup continues.
            BreakingPush.getInstance().onApplicationCreate(getApplicationContext());
        } catch (InitializationException e) {
            e.printStackTrace();
        }

        // The consent module is loaded and its init called only when the resource flag is on.
        // Otherwise the fallback stays and init is not called.
        if (getResources().getBoolean(R.bool.usercentrics_enabled)) {
            loadUsercentricsImpl();
            usercentrics.init(this);
        }

        initUploadService();

        // INTERNET AVAILABILITY TEST
        connectionIntentFilter = new IntentFilter();
        // The filter and helper are only created here, not registered. Other code gets them
        // through the static getters.
        connectionIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectionHelper = new NetworkConnectionHelper();

        // Runs last, so the subclass hook sees every service above already set up.
        firstAppStartSettings();
    }

    /**
     * Subclass hook, called at the end of onCreate.
     */
    protected abstract void firstAppStartSettings();

    protected abstract ResourceHelper getResourceHelperInternal();

    protected abstract UIHelper getUiHelperInternal();

    /**
     * Called during onCreate, after consent setup and before the connectivity filter and helper
     * exist.
     */
    protected abstract void initUploadService();

    @Override
    public void onFirebaseConsent(boolean status) {
        // The flag is inverted because the Firebase call takes a do-not-track value: consent true
        // gives doNotTrack false.
        mFirebaseAnalytics.setFirebaseDoNotTrack(this, !status);
    }

    public void onMainActivityStarted() {
        mainActivityStarted = true;
    }

    public void onMainActivityStopped() {
        mainActivityStarted = false;
    }

    @Override
    public void onMatomoConsent(boolean status) {
        mMatomoTracker.onTrackStatus(getApplicationContext(), status);
    }

    @Override
    public void onQuantyooConsent(boolean status) {
        mQuantyooTracker.setUserConsent(this, status);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated process environments, so this cleanup does
        // not run on real devices.
        usercentrics.clean();
        instance = null;
    }

}
