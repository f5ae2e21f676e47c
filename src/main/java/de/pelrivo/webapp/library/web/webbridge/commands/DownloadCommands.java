/*
 * Routes web bridge download sub-commands either to the shared generalHandler as Android Messages
 * or straight to the local document store and the system DownloadManager. Download requests are
 * checked, packed into a Bundle or the message obj, and answered at once with an empty map; the
 * download itself runs later, wherever generalHandler processes that message. Download records sit
 * in the local store under type "local_downloads" and are looked up by "k" set to the caller's
 * downloadID. The status, cancel, delete and isDownloaded calls read the first matching record and
 * ask DownloadManager whenever the stored status is not successful. Cancel and delete also remove
 * the DownloadManager entry and the store record.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.PermissionHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DownloadCommands extends SubCommandInterface {

    /**
     * Stored as "typ" on every query and on the command map of queued downloads, so all download
     * records share one type in the local store.
     */
    public static final String DOWNLOAD_KEY_FOR_LOCAL_DB = "local_downloads";
    /**
     * Written under "mode" into the command map that downloadFile forwards to the handler.
     */
    public static final String DOWNLOAD_MODE_MANUAL = "manual";
    public static final String DOWNLOAD_MODE_AUTO = "auto";

    /**
     * These keys name entries in the incoming parameter map, and the same strings are reused as
     * Bundle keys, so each value keeps its name on the way to the handler.
     */
    public static final String DOWNLOAD_FILE_MIME_TYPE = "mime";
    public static final String DOWNLOAD_FILE_PAYLOAD = "payload";
    public static final String DOWNLOAD_FILE_URL = "url";
    public static final String DOWNLOAD_FILE_NAME = "name";
    public static final String DOWNLOAD_FILE_TITLE = "title";
    public static final String DOWNLOAD_FILE_DESCRIPTION = "description";
    public static final String DOWNLOAD_FILE_CALLBACK = "callback";
    public static final String DOWNLOAD_FILE_DOWNLOAD_ID_LIST = "downloadIDList";
    public static final String DOWNLOAD_FILE_DOWNLOAD_ID = "downloadID";
    public static final String DOWNLOAD_FILE_LIST = "fileList";
    /**
     * downloadFile uses internal storage when no storage is given, and removeDownload checks the
     * write permission only for external.
     */
    public static final String DOWNLOAD_FILE_STORAGE = "storage";
    public static final String DOWNLOAD_FILE_STORAGE_INTERNAL = "internal";
    public static final String DOWNLOAD_FILE_STORAGE_EXTERNAL = "external";
    public static final String DOWNLOAD_FILE_STORAGE_SD_CARD = "sd_card";
    /**
     * Key and values of the hasPermission response, which only ever sets "granted" or "denied".
     */
    public static final String DOWNLOAD_HAS_PERMISSION_RESULT = "result";
    public static final String DOWNLOAD_HAS_PERMISSION_GRANTED = "granted";
    public static final String DOWNLOAD_HAS_PERMISSION_DENIED = "denied";
    public static final String DOWNLOAD_HAS_PERMISSION_PERMANENTLY_DENIED = "permanently_denied";

    /**
     * Key of the text status from getDownloadStatus(Map): READY, PROGRESS, PAUSED, ERROR or
     * UNKNOWN.
     */
    public static final String DOWNLOAD_STATUS_KEY = "status";
    public static final int DOWNLOAD_STATUS_FAILED = -1;
    public static final int DOWNLOAD_STATUS_PENDING = 0;
    public static final int DOWNLOAD_STATUS_AVAILABLE = 1;
    public static final int DOWNLOAD_STATUS_SCHEDULED_FOR_DELETION = 2;
    public static final int REQUEST_CODE_DOWNLOAD_FILE = 20001;
    public static final int REQUEST_CODE_DELETE_FILE = 20002;
    /**
     * Passed along with the write-permission request made by requestPermission.
     */
    public static final int REQUEST_CODE_REQUEST_WRITE_PERMISSION = 20003;


    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        Map<String, Object> returnObj;
        // Matching ignores case because of the lowercasing, so "DownloadFile" and "downloadfile"
        // both reach downloadFile. A null subCommand throws, and unknown names get the not-found
        // response.
        switch (subCommand.toLowerCase()) {
            case "downloadandopenfile":
                returnObj = downloadAndOpenFile(params);
                break;
            case "downloadfile":
                returnObj = downloadFile(params);
                break;
            case "deletefile":
                returnObj = deleteFile(params);
                break;
            case "canceldownload":
                returnObj = cancelDownload(params);
                break;
            case "downloadfilelist":
                returnObj = downloadFileList(params);
                break;
            case "deletefilelist":
                returnObj = deleteFileList(params);
                break;
            case "listdownloads":
                returnObj = getDownloadsList(params);
                break;
            case "getstatus":
                returnObj = getDownloadStatus(params);
                break;
            case "haspermission":
                returnObj = hasPermission(params);
                break;
            case "requestpermission":
                returnObj = requestPermission(params);
                break;

            case "isdownloaded":
                returnObj = isDownloaded(params);
                break;
            default:
                returnObj = getResponseNotFound(subCommand);
        }
        return returnObj;
    }

    public Map<String, Object> downloadAndOpenFile(Map<String, Object> cmdObj) {
        HashMap<String, Object> responseMap = new HashMap<>();

        // A null map or a missing url gives the missing-parameter response, while an empty url
        // gives a generic error with its own message.
        if (cmdObj == null || !cmdObj.containsKey(DOWNLOAD_FILE_URL)) {
            return getResponseMissingParameter();
        }

        String downloadURL = convertToString(cmdObj.get(DOWNLOAD_FILE_URL));
        if (StringUtils.isEmpty(downloadURL)) {
            return getGenericErrorResponseMap("Download URL must not be empty!");
        }
        Bundle bundle = new Bundle();
        bundle.putString(DOWNLOAD_FILE_URL, downloadURL);
        // OPTIONAL PARAMETER
        if (cmdObj.containsKey(DOWNLOAD_FILE_MIME_TYPE)) {
            String mimeType = convertToString(cmdObj.get(DOWNLOAD_FILE_MIME_TYPE));
            if (StringUtils.isNotEmpty(mimeType)) {
                bundle.putString(DOWNLOAD_FILE_MIME_TYPE, mimeType);
            }
        }
        // Message.obtain binds the message to generalHandler and sendMessage only queues it, so
        // the empty map returned below means the request was queued, not that the file was opened.
        Message downloadFileMessage = Message.obtain(generalHandler);
        downloadFileMessage.what = Constants.ACTION_DOWNLOAD_DOWNLOAD_AND_OPEN_FILE;
        downloadFileMessage.setData(bundle);
        generalHandler.sendMessage(downloadFileMessage);

        return responseMap;
    }

    private Map hasPermission(Map cmdObj) {
        Map<String, Object> responseMap = new HashMap<>();
        // The context is cast to Activity, so this throws ClassCastException if generalHandler
        // holds some other Context.
        if (PermissionHelper.getInstance().permissionGranted((Activity) generalHandler.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            responseMap.put(DOWNLOAD_HAS_PERMISSION_RESULT, DOWNLOAD_HAS_PERMISSION_GRANTED);
        } else {
            responseMap.put(DOWNLOAD_HAS_PERMISSION_RESULT, DOWNLOAD_HAS_PERMISSION_DENIED);
        }
        return responseMap;
    }

    private Map requestPermission(Map cmdObj) {
        // The outcome of the request is not read here: success is returned as soon as
        // askAndRequestPermission returns, and callers find the result through haspermission.
        PermissionHelper.getInstance().askAndRequestPermission((Activity) generalHandler.mContext,
                REQUEST_CODE_REQUEST_WRITE_PERMISSION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return getResponseSuccessful();
    }

    private Map downloadFile(Map cmdObj) {
        Map<String, Object> returnObj = new HashMap<>();

        // The memory check runs before any parameter check, so even a malformed request gets error
        // "403" with "NOT ENOUGH MEMORY" when memory is low.
        if (!Utils.checkDeviceMemory(generalHandler.mContext)) {
            returnObj.put("error", String.valueOf(403));
            returnObj.put("msg", "NOT ENOUGH MEMORY");
            return returnObj;
        }

        // Both url and downloadID are required and must be Strings. A non-String value gives the
        // wrong-type response, while a url that fails isValidUrl gives the missing-parameter
        // response.
        if (cmdObj == null || !cmdObj.containsKey(DOWNLOAD_FILE_URL) || !cmdObj.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID)) {
            return getResponseMissingParameter();
        }
        Object urlObject = cmdObj.get(DOWNLOAD_FILE_URL);
        Object downloadIDObject = cmdObj.get(DOWNLOAD_FILE_DOWNLOAD_ID);

        if (!(urlObject instanceof String) || !(downloadIDObject instanceof String)) {
            return getResponseWrongParameterType();
        }
        String downloadURL = convertToString(cmdObj.get(DOWNLOAD_FILE_URL));
        if (!isValidUrl(downloadURL)) {
            return getResponseMissingParameter();
        }
        Message downloadFileMessage = Message.obtain(generalHandler);
        downloadFileMessage.what = Constants.ACTION_DOWNLOAD_DOWNLOAD_FILE;

        Bundle bundle = new Bundle();
        bundle.putString(DOWNLOAD_FILE_URL, downloadURL);
        bundle.putString(DOWNLOAD_FILE_DOWNLOAD_ID, convertToString(cmdObj.get(DOWNLOAD_FILE_DOWNLOAD_ID)));
        // OPTIONAL PARAMETER
        if (cmdObj.containsKey(DOWNLOAD_FILE_NAME)) {
            bundle.putString(DOWNLOAD_FILE_NAME, convertToString(cmdObj.get(DOWNLOAD_FILE_NAME)));
        }
        if (cmdObj.containsKey(DOWNLOAD_FILE_DESCRIPTION)) {
            bundle.putString(DOWNLOAD_FILE_DESCRIPTION, convertToString(cmdObj.get(DOWNLOAD_FILE_DESCRIPTION)));
        }
        if (cmdObj.containsKey(DOWNLOAD_FILE_TITLE)) {
            bundle.putString(DOWNLOAD_FILE_TITLE, convertToString(cmdObj.get(DOWNLOAD_FILE_TITLE)));
        }
        if (cmdObj.containsKey(DOWNLOAD_FILE_CALLBACK)) {
            bundle.putString(DOWNLOAD_FILE_CALLBACK, convertToString(cmdObj.get(DOWNLOAD_FILE_CALLBACK)));
        }
        if (cmdObj.containsKey(DOWNLOAD_FILE_STORAGE)) {
            bundle.putString(DOWNLOAD_FILE_STORAGE, convertToString(cmdObj.get(DOWNLOAD_FILE_STORAGE)));
        } else {
            bundle.putString(DOWNLOAD_FILE_STORAGE, DOWNLOAD_FILE_STORAGE_INTERNAL);
        }


        // The caller's own map is changed here: it gains typ and mode and then travels as msg.obj,
        // so the handler sees every original parameter plus these tags. An unmodifiable map makes
        // put throw.
        cmdObj.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);
        cmdObj.put("mode", DOWNLOAD_MODE_MANUAL);

        downloadFileMessage.setData(bundle);
        downloadFileMessage.obj = cmdObj;
        generalHandler.sendMessage(downloadFileMessage);

        // An empty map only confirms that the download was queued; progress is checked later with
        // getstatus or isdownloaded.
        return returnObj;
    }

    /*
       Cancels a download identified by DOWNLOAD_FILE_DOWNLOAD_ID or, if that is missing, by DOWNLOAD_FILE_URL.

       OUTPUT:
               on error a map with a "msg" entry
               OK - empty Object {}
     */
    private Map cancelDownload(Map cmdObj) {
        // With neither downloadID nor url given, a missing parameter response is returned. A null
        // cmdObj throws here.
        HashMap<String, Object> responseMap = new HashMap<>();
        // downloadID takes priority over url, so the url is used for the lookup only when no
        // downloadID key is present.
        HashMap<String, Object> dbQuery = new HashMap<>();
        dbQuery.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);

        if (cmdObj.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID)) {
            dbQuery.put("k", cmdObj.get(DOWNLOAD_FILE_DOWNLOAD_ID));
        } else if (cmdObj.containsKey(DOWNLOAD_FILE_URL)) {
            dbQuery.put(DOWNLOAD_FILE_URL, cmdObj.get(DOWNLOAD_FILE_URL));
        } else {
            return getResponseMissingParameter();
        }

        Map<String, Object> dbEntry = DocumentStoreManager.getLocalDataStore().queryData(dbQuery);
        if (dbEntry == null || dbEntry.size() <= 0) {
            // Not Found
            responseMap.put("msg", "RECORD NOT FOUND");
            return responseMap;
        }

        // Only the first record in "data" is used, so if several records share a url, only the
        // first is cancelled.
        List<HashMap<String, Object>> dataList = (List<HashMap<String, Object>>) dbEntry.get("data");
        if (dataList == null || dataList.size() <= 0) {
            responseMap.put("msg", "RECORD NOT FOUND");
            return responseMap;
        }
        Map<String, Object> entry = dataList.get(0);

        // The stored status can be out of date, so any value other than successful is replaced by
        // the live DownloadManager status. For example, stored 2 (running) and live 8 (successful)
        // returns "DOWNLOAD ALREADY FINISHED" and removes nothing.
        int downloadStatus = convertToInteger(entry.get("downloadStatus"));
        long downloadManagerId = convertToLong(entry.get("downloadManagerId"));
        // get correct status from download status method
        if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
            downloadStatus = getDownloadStatus(generalHandler.mContext, downloadManagerId);
        }
        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
            // File is already downloaded and we need to cancel, but we cannot cancel the download so we just return
            responseMap.put("msg", "DOWNLOAD ALREADY FINISHED");
            return responseMap;
        }

        /** IMPORTANT: Always remove record from DataManager and all corresponding entry
         * from DownloadManager ...
         * */
        // Get download manager
        DownloadManager downloadManager = (DownloadManager) generalHandler.mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        if (downloadManager != null) {
            downloadManager.remove(downloadManagerId);
        }
        // The record is deleted by its store "id", not by "k", so the exact record found above is
        // the one that goes.
        DocumentStoreManager.getLocalDataStore().deleteData(convertToString(entry.get("id")));
        // The page is told about the cancel only when a dispatcher exists and the record holds
        // both k and callback; the callback name and k are passed on. An empty responseMap is
        // returned either way.
        if (JavaScriptDispatcher.getInstance() != null && entry.get("k") != null && entry.get(DOWNLOAD_FILE_CALLBACK) != null) {
            JavaScriptDispatcher.getInstance().dispatchDownloadCanceledFunction(convertToString(entry.get(DOWNLOAD_FILE_CALLBACK)), convertToString(entry.get("k")));
            String debugOutput = "Download canceled" + ": callback=" + entry.get(DOWNLOAD_FILE_CALLBACK) + " & downloadId=" + entry.get("k");
        }

        return responseMap;
    }


    /**
     * A missing record or one without "data" gives UNKNOWN, while an empty "data" list gives
     * ERROR, so callers can tell the two apart.
     */
    public Map<String, Object> getDownloadStatus(Map<String, Object> cmdObj) {
        Map<String, Object> responseObj = new HashMap<String, Object>();
        String downloadId = convertToString(cmdObj.get(DOWNLOAD_FILE_DOWNLOAD_ID));

        // get the download record from the db
        HashMap<String, Object> dbQuery = new HashMap<>();
        dbQuery.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);
        dbQuery.put("k", downloadId);
        Map<String, Object> dbEntry = DocumentStoreManager.getLocalDataStore().queryData(dbQuery);

        if (dbEntry == null || !dbEntry.containsKey("data")) {
            responseObj.put(DOWNLOAD_STATUS_KEY, "UNKNOWN");
            return responseObj;
        }
        List<HashMap<String, Object>> dataList = (List<HashMap<String, Object>>) dbEntry.get("data");
        // If data is null or size is <= 0 something is wrong!!!!
        if (dataList == null || dataList.size() <= 0) {
            responseObj.put(DOWNLOAD_STATUS_KEY, "ERROR");
            return responseObj;
        }
        Map<String, Object> entry = dataList.get(0);

        // Unlike the other lookups here, status and manager id pass through convertToDouble before
        // being narrowed.
        int downloadStatus = convertToInteger(convertToDouble(entry.get("downloadStatus")));

        // A stored successful status is trusted without asking DownloadManager. The refreshed
        // value below is only reported and is not written back to the record.
        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
            responseObj.put(DOWNLOAD_STATUS_KEY, "READY");
        } else {
            // update download status.
            long downloadManagerId = convertToLong(convertToDouble(entry.get("downloadManagerId")));
            downloadStatus = getDownloadStatus(generalHandler.mContext, downloadManagerId);
            // switch and create new object response
            if (downloadStatus == DownloadManager.STATUS_FAILED) {
                responseObj.put(DOWNLOAD_STATUS_KEY, "ERROR");
            } else if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                responseObj.put(DOWNLOAD_STATUS_KEY, "READY");
            } else if (downloadStatus == DownloadManager.STATUS_PAUSED) {
                responseObj.put(DOWNLOAD_STATUS_KEY, "PAUSED");
            } else if (downloadStatus == DownloadManager.STATUS_PENDING) {
                responseObj.put(DOWNLOAD_STATUS_KEY, "PROGRESS");
            } else if (downloadStatus == DownloadManager.STATUS_RUNNING) {
                responseObj.put(DOWNLOAD_STATUS_KEY, "PROGRESS");
            } else {
                responseObj.put(DOWNLOAD_STATUS_KEY, "ERROR");
            }
        }
        return responseObj;
    }


    public Map<String, Object> getDownloadsList(Map<String, Object> params) {
        Map<String, Object> mapDownloadsList = new HashMap<>();

        // get all download records from the db
        Map<String, Object> mapDownloads = DocumentStoreManager.getLocalDataStore().getData(DOWNLOAD_KEY_FOR_LOCAL_DB, 0L, 0L, null);
        // With no result the caller still gets {"data": []}. Otherwise the store's top-level
        // entries are copied with putAll, so the inner list is shared, not copied.
        if (mapDownloads == null || !mapDownloads.containsKey("data")) {
            // return an empty list
            mapDownloadsList.put("data", new ArrayList<Map<String, Object>>());
        } else {
            mapDownloadsList.putAll(mapDownloads);
        }

        return mapDownloadsList;
    }



    private Map downloadFileList(Map<String, Object> cmdObj) {
        Map<String, Object> returnObj = new HashMap<>();

        // Same memory gate as downloadFile: error "403" with "NOT ENOUGH MEMORY" comes before any
        // parameter check.
        if (!Utils.checkDeviceMemory(generalHandler.mContext)) {
            returnObj.put("error", String.valueOf(403));
            returnObj.put("msg", "NOT ENOUGH MEMORY");
            return returnObj;
        }

        // Only the presence of fileList is checked here; its contents go to the handler unchecked
        // inside cmdObj.
        if ( cmdObj == null || !cmdObj.containsKey(DOWNLOAD_FILE_LIST)) {
            return getResponseMissingParameter();
        }
        // Any exception while tagging or posting, such as put on an unmodifiable map, is turned
        // into the missing-parameter response.
        try {
            cmdObj.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);
            Message msg = Message.obtain(generalHandler);
            msg.what = Constants.ACTION_DOWNLOAD_DOWNLOAD_MULTIPLE_FILES;
            msg.obj = cmdObj;
            generalHandler.sendMessage(msg);
        } catch (Exception e) {
            e.toString();
            return getResponseMissingParameter();
        }
        return returnObj;
    }

    private Map deleteFile(Map cmdObj) {
        // A null map throws here. An empty downloadID gives the missing-data response instead of
        // the missing-parameter one.
        if (!cmdObj.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID)) {
            return getResponseMissingParameter();
        }

        String downloadID = convertToString(cmdObj.get(DOWNLOAD_FILE_DOWNLOAD_ID));
        if (StringUtils.isEmpty(downloadID)) {
            return getResponseMissingDataForParameter();
        }

        DownloadResult result = removeDownload(downloadID);

        // MISSING_PERMISSION has no case here, so it falls through to the generic error response.
        switch(result) {
            case NO_ERROR:
                return getEmptyResponse();
            case FILE_NOT_FOUND_BUT_DB_FOUND:
                return getFileNotFoundButDBFoundErrorMessage();
            case DB_DOWNLOAD_RECORD_NOT_FOUND:
                return getFileNotFoundError();
        }

        return getGenericErrorResponse();
    }

    private Map deleteFileList(Map cmdObj) {
        // The instanceof test also rejects a null value, because null is not an instance of List.
        if (!cmdObj.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID_LIST) || !(cmdObj.get(DOWNLOAD_FILE_DOWNLOAD_ID_LIST) instanceof List)) {
            return getResponseMissingParameter();
        }

        List<String> downloadIDList  = (List<String>) cmdObj.get(DOWNLOAD_FILE_DOWNLOAD_ID_LIST);
        if (downloadIDList == null || downloadIDList.isEmpty()) {
            return getResponseMissingDataForParameter();
        }

        DownloadResult result = DownloadResult.NO_ERROR;

        // Each id is processed even after an earlier one fails, and empty ids are skipped. An
        // element that is not a String throws ClassCastException when it is assigned to
        // downloadId.
        for(String downloadId : downloadIDList) {
            if (StringUtils.isEmpty(downloadId)) {
                continue;
            }

            DownloadResult currentResult = removeDownload(downloadId);

            // The result with the highest code wins. For example, ids giving 0, 200 and 300 report
            // 300, "FILE NOT FOUND BUT DB ENTRY FOUND"; 100 is reported only when nothing higher
            // occurs, and then gives the generic error.
            if (DownloadResult.getCode(currentResult) > DownloadResult.getCode(result)) {
                result = currentResult;
            }
        }

        switch(result) {
            case NO_ERROR:
                return getEmptyResponse();
            case FILE_NOT_FOUND_BUT_DB_FOUND:
                return getFileNotFoundButDBFoundErrorMessage();
            case DB_DOWNLOAD_RECORD_NOT_FOUND:
                return getFileNotFoundError();
        }

        return getGenericErrorResponse();
    }

    /**
     * Returns DB_DOWNLOAD_RECORD_NOT_FOUND without touching anything when no record matches.
     * Otherwise it always removes the DownloadManager entry and the store record, whatever happens
     * to the file.
     */
    private DownloadResult removeDownload(String downloadID) {
        DownloadResult result = DownloadResult.NO_ERROR;

        Map<String, Object> queryObj = new HashMap<>();
        queryObj.put("k", downloadID);
        queryObj.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);

        // query
        Map<String, Object> dbData = DocumentStoreManager.getLocalDataStore().queryData(queryObj);
        if (dbData == null || dbData.isEmpty()) {
            return DownloadResult.DB_DOWNLOAD_RECORD_NOT_FOUND;
        }

        List<HashMap<String, Object>> dataList = (List<HashMap<String, Object>>) dbData.get("data");
        if (dataList == null || dataList.isEmpty()) {
            return DownloadResult.DB_DOWNLOAD_RECORD_NOT_FOUND;
        }
        Map<String, Object> entry = dataList.get(0);

        // missing write permission for external storage
        String storage = convertToString(entry.get(DOWNLOAD_FILE_STORAGE));

        // A missing permission is only recorded, and the file is still deleted below. A later
        // file-not-found result replaces MISSING_PERMISSION.
        if (StringUtils.equals(DOWNLOAD_FILE_STORAGE_EXTERNAL, storage)) {
            if (!PermissionHelper.getInstance().permissionGranted(generalHandler.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                result = DownloadResult.MISSING_PERMISSION;
            }
        }

        String filePath = convertToString( entry.get("filePath"));
        // An empty path, a missing file or a path that is a directory all give
        // FILE_NOT_FOUND_BUT_DB_FOUND, yet the record is still removed, which matches that
        // response's "DB ENTRY REMOVED" text.
        if (StringUtils.isNotEmpty(filePath)) {
            File destFile = new File(filePath);
            if (destFile.exists() && !destFile.isDirectory()) {
                destFile.delete();
            } else {
                result =  DownloadResult.FILE_NOT_FOUND_BUT_DB_FOUND;
            }
        } else {
            result =  DownloadResult.FILE_NOT_FOUND_BUT_DB_FOUND;
        }

        long downloadManagerId = convertToLong( entry.get("downloadManagerId"));

        DownloadManager downloadManager = (DownloadManager) generalHandler.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            downloadManager.remove(downloadManagerId);
        }

        String id = convertToString(entry.get("id"));

        DocumentStoreManager.getLocalDataStore().deleteData(id);
        return result;
    }



    /********************************************************************************************
     * isDownloaded
     */
    private Map isDownloaded(Map cmdObj) {
        Map<String, Object> responseObj = new HashMap<>();

        // A null map throws here. An empty response map means the download is complete by stored
        // or live status; the file on disk is not checked.
        if (!cmdObj.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID)) {
            return getResponseMissingParameter();
        }

        Map<String, Object> queryObj = new HashMap<>();
        queryObj.put("k", cmdObj.get(DOWNLOAD_FILE_DOWNLOAD_ID));
        queryObj.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);
        // query
        Map<String, Object> dbData = DocumentStoreManager.getLocalDataStore().queryData(queryObj);
        if (dbData == null || dbData.size() <= 0) {
            responseObj.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            responseObj.put("msg", "FILE NOT FOUND");
            return responseObj;
        }
        List<HashMap<String, Object>> dataList = (List<HashMap<String, Object>>) dbData.get("data");
        if (dataList == null || dataList.size() <= 0) {
            responseObj.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            responseObj.put("msg", "FILE NOT FOUND");
            return responseObj;
        }

        Map<String, Object> entry = dataList.get(0);
        int downloadStatus = convertToInteger(entry.get("downloadStatus"));

        // Only a stored status other than successful is checked again against DownloadManager, so
        // a READY record answers without a system query.
        if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
            // if status not in READY, then get it from download manager
            long downloadId = convertToLong(entry.get("downloadManagerId"));
            downloadStatus = getDownloadStatus(generalHandler.mContext, downloadId);
        }

        if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
            responseObj.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            responseObj.put("msg", "FILE NOT FOUND");
        }
        return responseObj;
    }

    /**
     * Error "600" reports a record whose file was missing; by the time this response is built,
     * removeDownload has already deleted that record.
     */
    public static HashMap<String, Object> getFileNotFoundButDBFoundErrorMessage() {
        HashMap<String, Object> responseObj = new HashMap<>();
        responseObj.put("error", "600");
        responseObj.put("msg", "FILE NOT FOUND BUT DB ENTRY FOUND - DB ENTRY REMOVED");
        return responseObj;
    }

    public static HashMap<String, Object> getFileNotFoundError() {
        HashMap<String, Object> responseObj = new HashMap<>();
        responseObj.put("error", "404");
        responseObj.put("msg", "FILE NOT FOUND");
        return responseObj;
    }

    /**
     * Returns the COLUMN_STATUS value for the id, or -1 when there is no DownloadManager service,
     * no row or no status column. -1 matches no STATUS_* constant, so callers treat it as not
     * successful.
     */
    public int getDownloadStatus(Context context, long downloadId) {
        int dm_status = -1;

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        if (downloadManager == null) {
            return dm_status;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);

        if (cursor.moveToFirst()) {
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (statusIndex < 0) {
                dm_status = -1;
            } else {
                dm_status = cursor.getInt(statusIndex);
            }
        }
        // The cursor is closed on every path that reaches query, found row or not.
        cursor.close();
        return dm_status;
    }

    /**
     * These codes only rank severity for deleteFileList's worst-result choice; responses carry the
     * "600" and "404" strings from the helpers above, not these numbers.
     */
    private enum DownloadResult {
        NO_ERROR(0),
        MISSING_PERMISSION(100),
        DB_DOWNLOAD_RECORD_NOT_FOUND(200),
        FILE_NOT_FOUND_BUT_DB_FOUND(300);

        private final int code;

        DownloadResult(int resultCode) {
            this.code = resultCode;
        }

        static int getCode(DownloadResult result) {
            return result.code;
        }
    }
}
