/*
 * Routes local document-store requests from the web bridge to the local data store of
 * DocumentStoreManager. handleSubCommand lowercases the subcommand name and hands the parsed JSON
 * body to one get, set or delete handler, which reads its keys from the body and builds a fresh
 * map for the reply. On success a read returns the store's fields, a write returns "doc_id", and a
 * delete returns an empty map. On failure the map holds only "error", an HTTP status code as a
 * string, such as "400" for a missing key or "404" when nothing matched. No state is kept between
 * calls.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LocalDataCommands extends SubCommandInterface {

    //****** DELETE

    /**
     * PAYLOAD: k:String
     *
     * @param parsedJSONBody JSON Body Map
     * @return Map: [error: String/ERROR_CODE]
     */
    private Map deleteConfig(Map<String, Object> parsedJSONBody) {
        // Each handler builds its own reply map, so error and data keys from different requests
        // never mix.
        Map<String, Object> ret = new HashMap<>();
        // A null or empty body is rejected with "400" before the store is touched, so a delete is
        // never attempted with a null key.
        if (parsedJSONBody != null && parsedJSONBody.size() > 0) {
            if (parsedJSONBody.containsKey("k")) {
                // The store reports failure only as a boolean, so any false result maps to the
                // generic "500" rather than telling "not found" apart from other errors.
                boolean resDel = DocumentStoreManager.getLocalDataStore().delConfig(convertToString(parsedJSONBody.get("k")));
                if (!resDel) {
                    ret.put("error", String.valueOf(500));
                }
            } else {
                ret.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
            }
        } else {
            ret.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return ret;
    }

    private Map deleteDoc(Map<String, Object> parsedJSONBody) {
        // "deldoc" shares the whole deleteData path, so its payload is the single "id" key, not
        // "k" or "ids".
        return deleteData(parsedJSONBody);
    }

    /**
     * PAYLOAD: ids:Array<String>
     *
     * @param parsedJSONBody JSON Body Map
     * @return Map: [error: String/ERROR_CODE]
     */
    private Map deleteDocs(Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret = new HashMap<>();
        // Only a List value for "ids" is accepted; any other type or a missing key gives "400".
        if (parsedJSONBody.containsKey("ids") && parsedJSONBody.get("ids") instanceof List) {
            final List<String> ids = (List<String>) parsedJSONBody.get("ids");
            if (ids != null && ids.size() > 0) {
                // Ids are deleted one at a time and the boolean from deleteData is not read. The
                // reply is an empty map whether or not each id existed, and an empty list also
                // yields an empty map.
                for (String id : ids) {
                    DocumentStoreManager.getLocalDataStore().deleteData(id);
                }
            }
        } else {
            ret.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return ret;
    }

    /**
     * PAYLOAD: id:String
     *
     * @param parsedJSONBody JSON Body Map
     * @return Map: [error: String/ERROR_CODE]
     */
    private Map deleteData(Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret = new HashMap<>();
        if (parsedJSONBody != null && parsedJSONBody.size() > 0) {
            if (parsedJSONBody.containsKey("id")) {
                // A value of any type under "id" is converted to a string before the lookup, so a
                // numeric id such as 12 is looked up as "12".
                boolean resDel = DocumentStoreManager.getLocalDataStore().deleteData(convertToString(parsedJSONBody.get("id")));
                if (!resDel) {
                    ret.put("error", String.valueOf(500));
                }
            } else {
                ret.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
            }
        } else {
            ret.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return ret;
    }

    //****** GET

    /**
     * PAYLOAD: k:String
     *
     * @param parsedJSONBody JSON Body Map
     * @return Map: [error: String/ERROR_CODE]
     */
    private Map getConfig(Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret = new HashMap<>();
        // Unlike the delete and set handlers, the body is not checked for null here; the "k" check
        // is the only validation.
        if (parsedJSONBody.containsKey("k")) {
            List<Map<String, Object>> resG = DocumentStoreManager.getLocalDataStore().getConfig(convertToString(parsedJSONBody.get("k")));
            if (resG != null) {
                // Only the first entry of the returned list is copied into the reply, so its
                // fields become top-level keys of the response.
                ret.putAll(resG.get(0));
            } else {
                ret.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            }
        } else {
            ret.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return ret;
    }

    /**
     * PAYLOAD: typ:String or qry:Object, skip:long, limit:long, sort:Array
     *
     * @param parsedJSONBody JSON Body Map
     * @return Map: [error: String/ERROR_CODE]
     */
    private Map getData(Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret = new HashMap<>();
        // A missing "skip" or "limit" becomes 0, and the values are passed to the store unchanged.
        // A missing "sort" becomes null, which is passed through as-is.
        final long skip = parsedJSONBody.containsKey("skip") ? convertToLong(parsedJSONBody.get("skip"), 0) : 0;
        final long limit = parsedJSONBody.containsKey("limit") ? convertToLong(parsedJSONBody.get("limit"), 0) : 0;
        final ArrayList<Map<String, Object>> sortMap = parsedJSONBody.containsKey("sort") ? (ArrayList<Map<String, Object>>) parsedJSONBody.get("sort") : null;
        Map<String, Object> resData = null;
        // "typ" takes precedence: if both "typ" and "qry" are present, only the type lookup runs.
        // "qry" is used only when it is a Map. With neither key, resData stays null and the reply
        // is "404", not "400".
        if (parsedJSONBody.containsKey("typ")) {
            final String type = convertToString(parsedJSONBody.get("typ"));
            resData = DocumentStoreManager.getLocalDataStore().getData(type, skip, limit, sortMap);
        } else if (parsedJSONBody.containsKey("qry") && parsedJSONBody.get("qry") instanceof Map) {
            final Map<String, Object> queryMap = (Map<String, Object>) parsedJSONBody.get("qry");
            resData = DocumentStoreManager.getLocalDataStore().queryData(queryMap, skip, limit, sortMap);
        }
        if (resData != null) {
            // The store's result must hold a non-empty "data" list to count as found. The whole
            // result map is then copied, so any extra keys beside "data" also reach the caller.
            // For example, {data: []} gives "404", while {data: [doc]} is returned as is.
            final List<Map<String, Object>> resDataList = resData.get("data") instanceof List<?> ? (List<Map<String, Object>>) resData.get("data") : null;
            if (resDataList != null && resDataList.size() > 0) {
                ret.putAll(resData);
            } else {
                ret.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            }
        } else {
            ret.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
        }
        return ret;
    }

    private Map getDoc(Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret = new HashMap<>();
        if (parsedJSONBody.containsKey("id")) {
            final Map<String, Object> resG = DocumentStoreManager.getLocalDataStore().getDoc(convertToString(parsedJSONBody.get("id")));
            // A document that comes back empty is treated the same as null, so both give "404".
            if (resG != null && resG.size() > 0) {
                ret.putAll(resG);
            } else {
                ret.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            }
        } else {
            ret.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return ret;
    }

    private Map getDocs(Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret = new HashMap<>();
        if (parsedJSONBody.containsKey("id")) {
            // In this handler "id" carries a list of ids rather than a single string. Its value is
            // cast to List and given to the store unchanged.
            final Map<String, Object> resG = DocumentStoreManager.getLocalDataStore().getDocs((List) parsedJSONBody.get("id"));
            // As in getData, success needs a non-null result whose "data" value is a non-empty
            // List; otherwise the reply is "404".
            final List<Map<String, Object>> resData = resG != null && resG.get("data") instanceof List<?> ? (List<Map<String, Object>>) resG.get("data") : null;
            if (resData != null && resData.size() > 0) {
                ret.putAll(resG);
            } else {
                ret.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            }
        } else {
            ret.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return ret;
    }

    //***** SET

    /**
     * PAYLOAD: k:String, the whole body is stored as document
     *
     * @param parsedJSONBody JSON Body Map
     * @return Map: [error: String/ERROR_CODE]
     */
    private Map setConfig(Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret = new HashMap<>();
        if (parsedJSONBody != null && parsedJSONBody.size() > 0) {
            // The whole body, including "k" itself, is serialized and stored as the document.
            // checkAndInsertData gets the field name "k" and its value so the store can match on
            // that field.
            final String document = JSONUtils.docBodyMapToJSON(parsedJSONBody);
            final String docID = DocumentStoreManager.getLocalDataStore().checkAndInsertData(document, "k", convertToString(parsedJSONBody.get("k")));
            // A null or empty document id from the store is reported as "400", not "500", so
            // callers see store refusals as bad requests.
            if (StringUtils.isNotEmpty(docID)) {
                ret.put("doc_id", docID);
            } else {
                ret.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
            }
        } else {
            ret.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return ret;
    }

    /**
     * PAYLOAD: id:String, the whole body is stored as document
     *
     * @param parsedJSONBody JSON Body Map
     * @return Map: [error: String/ERROR_CODE]
     */
    private Map setDoc(Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret = new HashMap<>();
        if (parsedJSONBody != null && parsedJSONBody.size() > 0) {
            if (parsedJSONBody.containsKey("id")) {
                // The whole body, including "id", becomes the stored document, and the same "id"
                // value is passed separately as the document key.
                final String document = JSONUtils.docBodyMapToJSON(parsedJSONBody);
                final String docID = DocumentStoreManager.getLocalDataStore().insertData(document, convertToString(parsedJSONBody.get("id")));
                if (StringUtils.isNotEmpty(docID)) {
                    ret.put("doc_id", docID);
                } else {
                    ret.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
                }
            } else {
                ret.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
            }
        } else {
            ret.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return ret;
    }

    // ******************* INTERFACE ************************ //

    @Override
    public Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret;
        // Matching is case-insensitive: "GetDocs" and "getdocs" both reach getDocs. Unknown names
        // are passed to getResponseNotFound with their original spelling.
        switch (subcommand.toLowerCase()) {
            case "getconfig":
                ret = getConfig(parsedJSONBody);
                break;
            case "getdata":
                ret = getData(parsedJSONBody);
                break;
            case "getdoc":
                ret = getDoc(parsedJSONBody);
                break;
            case "getdocs":
                ret = getDocs(parsedJSONBody);
                break;
            case "setconfig":
                ret = setConfig(parsedJSONBody);
                break;
            case "setdoc":
                ret = setDoc(parsedJSONBody);
                break;
            case "delconfig":
                ret = deleteConfig(parsedJSONBody);
                break;
            case "deldoc":
                ret = deleteDoc(parsedJSONBody);
                break;
            case "deldocs":
                ret = deleteDocs(parsedJSONBody);
                break;
            default:
                ret = getResponseNotFound(subcommand);
        }
        return ret;
    }

}
