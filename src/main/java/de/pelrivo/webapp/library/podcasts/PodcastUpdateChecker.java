package de.pelrivo.webapp.library.podcasts;

import android.content.Context;

import java.util.List;

/**
 * Looks for new podcast episodes after a background sync (DatabaseSyncWorker). An app may supply
 * its own through ResourceHelper.getAppPodcastUpdateChecker().
 */
public interface PodcastUpdateChecker {

    boolean isPodcastUpdateCheckerEnabled();

    /**
     * Checks every podcast known to the checker.
     */
    void checkForPodcastUpdates(Context context);

    /**
     * Checks only the given podcast ids.
     */
    void checkForPodcastUpdates(Context context, List<String> podcastIds);
}
