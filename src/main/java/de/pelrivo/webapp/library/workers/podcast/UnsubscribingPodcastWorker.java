/*
 * Sends a podcast unsubscription request to the webservice as a background WorkManager job, using
 * the same client interface and response type as subscribing. doWork builds a parameter map from
 * the string entries named in "request_keys" and adds the push key and app secret when available.
 * It executes the unsubscribe call synchronously and succeeds when the response body reports an
 * error code of zero or more. Otherwise it asks WorkManager to retry while the attempt count is at
 * most ten, and fails after that.
 */
package de.pelrivo.webapp.library.workers.podcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.web.retrofit.podcast.PodcastInterfaceBuilder;
import de.pelrivo.webapp.library.web.retrofit.podcast.SubscribingPodcastInterface;
import de.pelrivo.webapp.library.web.retrofit.podcast.SubscribingPodcastResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Handles requests to unsubscribe a podcast via the webservice and retries
 * failed requests a limited number of times.
 */
public class UnsubscribingPodcastWorker extends Worker {
    public static final String TAG = "UnsubscribingPodcastWorker";


    public UnsubscribingPodcastWorker(@NonNull Context context,
                                      @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Data inputData = getInputData();
        Map<String, String> params = new HashMap<>();
        // This starts at zero for the first run, so up to eleven runs can return retry before the
        // run with count 11 returns failure.
        int runCount = getRunAttemptCount();

        // Keys with empty or missing values are dropped. For example, keys ["id","lang"] with only
        // id set produce {id=<value>}.
        String[] keys = inputData.getStringArray("request_keys");
        if (keys != null && keys.length > 0) {
            for(String k: keys) {
                String value = inputData.getString(k);
                if (!StringUtils.isEmpty(value)) {
                    params.put(k, value);
                }
            }
            // These are added only when at least one key was passed and the push instance holds a
            // non-empty push key. A missing instance leaves the map with the input values only.
            if ((BreakingPush.getInstance() != null
                    && StringUtils.isNotEmpty(BreakingPush.getInstance().getConfiguration("pk")))) {
                // Add push key and app secret.
                params.put("pk", BreakingPush.getInstance().getConfiguration("pk"));
                params.put("as", ConfigurationManager.getInstance().getAppSecret());
            }
        }

        // Validate the request parameters.
        if (params.size() <= 0) {
            // Treat invalid data as failure
            return Result.failure();
        }

        // We got all the required parameters, call webservice.
        Call<SubscribingPodcastResponse> serviceCall;
        Context context = getApplicationContext();
        SubscribingPodcastInterface client = PodcastInterfaceBuilder.buildSubscribingPodcastInterface(context, context.getString(R.string.breaking_push_app_id));
        try {
            serviceCall = client.unsubscribePodcast(params);
            Response<SubscribingPodcastResponse> response = serviceCall.execute();
            // A null body, a negative error code or a caught exception all lead to the
            // retry-or-fail decision below rather than an immediate failure.
            if (response.body() != null && response.body().error >= 0) {
                return Result.success();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (runCount <= 10) {
            // Found Error, retry.
            return Result.retry();
        }

        return Result.failure();
    }
}
