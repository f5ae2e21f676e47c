/*
 * Holds one process-wide flag that decides whether the background database sync worker may be
 * scheduled. The flag is read once from the app manifest's meta-data at init, and scheduling and
 * cancelling both go through KonsoleWorkManager. init must run before getInstance, which otherwise
 * throws.
 */
package de.pelrivo.webapp.library.sync;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import de.pelrivo.webapp.library.workers.KonsoleWorkManager;

public class SyncManager {

    private static SyncManager instance;

    private boolean bgSyncEnabled = false;

    public static SyncManager getInstance() {
        if (isInitialized()) {
            return instance;
        }

        throw new UnsupportedOperationException("SyncManager is not initialized");
    }

    /**
     * Calling init again replaces the instance and reads the flag afresh.
     */
    public static void init(@NonNull Context context) {
        instance = new SyncManager();

        instance.bgSyncEnabled = SyncManager.readBgSyncEnabled(context);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Yields false when the package has no meta-data bundle, when the key is absent, or when the
     * package lookup fails.
     */
    private static boolean readBgSyncEnabled(@NonNull Context context) {
        boolean bgSyncEnabled = false;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                bgSyncEnabled = applicationInfo.metaData.getBoolean("com.pelrivo.library.BACKGROUND_SYNC_ENABLED", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return bgSyncEnabled;
        }

        return bgSyncEnabled;
    }

    /**
     * Cancels regardless of the flag, so a worker scheduled earlier can still be stopped.
     */
    public void cancelBgSyncWorker(@NonNull final Context context) {
        KonsoleWorkManager.getInstance().cancelBackgroundDbSyncWorker(context);
    }

    public boolean isBgSyncEnabled() {
        return bgSyncEnabled;
    }

    public void scheduleBgSyncWorker(@NonNull final Context context) {
        if (!this.bgSyncEnabled) {
            return;
        }
        KonsoleWorkManager.getInstance().startBackgroundDbSyncWorker(context);
    }
}
