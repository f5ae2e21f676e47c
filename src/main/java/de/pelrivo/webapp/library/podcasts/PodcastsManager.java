/*
 * Manages downloads of podcast episodes through Android's DownloadManager and keeps a matching
 * "local_downloads" document in the local document store. downloadPodcastEpisode queues a request
 * and records its download-manager id, target file path and pending status.
 * updatePendingDownloadsStatusInLocalDB later queries the system download manager for every
 * unfinished record and writes the changed statuses back. deletePodcastEpisode finds a record by
 * key, deletes its file and download entry, and then removes the document.
 * saveNewAutoDownloadsInfo stores a separate "autoDl" document for each podcast.
 */
package de.pelrivo.webapp.library.podcasts;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.commands.DownloadCommands;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PodcastsManager {

    private static PodcastsManager instance = null;

    public PodcastsManager() {
    }

    /**
     * Creates the shared instance lazily, on the first call.
     */
    public static PodcastsManager getInstance() {
        if (instance == null) {
            instance = new PodcastsManager();
        }
        return instance;
    }

    /**
     * The passed store is checked only for null. The lookup and the delete both go through
     * DocumentStoreManager's local store.
     */
    public void deletePodcastEpisode(Context context, String id, LocalDocumentStore store) {
        if (store == null) {
            return;
        }

        Map<String, Object> queryObject = new HashMap<String, Object>();
        // Matches on the "k" key that downloadPodcastEpisode wrote, which is "<episode
        // id>-<podcast id>".
        queryObject.put("k", id);
        queryObject.put("typ", "local_downloads");

        Map<String, Object> result = DocumentStoreManager.getLocalDataStore().queryData(queryObject);

        if (result != null && result.containsKey("data") && result.get("data") instanceof List) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");

            if (data != null && data.size() > 0) {
                // Only the first matching document is acted on.
                Map<String, Object> docBody = data.get(0);


                // The cast requires the stored id to be a Double. Any other type throws here.
                long downloadManagerId = (long) (double) docBody.get("downloadManagerId");
                String filePath = (String) docBody.get("filePath");

                if (StringUtils.isNotEmpty(filePath)) {
                    File f = new File(filePath);

                    if (f.exists() && !f.isDirectory()) {
                        f.delete();
                    }
                }


                // remove download
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                if (downloadManager != null) {
                    // DownloadManager.remove cancels the download if it is still running and
                    // removes it from the system list.
                    downloadManager.remove(downloadManagerId);
                }

                // The document is deleted by its "id" field, not by its "k" key.
                DocumentStoreManager.getLocalDataStore().deleteData((String) docBody.get("id"));
            }
        }


    }

    public void downloadPodcastEpisode(Context context, Map<String, Object> episode, LocalDocumentStore store) {

        if (store == null) {
            return;
        }

        String downloadID = (String) episode.get("id") + "-" + (String) episode.get("podcastId");
        String url = (String) episode.get("url");

        if (StringUtils.isEmpty(downloadID) || StringUtils.isEmpty(url)) {
            return;
        }


        // check for wlan only
        int networkType = DownloadManager.Request.NETWORK_WIFI;
        // If the config entry is absent, downloads are restricted to Wi-Fi.
        List<Map<String, Object>> cfgDownloadWlanOnly = store.getConfig("cfgDownloadWlanOnly");
        if (cfgDownloadWlanOnly != null && cfgDownloadWlanOnly.size() > 0) {
            // A value below 1 allows mobile data. For example, v=0 gives MOBILE|WIFI, while v=1
            // keeps Wi-Fi only.
            boolean allowMobile = (double) cfgDownloadWlanOnly.get(0).get("v") < 1;
            if (allowMobile)
                networkType = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setAllowedNetworkTypes(networkType);

        String fileName = Utils.generateFileNameFromUrl(url).toLowerCase();
        String folderName = Utils.getFolderNameForFile(fileName);

        // This builds the same path that setDestinationInExternalFilesDir targets below. The
        // absolute path is stored so that deletePodcastEpisode can delete the file later.
        File targetDirectory = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "/" + folderName + "/" + fileName);

        request.setDestinationInExternalFilesDir(context.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, folderName + "/" + fileName);


        String filePath = targetDirectory.getAbsolutePath();

        String title = (String) episode.get("pTitle");
        // The episode number arrives as a Double. For example, pTitle "Show" with nr 12.0 gives
        // the title "Show - 12", while a missing or zero nr leaves the title unchanged.
        int number = episode.containsKey("nr") ? (int) (double) episode.get("nr") : 0;
        if (number > 0) {
            title = title + " - " + number;
        }

        request.setTitle(title);

        if (episode.containsKey("title")) {
            request.setDescription((String) episode.get("title"));
        }

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);


        // The id stays 0 when no DownloadManager service is available, and the record is still
        // written with that id.
        long downloadManagerId = 0;
        if (downloadManager != null) {
            downloadManagerId = downloadManager.enqueue(request);
        }

        Map<String, Object> docBody = new HashMap<String, Object>();
        docBody.put("downloadID", downloadID);
        docBody.put("url", url);
        docBody.put("title", title);
        docBody.put("typ", "local_downloads");
        docBody.put("mode", "auto");
        docBody.put("k", downloadID);
        docBody.put("filePath", filePath);
        docBody.put("downloadManagerId", downloadManagerId);
        docBody.put("downloadStatus", DownloadManager.STATUS_PENDING);
        docBody.put("status", DownloadCommands.DOWNLOAD_STATUS_PENDING);

        // Without a custom id, the record is stored through the passed store, keyed on "k". With a
        // custom id, it goes to the shared local store under that id.
        String customDownloadID = Application.getResourceHelper().getCustomDownloadID(downloadID);
        if (StringUtils.isEmpty(customDownloadID)) {
            store.checkAndInsertData(JSONUtils.docBodyMapToJSON(docBody), "k", downloadID);
        } else {
            DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.docBodyMapToJSON(docBody), customDownloadID);
        }

    }


    /**
     * Writes one "autoDl" document for the podcast, keyed by podcastId, that holds the item list
     * and the current Unix timestamp.
     */
    public void saveNewAutoDownloadsInfo(Context context, String podcastId, List<String> items, LocalDocumentStore store) {

        if (store == null) {
            return;
        }

        Map<String, Object> autoDownloadsInfoMap = new HashMap<>();
        autoDownloadsInfoMap.put("id", podcastId);
        autoDownloadsInfoMap.put("typ", "autoDl");
        autoDownloadsInfoMap.put("ts", Utils.getUnixTimestamp());
        autoDownloadsInfoMap.put("autoDl", items);

        store.insertData(JSONUtils.mapToJSON(autoDownloadsInfoMap), podcastId);

    }


    public void updatePendingDownloadsStatusInLocalDB(Context context, LocalDocumentStore store) {
        if (store == null) {
            return;
        }

        // This builds the query
        // {"$and":[{"typ":{"$eq":"local_downloads"}},{"downloadStatus":{"$lt":8}}]}.
        // DownloadManager's statuses are 1, 2 and 4 for pending, running and paused, 8 for
        // successful and 16 for failed, so only unfinished records match.
        Map<String, Object> queryObject = new HashMap<String, Object>();
        Map<String, Object> typQueryMap = new HashMap<String, Object>();
        typQueryMap.put("$eq", "local_downloads");

        Map<String, Object> typQueryObj = new HashMap<String, Object>();
        typQueryObj.put("typ", typQueryMap);


        Map<String, Object> upper = new HashMap<String, Object>();
        upper.put("$lt", 8);

        Map<String, Object> statusQueryObj = new HashMap<String, Object>();
        statusQueryObj.put("downloadStatus", upper);


        List<Map<String, Object>> andList = new ArrayList<Map<String, Object>>();
        andList.add(typQueryObj);
        andList.add(statusQueryObj);


        queryObject.put("$and", andList);

        Map<String, Object> result = store.queryData(queryObject);


        if (result != null && result.containsKey("data") && result.get("data") instanceof List) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");

            if (data != null && data.size() > 0) {

                // Maps each download-manager id to its stored status. If two records share an id,
                // the later one's status is the one kept.
                Map<Long, Integer> currentStatusMap = new HashMap<>();

                // These ids limit the system query to the downloads that are still unfinished.
                long[] ongoingDownloads = new long[data.size()];

                for (int i = 0; i < data.size(); i++) {
                    long downloadManagerId = (long) (double) data.get(i).get("downloadManagerId");
                    int downloadStatus = (int) (double) data.get(i).get("downloadStatus");
                    currentStatusMap.put(downloadManagerId, downloadStatus);

                    ongoingDownloads[i] = downloadManagerId;
                }

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                if (downloadManager == null) {
                    return;
                }


                Map<Long, Integer> newStatusMap = new HashMap<>();

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(ongoingDownloads);
                Cursor c = downloadManager.query(query);

                while (c.moveToNext()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int columnIndex2 = c.getColumnIndex(DownloadManager.COLUMN_ID);

                    // A row is recorded only if both of its columns exist.
                    if (columnIndex >= 0 && columnIndex2 >= 0) {
                        int status = c.getInt(columnIndex);
                        newStatusMap.put(c.getLong(columnIndex2), status);
                    }
                }
                c.close();


                for (Map<String, Object> dlItem : data) {
                    long downloadManagerId = (long) (double) dlItem.get("downloadManagerId");

                    int currentStatus = currentStatusMap.get(downloadManagerId);
                    // If the download manager returned no row for an id, newStatus stays -1.
                    int newStatus = -1;

                    if (newStatusMap.containsKey(downloadManagerId)) {
                        newStatus = newStatusMap.get(downloadManagerId);
                    }

                    // A record whose id the download manager no longer returns is marked failed,
                    // whatever its stored status was.
                    if (newStatus == -1) {
                        // item no longer known to the download manager: mark it as failed
                        dlItem.put("downloadStatus", DownloadManager.STATUS_FAILED);
                        dlItem.put("status", DownloadCommands.DOWNLOAD_STATUS_FAILED);

                        DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(dlItem), (String) dlItem.get("id"));

                    } else if (newStatus != currentStatus) {
                        // update status
                        dlItem.put("downloadStatus", newStatus);

                        if (newStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            dlItem.put("status", DownloadCommands.DOWNLOAD_STATUS_AVAILABLE);
                        }

                        DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(dlItem), (String) dlItem.get("id"));

                    }
                }
            }
        }

    }

}
