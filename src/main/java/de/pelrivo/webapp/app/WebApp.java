package de.pelrivo.webapp.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import net.gotev.uploadservice.UploadServiceConfig;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.UIHelper;
import de.pelrivo.webapp.library.utils.Utils;

/**
 * The app: the library's Application with this app's resources. WorkManager starts on demand
 * with the default configuration. Casting is on where the device has Google Play services (the cast
 * framework runs in them).
 */
public class WebApp extends Application implements Configuration.Provider {

    public WebApp() {
        // the store's billing, the ad network and the fused location cannot run here: their stand-ins (stubs/)
        mBillingInterface = new UnpaidBilling();
        adMobBanner = new PlaceholderAdMobBanner();
        geoLocation = new LastKnownLocation();
    }

    @Override
    public void onCreate() {
        KonsoleCast.enableCastFeature(Utils.isPlayServicesAvailable(this));
        super.onCreate();
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    public String getApplicationID() {
        return getPackageName();
    }

    @Override
    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    @Override
    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : null;
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void firstAppStartSettings() {
        if (!SettingsHelper.contains(this, PREF_KEY_FIRST_START)) {
            SettingsHelper.set(this, PREF_KEY_FIRST_START, System.currentTimeMillis());
        }
    }

    @Override
    protected ResourceHelper getResourceHelperInternal() {
        return new WebAppResourceHelper(this);
    }

    @Override
    protected UIHelper getUiHelperInternal() {
        return new UIHelper() {
        };
    }

    @Override
    protected void initUploadService() {
        UploadServiceConfig.initialize(this, UPLOAD_NOTIF_CHANNEL_ID, false);
    }
}
