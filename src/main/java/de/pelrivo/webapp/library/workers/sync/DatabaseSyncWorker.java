package de.pelrivo.webapp.library.workers.sync;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.podcasts.PodcastsManager;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Syncs the data and image stores, then removes old databases and expired play states. After a
 * successful sync it checks podcast updates. It may run in the foreground with a sync
 * notification.
 */
public class DatabaseSyncWorker extends Worker {

    public static final String TAG = "DatabaseSyncWorker";

    public static final String PERIODIC_WORK_NAME = "db-periodic-sync-worker";
    public static final String EXPEDITED_WORK_NAME = "db-expedited-sync-worker";
    private volatile SyncDocumentStore dataStore = null;
    private volatile SyncDocumentStore imageStore = null;
    /**
     * Holds the podcast id from the work input. It is cleared on both outcomes of the update
     * check, so no ids carry over.
     */
    private final List pendingPodcastIds = new ArrayList<String>();
    private final NotificationCompat.Builder notificationBuilder;


    public DatabaseSyncWorker(@NonNull Context context,
                              @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Notifications from this builder go to channel "10002". On Android 8 and later that
        // channel has to exist for the notification to show.
        this.notificationBuilder = new NotificationCompat.Builder(context, Application.SYNC_NOTIF_CHANNEL_ID);
    }

    private void checkPodcastUpdates(List podcastIds, LocalDocumentStore localDB) {
        // Check for podcast updates if the checker is enabled.
        PodcastUpdateChecker updateChecker = Application.getResourceHelper().getAppPodcastUpdateChecker();
        if (!updateChecker.isPodcastUpdateCheckerEnabled()) {
            return;
        }

        // Update local db status of pending downloads.
        PodcastsManager.getInstance().updatePendingDownloadsStatusInLocalDB(getApplicationContext(), localDB);

        // Check only the given podcasts if any, otherwise check all podcasts.
        if (podcastIds != null && podcastIds.size() > 0) {
            updateChecker.checkForPodcastUpdates(getApplicationContext(), podcastIds);
        } else {
            updateChecker.checkForPodcastUpdates(getApplicationContext());
        }
    }

    /**
     * Builds the notification shown while syncing in the foreground.
     *
     * @return the sync notification
     */
    private android.app.Notification buildNotification() {

        notificationBuilder.setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle(getApplicationContext().getString(R.string.app_name))
                .setContentText(getApplicationContext().getString(R.string.sync_notification_title))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        return notificationBuilder.build();
    }

    @NonNull
    @Override
    public Result doWork() {
        final Data inputData = getInputData();

        // Remember the podcast id passed with the work request, if any.
        if (inputData.hasKeyWithValueOfType("podcast-id", String.class)) {
            String id = inputData.getString("podcast-id");
            if (StringUtils.isNotEmpty(id)) {
                pendingPodcastIds.add(id);
            }
        }

        // Skip syncing if the main activity is already started and no podcast id was given.
        if (Application.getInstance().isMainActivityStarted()
                && pendingPodcastIds.isEmpty()) {
            return Result.success();
        }

        File localStoreDirectory = Utils.getCloudantStoreFile(getApplicationContext());

        String dataSyncURL = Application.getResourceHelper().getDataSyncURL();
        String imageSyncURL = Application.getResourceHelper().getImageSyncURL();

        // One count per database.
        CountDownLatch doneSignal = new CountDownLatch(2);
        // Both stores share one latch, so the wait below ends when each has counted down once.
        dataStore = new SyncDocumentStore(dataSyncURL, Constants.DATA_FILES_STORE_NAME,
                localStoreDirectory, doneSignal);
        imageStore = new SyncDocumentStore(imageSyncURL, Constants.IMAGES_STORE_NAME,
                localStoreDirectory, doneSignal);

        // Stopping may have happened before the stores were visible to onStopped.
        if (isStopped()) {
            return Result.failure();
        }
        // Launch synchronization of both databases.
        dataStore.synchronizeData();
        imageStore.synchronizeData();
        boolean timeout = false;
        // Let's wait max 2 minutes for both databases to be synced
        try {
            // await returns false if the two minutes pass before the count reaches zero. An
            // interrupt leaves timeout false.
            timeout = !doneSignal.await(2, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // not treated as timeout
            e.printStackTrace();
        }

        // Only the data store decides the result. A failed or unfinished image sync alone does not
        // fail the work.
        boolean result = dataStore.isSyncCompleted(); //just check on one of them
        if (timeout) {
            // Both stores are cancelled after a timeout so neither keeps syncing once the worker
            // returns.
            dataStore.cancelSynchronize();
            imageStore.cancelSynchronize();
        }

        //remove old database versions if exist
        Application.getInstance().getDatabaseConfig().deleteOldDatabases(getApplicationContext());

        // This cleanup runs whatever the sync outcome, including a timeout.
        LocalDocumentStore localDB = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME,localStoreDirectory);
        //remove expired play info states
        PlayerSaveStateHelper.deleteExpiredPlayInfoStates(getApplicationContext(), localDB);

        // The update check is skipped when the worker has been stopped, even if the sync itself
        // completed.
        if (result && !isStopped()) {
            // Check for podcast updates.
            try {
                // Create a copy of list as original list will be cleared after task completion.
                List idsList = new ArrayList<String>(pendingPodcastIds);
                checkPodcastUpdates(idsList, localDB);
            } catch (Exception ex) {
                ex.printStackTrace();
                // The ids are cleared on failure as well, so the next run starts with an empty
                // list.
                pendingPodcastIds.clear();
                // Treat it as a failure.
                return Result.failure();
            }
            // Clear the podcast Ids.
            pendingPodcastIds.clear();
            return Result.success();
        } else {
            return Result.failure();
        }
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // From Android 12 the default implementation is used. Older versions get the sync
        // notification with id Integer.MAX_VALUE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return super.getForegroundInfoAsync();
        }

        // Provide foreground info with the sync notification on older versions.
        return Futures.immediateFuture(
                new ForegroundInfo(Integer.MAX_VALUE, buildNotification()));
    }

    @Override
    public void onStopped() {
        super.onStopped();

        // The stores are null when stopping happens before doWork created them, for example after
        // an early return.
        if (dataStore != null) {
            dataStore.cancelSynchronize();
            // Counting each store down lets the latch reach zero, so doWork need not wait the full
            // two minutes.
            dataStore.countDown();
        }
        if (imageStore != null) {
            imageStore.cancelSynchronize();
            imageStore.countDown();
        }
    }
}
