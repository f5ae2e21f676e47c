/*
 * Routes web bridge analytics, consent and login commands to the tracking and auth modules reached
 * through the Application singleton, and answers each with a response map. handleSubCommand
 * lowercases the command name and dispatches to one private handler, and unknown names get the
 * not-found response. Handlers for optional modules first check whether the Application instance
 * implements that module's interface (ATInternet, INFOnline, Firebase) or whether the feature is
 * enabled (Usercentrics), and otherwise return an error map. Several handlers return an empty map
 * on success, and Matomo page views are posted to a handler with a one-second delay instead of
 * being tracked during the call.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuth;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.INFOnlineModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking;
import de.pelrivo.webapp.library.utils.AnalyticsHelper;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AnalyticsCommands extends SubCommandInterface {

    /**
     * Bundle keys used both to read the page view fields from the command data and to store them
     * in the Matomo page view message, so whatever reads that message must use the same keys.
     */
    public static final String MATOMO_PAGEVIEW_PATH = "path";
    public static final String MATOMO_PAGEVIEW_TITLE = "title";

    /**
     * Requires "page" and "chapter1" as strings, and a missing or non-string value for either
     * returns the missing-parameter response before anything is tracked. chapter2 and chapter3 are
     * optional and fall back to "" when absent or not strings.
     */
    private Map trackAtInternetView(Map commandData){
        Map<String, Object> responseMap = new HashMap<>();

        if (Application.getInstance() instanceof ATInternetModuleInterface){
            String page;
            if (commandData.containsKey("page") && commandData.get("page") instanceof String){
                page = convertToString(commandData.get("page"));
            }else{
                return getResponseMissingParameter();
            }

            String chapter1;
            if (commandData.containsKey("chapter1") && commandData.get("chapter1") instanceof String){
                chapter1 = convertToString(commandData.get("chapter1"));
            }else{
                return getResponseMissingParameter();
            }

            String chapter2;
            if (commandData.containsKey("chapter2") && commandData.get("chapter2") instanceof String){
                chapter2 = convertToString(commandData.get("chapter2"), "");
            }else{
                chapter2 = "";
            }

            String chapter3;
            if (commandData.containsKey("chapter3") && commandData.get("chapter3") instanceof String){
                chapter3 = convertToString(commandData.get("chapter3"), "");
            }else{
                chapter3 = "";
            }

            // customVars keys arrive as strings and are parsed into integer slots, so {"3": "abc"}
            // becomes 3 -> "abc". A key such as "x" fails to parse, and only that entry is
            // skipped; the request still succeeds.
            final HashMap<Integer, String> customVars = new HashMap<>();
            if (commandData.containsKey("customVars") && commandData.get("customVars") instanceof Map){
                Map<String, Object> customVarsTMP = (Map<String, Object>) commandData.get("customVars");
                if (customVarsTMP != null && customVarsTMP.keySet().size() > 0){

                    for (String key : customVarsTMP.keySet()){
                        try {
                            int customKey = Integer.parseInt(key);
                            customVars.put(customKey, convertToString(customVarsTMP.get(key)));
                        } catch (NumberFormatException e) {
                            String errMsg = "ATInternet customValue " + key + " is not a number";
                        }

                    }
                }
            }


            // Initialisation is checked on every call, so the first view after app start calls
            // initATInternetModule before the view is sent and later views skip it.
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()){
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }
            ((ATInternetModuleInterface) Application.getInstance()).atinternetTrackView(page, chapter1, chapter2, chapter3, customVars);
        }else{
            // Reached when the application does not implement the ATInternet interface; the
            // request is answered with an error map and nothing is tracked.
            responseMap.put("error", "400");
            responseMap.put("msg", "ATInternet not integrated in App");
        }
        return responseMap;
    }

    /**
     * Only "event" is required. Each "params" entry is copied into a Bundle with the put method
     * matching its runtime type (String, Integer, Double, Boolean, Float), and values of any other
     * type, such as nested maps, lists or Long, are left out.
     */
    private Map trackFirebaseEvent(Map commandData){

        if (Application.getInstance() instanceof FirebaseAnalyticsModuleInterface){
            String eventName;
            if (commandData.containsKey("event") && commandData.get("event") instanceof String){
                eventName = String.valueOf(commandData.get("event"));
            }else{
                return getResponseMissingParameter();
            }

            Bundle eventParams = new Bundle();
            if (commandData.containsKey("params") && commandData.get("params") instanceof Map){
                try{
                    Map<String, Object> commandParams = (Map<String, Object>) commandData.get("params");
                    if (commandParams != null && commandParams.keySet().size() > 0){
                        for(String key : commandParams.keySet()){
                            if (commandParams.get(key) instanceof String){
                                eventParams.putString(key, String.valueOf(commandParams.get(key)));
                            }else if (commandParams.get(key) instanceof Integer){
                                eventParams.putInt(key, (int)commandParams.get(key));
                            }else if (commandParams.get(key) instanceof Double){
                                eventParams.putDouble(key, (double)commandParams.get(key));
                            }else if (commandParams.get(key) instanceof Boolean){
                                eventParams.putBoolean(key, (boolean)commandParams.get(key));
                            }else if (commandParams.get(key) instanceof Float){
                                eventParams.putFloat(key, (float) commandParams.get(key));
                            }
                        }
                    }
                } catch (Exception e) {
                    // If copying params fails, the error is only printed and the event is still
                    // tracked with whatever parameters were copied before the failure.
                    e.printStackTrace();
                }
            }
            Application.getInstance().getFirebaseTracker().trackEvent(eventName, eventParams);
        }else{
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("error", "400");
            responseMap.put("msg", "App doesn't support Firebase Analytics");
            return responseMap;
        }
        // On success the base class empty response is returned rather than a fresh map, unlike the
        // ATInternet and INFOnline handlers.
        return getEmptyResponse();
    }

    private Map getDoNotTrackState(Map commandData){
        Map responseMap = new HashMap();
        // Any state other than DO_TRACK reports true, so "result" answers "is tracking disabled"
        // rather than "is tracking enabled".
        responseMap.put("result", (AnalyticsHelper.getGlobalDoNotTrack(generalHandler.mContext) != AnalyticsHelper.TrackingState.DO_TRACK));
        return responseMap;
    }

    private Map getQuantyooCredentials(Map commandData){
        // The optional "callback" name defaults to null and is passed through; the whole response
        // map comes from the Quantyoo tracker.
        String callback = convertToString(commandData.get("callback"), null);
        return Application.getInstance().getQuantyooTracker().getQuantyooCredentials(generalHandler.mContext, callback);
    }

    private Map getSteadyCredentials(Map commandData){
        // Same pattern as the Quantyoo credentials query: the optional callback is passed on, and
        // the response map is built entirely by SteadyAuth.
        String callback = convertToString(commandData.get("callback"), null);
        return Application.getInstance().getSteadyAuth().getSteadyCredentials(generalHandler.mContext, callback);
    }

    /**
     * Answers one of three query shapes, chosen by which key is present and in this order: "id"
     * returns one IAB vendor consent as "1" or "0", "vendorTyp" returns a list of vendor records
     * under "data", and neither returns the stored TC string under "consent".
     */
    private Map getUsercentricsConsent(Map commandData){

        if (!Application.getInstance().getUsercentrics().isEnabled()){
            return getFeatureNotImplementedResponse("Usercentrics");
        }

        Map map = new HashMap();

        if (commandData.containsKey("id")){
            Map CMPData = new HashMap<String, Object>();
            if (Application.getInstance().getUsercentrics().isEnabled()){
                CMPData = Application.getInstance().getUsercentrics().getIABVendorConsents(
                        DocumentStoreManager.getLocalDataStore());
            }
            // A null or empty consent map means no data is available yet, so the request fails as
            // a whole instead of reporting a missing consent.
            if (CMPData == null || CMPData.isEmpty())return getGenericErrorResponse();
            // Consents are stored under a prefixed key, so id 755 is looked up as
            // "usercentrix_consent_755"; an id with no such key is a generic error.
            String key = "usercentrix_consent_" + convertToInteger(commandData.get("id"));
            if (CMPData.containsKey(key)){
                // The boolean consent is sent to the web side as the string "1" or "0", not as a
                // JSON boolean.
                String str = convertToBoolean(CMPData.get(key), false) ? "1" : "0";
                map.put("consent", str);
            }else{
                return getGenericErrorResponse();
            }
        }else if (commandData.containsKey("vendorTyp")){
            //vendorTyp => iab
            //vendorTyp => non-iab
            String vendorTypTMP = convertToString(commandData.get("vendorTyp"));
            // Only "iab" and "non-iab" are accepted; anything else, including a missing or null
            // value, returns the wrong-value response.
            if (!StringUtils.equalsAny(vendorTypTMP, "iab", "non-iab"))return getResponseWrongParameterValue("vendorTyp");

            List vendorIds = null;
            // vendorIds is optional, but when it is present it must be a non-empty list; an empty
            // list is rejected instead of falling back to all vendors.
            if (commandData.containsKey("vendorIds")){
                if (commandData.get("vendorIds") instanceof List){
                    vendorIds = (List)commandData.get("vendorIds");
                }else{
                    return getResponseWrongParameterType("vendorIds", "Array/List");
                }
                if (vendorIds == null || vendorIds.isEmpty())return getResponseWrongParameterValue("vendorIds");
            }

            map = new HashMap();
            List responseData = new ArrayList();
            Map resultDataTMP;
            Map<String, Object> CMPData = Application.getInstance().getUsercentrics().getCmpVendorConsents(
                    vendorTypTMP, DocumentStoreManager.getLocalDataStore());

            // With ids given, each requested id yields exactly one entry in request order, and
            // unknown ids get an entry with error 404 and a message, so the client can match
            // results to its request.
            if (vendorIds != null && !vendorIds.isEmpty()){
                Map nodeHelperMap;
                for (String vendorId : (List<String>)vendorIds) {
                    nodeHelperMap = new HashMap();
                    if (CMPData.containsKey(vendorId) && CMPData.get(vendorId) instanceof Map){
                        resultDataTMP = (Map) CMPData.get(vendorId);
                        nodeHelperMap.put("id", vendorId);
                        if (resultDataTMP != null){
                            nodeHelperMap.putAll(resultDataTMP);
                        }else{
                            // A vendor whose record is null still gets an entry, with an empty
                            // name and consent false.
                            nodeHelperMap.put("name", "");
                            nodeHelperMap.put("consent", false);
                        }
                    }else{
                        nodeHelperMap.put("id", vendorId);
                        nodeHelperMap.put("error", 404);
                        nodeHelperMap.put("msg", "Vendor not found!");
                    }
                    responseData.add(nodeHelperMap);
                }
            }else{
                Map nodeHelperMap;
                // Without ids, every vendor whose value is a map is returned, and other entries
                // are skipped silently, unlike the 404 entries of the filtered branch.
                for (String vendorId : CMPData.keySet()){
                    nodeHelperMap = new HashMap();

                    if (CMPData.get(vendorId) instanceof Map){
                        resultDataTMP = (Map) CMPData.get(vendorId);
                        nodeHelperMap.put("id", vendorId);
                        if (resultDataTMP != null){
                            nodeHelperMap.putAll(resultDataTMP);
                        }else {
                            nodeHelperMap.put("name", "");
                            nodeHelperMap.put("consent", false);
                        }
                        responseData.add(nodeHelperMap);
                    }
                }
            }
            map.put("data", responseData);

        }else{
            // The fallback reads the IAB TCF consent string from settings; an empty or absent
            // value is reported as a generic error rather than as an empty consent.
            String vendorConsentTMP = SettingsHelper.getString(generalHandler.mContext, "IABTCF_TCString", "");
            if (StringUtils.isNotEmpty(vendorConsentTMP)){
                map.put("consent", vendorConsentTMP);
            }else{
                return getGenericErrorResponse();
            }
        }

        return map;
    }

    /**
     * Only "category" is required, and it is checked by key, not by type, so a non-string value is
     * converted instead of rejected. "comment" defaults to "". The module is initialised with the
     * handler's context on first use.
     */
    private Map trackInfonlineView(Map commandData){
        Map<String, Object> responseMap = new HashMap<>();

        if (Application.getInstance() instanceof INFOnlineModuleInterface){
            String category;
            if (commandData.containsKey("category")){
                category = convertToString(commandData.get("category"));
            }else{
                return getResponseMissingParameter();
            }

            String comment = "";
            if (commandData.containsKey("comment")){
                comment = convertToString(commandData.get("comment"), "");
            }

            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()){
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(generalHandler.mContext);
            }
            ((INFOnlineModuleInterface) Application.getInstance()).infonlineTrackView(category, comment);
        }else{
            responseMap.put("error", "400");
            responseMap.put("msg", "IVW not integrated in App");
        }
        return responseMap;
    }

    /**
     * Checks only that the "category" and "action" keys exist, not their values, then hands the
     * whole command map to the Matomo tracker, which reads the fields itself.
     */
    private Map trackMatomoEvent(Map commandData){

        Map<String, Object> responseData = new HashMap<>();

        boolean missingCategory = true;
        boolean missingAction = true;

        if (commandData.containsKey("category")){
            missingCategory = false;
        }

        if (commandData.containsKey("action")){
            missingAction = false;
        }

        if (missingCategory || missingAction){
            responseData.put("error", "400");
            responseData.put("msg", "category or action fields are missing!");
        }else{
            Application.getInstance().getMatomoTracker().matomoEvent(commandData);
        }

        return responseData;
    }

    /**
     * Does not track during the call: it posts a message holding the optional title and path,
     * delayed by 1000 ms, and returns an empty map at once, so the response cannot tell whether
     * tracking succeeded. Absent fields are left out of the Bundle instead of being set to empty
     * strings.
     */
    private Map trackMatomoPageView(Map commandData){

        Map<String, Object> responseData = new HashMap<>();

        Message message = Message.obtain(messageHandler);
        message.what = Constants.ACTION_ANALYTICS_MATOMO_PAGEVIEW;
        Bundle data = new Bundle();
        if (commandData.containsKey(MATOMO_PAGEVIEW_TITLE)){
            data.putString(MATOMO_PAGEVIEW_TITLE, convertToString(commandData.get(MATOMO_PAGEVIEW_TITLE)));
        }

        if (commandData.containsKey(MATOMO_PAGEVIEW_PATH)){
            data.putString(MATOMO_PAGEVIEW_PATH, convertToString(commandData.get(MATOMO_PAGEVIEW_PATH)));
        }
        message.setData(data);

        generalHandler.sendMessageDelayed(message, 1000);

        return responseData;
    }

    /**
     * The tracker itself decides whether the command map holds valid credentials. On success the
     * credentials are saved first and onQuantyooLogin is called after; both calls use the
     * application context, not the handler's context.
     */
    private Map handleQuantyooAuthentication(Map commandData){

        Map<String, Object> responseData = new HashMap<>();
        Context applicationContext = Application.getInstance().getApplicationContext();
        QuantyooTracking quantyooTracker = Application.getInstance().getQuantyooTracker();
        boolean credentialsInvalid = !quantyooTracker.areCredentialsValid(commandData);

        if (credentialsInvalid){
            responseData.put("error", "400");
            responseData.put("msg", "Invalid Request");
            return responseData;
        }

        quantyooTracker.saveQuantyooCredentials(applicationContext, commandData);
        quantyooTracker.onQuantyooLogin(applicationContext);

        return responseData;
    }

    /**
     * Requires a "params" map; its contents are forwarded unchecked to the tracker together with
     * the application context.
     */
    private Map trackQuantyooEvent(Map commandData){

        Map<String, Object> responseData = new HashMap<>();
        boolean credentialsInvalid = true;
        Map<String, Object> dataObj = null;

        if (commandData.containsKey("params") && commandData.get("params") instanceof Map){
            dataObj = (Map<String, Object>) commandData.get("params");
            credentialsInvalid = false;
        }

        if (credentialsInvalid || dataObj == null){
            responseData.put("error", "400");
            responseData.put("msg", "Invalid Request");
            return responseData;
        }

        Application.getInstance().getQuantyooTracker().fireGenericTrackingEvent(generalHandler.mContext.getApplicationContext(), dataObj);

        return responseData;
    }

    /**
     * onQuantyooLogout runs before the stored credentials are deleted, so the logout step still
     * has them available.
     */
    private Map quantyooLogout(Map commandData){
        QuantyooTracking quantyooTracker = Application.getInstance().getQuantyooTracker();
        quantyooTracker.onQuantyooLogout(generalHandler.mContext);
        quantyooTracker.deleteQuantyooCredentials(generalHandler.mContext);
        return getEmptyResponse();
    }

    /**
     * Requires the "v" key; its value is converted to a boolean and passed to AnalyticsHelper
     * together with the application instance and the handler's context.
     */
    private Map setDoNotTrack(Map commandData){
        if (commandData.containsKey("v")){
            AnalyticsHelper.setDoNotTrack(convertToBoolean(commandData.get("v")),
                    Application.getInstance(), generalHandler.mContext);
            return getEmptyResponse();
        }
        return getResponseMissingParameter();
    }

    /**
     * Same flow as the Quantyoo login: SteadyAuth checks the command map, and on success saves the
     * credentials before calling onSteadyLogin with the application context.
     */
    private Map handleSteadyAuthentication(Map commandData){
        Map<String, Object> responseData = new HashMap<>();
        Context applicationContext = Application.getInstance().getApplicationContext();
        SteadyAuth steadyAuth = Application.getInstance().getSteadyAuth();
        boolean credentialsInvalid = !steadyAuth.areCredentialsValid(commandData);

        if (credentialsInvalid){
            responseData.put("error", "400");
            responseData.put("msg", "Invalid Request");
            return responseData;
        }

        steadyAuth.saveSteadyCredentials(applicationContext, commandData);
        steadyAuth.onSteadyLogin(applicationContext);

        return responseData;
    }

    private Map steadyLogout(Map commandData){
        // Unlike quantyooLogout, only the logout hook is called here; nothing is deleted in this
        // handler.
        Application.getInstance().getSteadyAuth().onSteadyLogout(generalHandler.mContext);
        return getEmptyResponse();
    }

    @Override
    public Map<String, Object> handleSubCommand(String command, Map<String, Object> commandsData) {
        Map result;
        // Names are matched case-insensitively by lowercasing first, so "GetDoNotTrack" and
        // "getdonottrack" reach the same handler, and every case label must stay lowercase.
        switch (command.toLowerCase()){
            case "getdonottrack":
                result = getDoNotTrackState(commandsData);
                break;
            case "getusercentrixconsent":
                result = getUsercentricsConsent(commandsData);
                break;
            case "atinternetviewappeared":
                result = trackAtInternetView(commandsData);
                break;
            case "ivwviewappeared":
                result = trackInfonlineView(commandsData);
                break;
            case "firebaseevent":
                result = trackFirebaseEvent(commandsData);
                break;
            case "setdonottrack":
                result = setDoNotTrack(commandsData);
                break;
            case "getquantyoocredentials":
                result = getQuantyooCredentials(commandsData);
                break;
            case "quantyooevent":
                result = trackQuantyooEvent(commandsData);
                break;
            case "quantyoologout":
                result = quantyooLogout(commandsData);
                break;
            case "quantyooauthentication":
                result = handleQuantyooAuthentication(commandsData);
                break;
            case "matomopageview":
                result = trackMatomoPageView(commandsData);
                break;
            case "matomoevent":
                result = trackMatomoEvent(commandsData);
                break;
            case "getsteadycredentials":
                result = getSteadyCredentials(commandsData);
                break;
            case "steadyauthentication":
                result = handleSteadyAuthentication(commandsData);
                break;
            case "steadylogout":
                result = steadyLogout(commandsData);
                break;
            default:
                result = getResponseNotFound(command);
            break;
        }
        return result;
    }
}
