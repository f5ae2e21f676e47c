/*
 * Schedules background jobs with WorkManager: one-time podcast subscribe and unsubscribe jobs, a
 * periodic database sync, an expedited one-off sync for a single podcast, and cancellation of the
 * periodic sync. Each method requires a network connection, packs its inputs into Data and
 * enqueues through WorkManager.getInstance(context). Subscribe and unsubscribe share one
 * unique-work name per podcast. The periodic sync uses a fixed unique name and a tag, and
 * cancellation relies on both.
 */
package de.pelrivo.webapp.library.workers;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.workers.podcast.SubscribingPodcastWorker;
import de.pelrivo.webapp.library.workers.podcast.UnsubscribingPodcastWorker;
import de.pelrivo.webapp.library.workers.sync.DatabaseSyncWorker;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class KonsoleWorkManager {

    private static KonsoleWorkManager _instance;
    /**
     * Keys for the caller's parameter map; of these, only SUBSCRIBE_KEY_PODCAST_ID is read in this
     * class, to build the unique work name.
     */
    public static final String CONFIGURATION_KEY_APP_SECRET = "as";
    public static final String SUBSCRIBE_KEY_DEVICE_KEY = "dk";
    public static final String SUBSCRIBE_KEY_PODCAST_ID = "podcastId";
    public static final String SUBSCRIBE_KEY_PUSH_KEY = "pk";
    public static final String SUBSCRIPTION_CONSTANT = "SUBSCRIPTION_";

    public static KonsoleWorkManager getInstance() {
        if (_instance == null) {
            _instance = new KonsoleWorkManager();
        }

        return _instance;
    }

    public void init() {
    }

    /**
     * Every map entry becomes a string in the worker's input Data, and the key set is also stored
     * as the "request_keys" string array, recording which entries were copied.
     */
    public void addSubscribePodcastWorker(Context context, Map<String, String> parameter) {
        Set<String> key = parameter.keySet();
        final Data.Builder dataBuilder = new Data.Builder();
        for (String s : key) {
            dataBuilder.putString(s, parameter.get(s));
        }
        dataBuilder.putStringArray("request_keys", key.toArray(new String[0]));

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .build();

        // A failed attempt is retried with linear backoff from 300 seconds (5 * 60), giving 300,
        // 600, 900 seconds and so on. The network constraint holds the job until a connection
        // exists.
        OneTimeWorkRequest subscribePodcastDataWorkRequest =
                new OneTimeWorkRequest.Builder(SubscribingPodcastWorker.class)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 5 * 60, TimeUnit.SECONDS)
                        .addTag(SubscribingPodcastWorker.TAG)
                        .setInputData(dataBuilder.build())
                        .setConstraints(constraints)
                        .build();
        // addUnsubscribePodcastWorker uses the same name, and REPLACE cancels any unfinished job
        // under it. For podcast 42, a later unsubscribe therefore replaces a pending subscribe
        // named SUBSCRIPTION_42. Without a podcast id entry, the name becomes SUBSCRIPTION_null.
        final String uniquePeriodicWorkName = SUBSCRIPTION_CONSTANT + parameter.get(SUBSCRIBE_KEY_PODCAST_ID);
        WorkManager.getInstance(context).enqueueUniqueWork(
                uniquePeriodicWorkName, ExistingWorkPolicy.REPLACE, subscribePodcastDataWorkRequest);
    }

    /**
     * Same input layout, backoff, constraints and unique name as addSubscribePodcastWorker, but
     * runs UnsubscribingPodcastWorker.
     */
    public void addUnsubscribePodcastWorker(Context context, Map<String, String> parameter) {
        Set<String> key = parameter.keySet();
        final Data.Builder dataBuilder = new Data.Builder();
        for (String s : key) {
            dataBuilder.putString(s, parameter.get(s));
        }
        dataBuilder.putStringArray("request_keys", key.toArray(new String[0]));

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .build();

        OneTimeWorkRequest unregisterPodcastDataWorkRequest =
                new OneTimeWorkRequest.Builder(UnsubscribingPodcastWorker.class)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 5 * 60, TimeUnit.SECONDS)
                        .addTag(UnsubscribingPodcastWorker.TAG)
                        .setInputData(dataBuilder.build())
                        .setConstraints(constraints)
                        .build();
        final String uniquePeriodicWorkName = SUBSCRIPTION_CONSTANT + parameter.get(SUBSCRIBE_KEY_PODCAST_ID);
        WorkManager.getInstance(context).enqueueUniqueWork(
                uniquePeriodicWorkName, ExistingWorkPolicy.REPLACE, unregisterPodcastDataWorkRequest);
    }

    public void startBackgroundDbSyncWorker(Context context){
        // Clears jobs tagged by earlier calls before the new request is enqueued.
        WorkManager.getInstance(context).cancelAllWorkByTag("DatabaseSyncWorker");
        // The interval is in milliseconds. Any value up to 15 minutes (900,000) is replaced by 3
        // hours (10,800,000), so 600,000 becomes 10,800,000 while 900,001 is kept.
        long syncIntervalBase = Application.getResourceHelper().getBGSyncInterval();
        if(syncIntervalBase <= 60_000*15)
            syncIntervalBase = 60_000*180;

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Runs within the last 15 minutes of each interval (the flex period) and first becomes
        // eligible one hour after enqueueing.
        PeriodicWorkRequest synchronizationWorkRequest =
                new PeriodicWorkRequest.Builder(
                        DatabaseSyncWorker.class, syncIntervalBase, TimeUnit.MILLISECONDS,
                        (long) (60_000 * (15)), TimeUnit.MILLISECONDS)
                        .setInitialDelay(60_000 * (60), TimeUnit.MILLISECONDS)
                        .setConstraints(constraints)
                        .addTag("DatabaseSyncWorker")
                        .build();

        // REPLACE under this fixed name keeps one periodic sync scheduled;
        // cancelBackgroundDbSyncWorker uses the same name and tag.
        final String uniquePeriodicWorkName = "db-periodic-sync-worker";
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                uniquePeriodicWorkName, ExistingPeriodicWorkPolicy.REPLACE, synchronizationWorkRequest);
    }

    public void startExpeditedDbSync(Context context, String lastUpdatedPodcastId){
        // A null or empty id returns without scheduling anything.
        if(StringUtils.isEmpty(lastUpdatedPodcastId))
            return;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data.Builder parameter = new Data.Builder();
        parameter.putString("podcast-id", lastUpdatedPodcastId);
        // Each call adds another job because no unique name is used. When the expedited quota is
        // used up, the job runs as ordinary work. The id travels under the "podcast-id" key.
        OneTimeWorkRequest synchronizationWorkRequest =
                new OneTimeWorkRequest.Builder(DatabaseSyncWorker.class)
                        .setConstraints(constraints)
                        .addTag("db-expedited-sync-worker")
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .setInputData(parameter.build())
                        .build();

        WorkManager.getInstance(context).enqueue(synchronizationWorkRequest);
    }

    /**
     * The expedited one-off sync carries a different tag and no unique name, so it is not
     * cancelled here.
     */
    public void cancelBackgroundDbSyncWorker(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("db-periodic-sync-worker");
        WorkManager.getInstance(context).cancelAllWorkByTag("DatabaseSyncWorker");
    }

    /**
     * Enqueues one sync run with no input data under the unique name "TestWork", replacing any
     * pending run of that name.
     */
    @Deprecated
    public void startTestDbSyncWorker(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest oneTimeDatabaseSyncWorker =
                new OneTimeWorkRequest.Builder(DatabaseSyncWorker.class)
                        .setConstraints(constraints)
                        .addTag("Test")
                        .build();

        final String uniquePeriodicWorkName = "TestWork";
        WorkManager.getInstance(context).enqueueUniqueWork(
                uniquePeriodicWorkName, ExistingWorkPolicy.REPLACE, oneTimeDatabaseSyncWorker);
    }
}
