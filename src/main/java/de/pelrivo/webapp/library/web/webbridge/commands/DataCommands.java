/*
 * Answers web bridge read requests from the file document store during the call, copying the
 * store's result maps into a fresh response. Missing request keys yield error "400", and absent or
 * empty results yield "404", both as strings built from HttpURLConnection codes. getStream and
 * getStreams only return the successful response.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCommands extends SubCommandInterface {

    private Map getConfig(Map commandData){
        Map responseData = new HashMap();

        if (commandData.containsKey("k")) {
            List<Map<String, Object>> configList = DocumentStoreManager.getFileDataStore().getConfig(convertToString(commandData.get("k")));
            if (configList != null) {
                // Only the first entry of the returned config list is merged into the response;
                // any further entries are ignored.
                responseData.putAll(configList.get(0));
            } else {
                responseData.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            }
        } else {
            responseData.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }

        return responseData;
    }

    private Map getData(Map commandData){
        Map responseData = new HashMap();
        // skip and limit stay 0 when their keys are absent and are passed to the store as 0 as
        // well.
        long skip = 0;
        long limit = 0;
        Map<String, Object> response = null;
        ArrayList sortDocuments = null;

        if (commandData.containsKey("skip")){
            skip = convertToLong(commandData.get("skip"), 0);
        }

        if (commandData.containsKey("limit")){
            limit = convertToLong(commandData.get("limit"), 0);
        }

        if (commandData.containsKey("sort")) {
            sortDocuments = (ArrayList) commandData.get("sort");
        }

        // "typ" takes precedence over "qry". A "qry" that is not a map, or a request with neither
        // key, leaves response null and is reported as 404 rather than 400.
        if (commandData.containsKey("typ")) {
            response = DocumentStoreManager.getFileDataStore().getData(convertToString(commandData.get("typ")), skip, limit, sortDocuments);
        }else if (commandData.containsKey("qry") && commandData.get("qry") instanceof Map){
            response = DocumentStoreManager.getFileDataStore().queryData((Map) commandData.get("qry"), skip, limit, sortDocuments);
        }

        if (response != null) {
            List dataList = null;
            if (response.get("data") instanceof List) {
                dataList = (List) response.get("data");
            }

            // A result whose "data" is missing, not a list or empty counts as not found, so
            // {"data": []} yields 404 instead of an empty result.
            if (dataList != null && dataList.size() > 0) {
                responseData.putAll(response);
            } else {
                responseData.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            }
        }else{
            responseData.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
        }

        return responseData;
    }

    private Map getDoc(Map commandData){

        Map responseData = new HashMap();
        if (commandData.containsKey("id")){
            Map<String, Object> response = DocumentStoreManager.getFileDataStore().getDoc(convertToString(commandData.get("id")));
            // An empty document map is treated the same as a missing document.
            if (response != null && response.size() > 0){
                responseData.putAll(response);
            }else{
                responseData.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            }
        }else{
            responseData.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }

        return responseData;
    }

    private Map getDocs(Map commandData){
        Map responseData = new HashMap();
        Map<String, Object> response = null;

        if (commandData.containsKey("id")){
            // Here "id" is a List of ids, unlike getDoc, which takes a single id.
            response = DocumentStoreManager.getFileDataStore().getDocs((List) commandData.get("id"));
            List dataList = null;
            if (response != null && response.get("data") instanceof List){
                dataList = (List) response.get("data");
            }

            // The whole store response, not only the list, is copied, so any extra fields the
            // store returns reach the caller.
            if (dataList != null && dataList.size() > 0){
                responseData.putAll(response);
            }else{
                responseData.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            }
        }else{
            responseData.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }

        return responseData;
    }

    private Map getStream(Map commandData){
        // Returns the successful response without reading commandData or the store; getStreams
        // below does the same.
        return getResponseSuccessful();
    }

    private Map getStreams(Map commandData){
        return getResponseSuccessful();
    }

    @Override
    public Map<String, Object> handleSubCommand(String command, Map<String, Object> commandsData) {
        Map result;
        // Command names are lowercased before matching, so the case labels must stay lowercase.
        switch (command.toLowerCase()){
            case "getconfig":
                result = getConfig(commandsData);
                break;
            case "getdata":
                result = getData(commandsData);
                break;
            case "getdoc":
                result = getDoc(commandsData);
                break;
            case "getdocs":
                result = getDocs(commandsData);
                break;
            case "getstream":
                result = getStream(commandsData);
                break;
            case "getstreams":
                result = getStreams(commandsData);
                break;
            default:
                result = getResponseNotFound(command);
                break;
        }
        return result;
    }
}
