package de.pelrivo.webapp.library.podcasts;

import android.content.Context;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.AppBaseConfig;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Default podcast update checker. The podcast interface of the base config
 * (extPodcastInterfaceUrl) answers GET <url><podcastId> with {"episodes": [{id, url, pTitle, nr,
 * title}, ...]}, the episodes the app should hold. New ones are downloaded, ones that left the list
 * are deleted, and the podcast's "autoDl" document keeps the download ids ("<id>-<podcastId>").
 */
public class GeneralPodcastUpdateChecker implements PodcastUpdateChecker {

    private static final OkHttpClient httpClient = new OkHttpClient();

    @Override
    public boolean isPodcastUpdateCheckerEnabled() {
        return loadBaseConfig(Application.getInstance()).hasPodcastEpisodesUrl();
    }

    /**
     * Checks the podcasts that already have an "autoDl" document.
     */
    @Override
    public void checkForPodcastUpdates(Context context) {
        List<String> podcastIds = new ArrayList<>();
        // A mutable map: Cloudant's query normalises the selector in place.
        Map<String, Object> selector = new HashMap<>();
        selector.put("typ", "autoDl");
        List<Map<String, Object>> autoDownloads = getLocalStore(context).queryDataAndReturnList(selector);
        if (autoDownloads != null) {
            for (Map<String, Object> autoDownload : autoDownloads) {
                podcastIds.add((String) autoDownload.get("id"));
            }
        }
        checkForPodcastUpdates(context, podcastIds);
    }

    @Override
    public void checkForPodcastUpdates(Context context, List<String> podcastIds) {
        AppBaseConfig baseConfig = loadBaseConfig(context);
        if (!baseConfig.hasPodcastEpisodesUrl()) {
            return;
        }

        LocalDocumentStore store = getLocalStore(context);
        PodcastsManager podcastsManager = PodcastsManager.getInstance();
        for (String podcastId : podcastIds) {
            List<Map<String, Object>> episodes = loadEpisodes(baseConfig.podcastEpisodesUrl + podcastId);

            List<String> known = new ArrayList<>();
            Map<String, Object> autoDownloadsInfo = store.getDoc(podcastId);
            if (autoDownloadsInfo != null && autoDownloadsInfo.get("autoDl") instanceof List) {
                known = (List<String>) autoDownloadsInfo.get("autoDl");
            }

            List<String> current = new ArrayList<>();
            for (Map<String, Object> episode : episodes) {
                episode.put("podcastId", podcastId);
                String downloadID = episode.get("id") + "-" + podcastId;
                current.add(downloadID);
                if (!known.contains(downloadID)) {
                    podcastsManager.downloadPodcastEpisode(context, episode, store);
                }
            }
            for (String downloadID : known) {
                if (!current.contains(downloadID)) {
                    podcastsManager.deletePodcastEpisode(context, downloadID, store);
                }
            }
            podcastsManager.saveNewAutoDownloadsInfo(context, podcastId, current, store);
        }
    }

    /**
     * The base config as last pulled into the file store.
     */
    private static AppBaseConfig loadBaseConfig(Context context) {
        return DocumentStoreManager.loadAppBaseConfig(
                new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, Utils.getCloudantStoreFile(context)));
    }

    /**
     * PodcastsManager writes through DocumentStoreManager's local store, so the background run
     * opens that one when the app has not.
     */
    private static LocalDocumentStore getLocalStore(Context context) {
        if (!DocumentStoreManager.isAvailable()) {
            DocumentStoreManager.initLocalDocumentStore(context);
        }
        return DocumentStoreManager.getLocalDataStore();
    }

    private static List<Map<String, Object>> loadEpisodes(String url) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            Object episodes = JSONUtils.JSONToMap(response.body().string()).get("episodes");
            return episodes instanceof List ? (List<Map<String, Object>>) episodes : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
