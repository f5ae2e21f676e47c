/*
 * Exposes BreakingPush channel subscription, configuration and notification-permission checks to
 * the web bridge. Each handler reads keys from the parsed JSON body and returns a map: empty on
 * success for writes, with "result" or the requested key for queries. Most handlers first check
 * BreakingPush.isInitialized. The subscription handlers answer an uninitialized library with error
 * "409" and a message, while getConfig and setConfig answer it with the missing-parameter
 * response. isPushPermissionEnabled can also report its result to JavaScriptDispatcher when a
 * callback is given.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.Manifest;
import android.os.Bundle;

import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.webapp.library.utils.PermissionHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PushCommands extends SubCommandInterface {

    /**
     * These strings are both reply-map keys and Bundle keys for the permission dispatch.
     */
    public static final String PUSH_KEY_PERMISSION_ENABLED_RESULT = "result";
    public static final String PUSH_KEY_PERMISSION_ENABLED_CALLBACK = "callback";

    // subscribe
    private Map subscribe(Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret = new HashMap<>();
        // Initialization is checked before any parameter, so an uninitialized library gives "409"
        // even for an empty body.
        if (!BreakingPush.getInstance().isInitialized()) {
            ret.put("error", "409");
            ret.put("msg", "BREAKING PUSH NOT INITIALISED");
            return ret;
        }
        // "channels" wins over "channel" when both are present. It must be a non-empty List, else
        // the reply is a generic error or a wrong-type error naming Array<String>.
        if (parsedJSONBody.containsKey("channels")) {
            if (parsedJSONBody.get("channels") instanceof List) {
                final List<String> channels = (List<String>) parsedJSONBody.get("channels");
                if (channels == null || channels.isEmpty()) {
                    return getGenericErrorResponseMap("'channels' is EMPTY!");
                }
                BreakingPush.getInstance().subscribeToPushChannels(channels);
            } else {
                return getResponseWrongParameterType("channels", "Array<String>");
            }
        } else if (parsedJSONBody.containsKey("channel")) {
            // A single channel is converted with "" as its fallback and passed on without an
            // emptiness check.
            String channel = convertToString(parsedJSONBody.get("channel"), "");
            BreakingPush.getInstance().subscribe(channel);
        } else {
            return getResponseMissingParameter();
        }

        // Success returns the empty map created at the top.
        return ret;
    }

    /**
     * PAYLOAD: channels:Array<String> or channel:String
     *
     * @param parsedJSONBody JSON Body Map
     * @return Map: [error: String/ERROR_CODE]
     */
    private Map unsubscribe(Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret = new HashMap<>();
        if (!BreakingPush.getInstance().isInitialized()) {
            ret.put("error", "409");
            ret.put("msg", "BREAKING PUSH NOT INITIALISED");
            return ret;
        }
        // Unsubscribing follows the same precedence and validation as subscribe, but calls the
        // unsubscribe methods.
        if (parsedJSONBody.containsKey("channels")) {
            if (parsedJSONBody.get("channels") instanceof List) {
                final List<String> channels = (List<String>) parsedJSONBody.get("channels");
                if (channels == null || channels.isEmpty()) {
                    return getGenericErrorResponseMap("'channels' is EMPTY!");
                }
                BreakingPush.getInstance().unsubscribeToPushChannels(channels);
            } else {
                return getResponseWrongParameterType("channels", "Array<String>");
            }
        } else if (parsedJSONBody.containsKey("channel")) {
            String channel = convertToString(parsedJSONBody.get("channel"), "");
            BreakingPush.getInstance().unSubscribe(channel);
        } else {
            return getResponseMissingParameter();
        }
        return ret;
    }

    /**
     * BooleanCHECK
     *
     * @param parsedJSONBody JSON Body Map
     * @return Map: [result: 0/1] or [error: String/ERROR_CODE]
     */
    private Map hasSubscribed(Map<String, Object> parsedJSONBody) {
        final Map<String, Object> ret = new HashMap<>();
        // Here the channel is validated before initialization, so a missing channel gives the
        // missing-parameter response even when BreakingPush is not ready.
        if (StringUtils.isNotEmpty(convertToString(parsedJSONBody.get("channel")))) {
            if (BreakingPush.getInstance().isInitialized()) {
                // The raw value is turned into text with String.valueOf before the lookup, so a
                // numeric 5 is matched as "5". The answer is the Integer 1 or 0, not a boolean.
                if (BreakingPush.getInstance().getSubscribedChannels().contains(String.valueOf(parsedJSONBody.get("channel")))) {
                    ret.put("result", 1);
                } else {
                    ret.put("result", 0);
                }
            } else {
                ret.put("error", "409");
                ret.put("msg", "BREAKING PUSH NOT INITIALISED");
            }
        } else {
            return getResponseMissingParameter();
        }
        return ret;
    }

    // get config
    private Map getConfig(Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret = new HashMap<>();
        if (parsedJSONBody != null && StringUtils.isNotEmpty(convertToString(parsedJSONBody.get("k")))) {
            if (BreakingPush.getInstance().isInitialized()) {
                // The value is returned under the requested key itself, for example k = "dk" gives
                // {dk: value}. A null value becomes "" so the key is always present.
                final String value = BreakingPush.getInstance().getConfiguration(String.valueOf(parsedJSONBody.get("k")));
                if (value != null) {
                    ret.put(String.valueOf(parsedJSONBody.get("k")), value);
                } else {
                    ret.put(String.valueOf(parsedJSONBody.get("k")), "");
                }
            } else {
                // An uninitialized library is reported with the missing-parameter response here,
                // not with "409".
                return getResponseMissingParameter();
            }
        } else {
            return getResponseMissingParameter();
        }
        return ret;
    }

    private Map setConfig(Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret = new HashMap<>();
        // Both "k" and "v" must convert to non-empty strings. For example, v = "" is rejected
        // before BreakingPush is checked.
        if (StringUtils.isNotEmpty(convertToString(parsedJSONBody.get("k"))) && StringUtils.isNotEmpty(convertToString(parsedJSONBody.get("v")))) {
            if (BreakingPush.getInstance().isInitialized()) {
                BreakingPush.getInstance().addConfiguration(String.valueOf(parsedJSONBody.get("k")), String.valueOf(parsedJSONBody.get("v")));
            } else {
                return getResponseMissingParameter();
            }
        } else {
            return getResponseMissingParameter();
        }
        return ret;
    }

    private Map getLastNotification(Map<String, Object> parsedJSONBody) {
        // The body is not read; the reply is always the successful response.
        return getResponseSuccessful();
    }

    /**
     * Always answers with a successful response
     *
     * @param parsedJSONBody JSON Body Map
     * @return successful response
     */
    private Map isPushEnabled(Map<String, Object> parsedJSONBody) {
        return getResponseSuccessful();
    }

    /**
     * Checks if the notification permission is granted
     *
     * @param parsedJSONBody JSON Body Map, optional callback:String
     * @return Object: [result: true/false]
     */
    private Map isPushPermissionEnabled(Map<String, Object> parsedJSONBody) {
        final Map<String, Object> metaRet = new HashMap<>();

        final Bundle msgParams = new Bundle();
        // The callback is optional. The permission result is written both to the Bundle for the
        // dispatcher and to the returned map, so the caller gets it directly either way.
        if (parsedJSONBody.containsKey(PUSH_KEY_PERMISSION_ENABLED_CALLBACK)) {
            String callback = convertToString(parsedJSONBody.get(PUSH_KEY_PERMISSION_ENABLED_CALLBACK));
            msgParams.putString(PUSH_KEY_PERMISSION_ENABLED_CALLBACK, callback);
        }
        // The check is for the POST_NOTIFICATIONS permission only, made through PermissionHelper
        // with generalHandler's context.
        if (PermissionHelper.getInstance().permissionGranted(generalHandler.mContext, Manifest.permission.POST_NOTIFICATIONS)) {
            msgParams.putBoolean(PUSH_KEY_PERMISSION_ENABLED_RESULT, true);
            metaRet.put(PUSH_KEY_PERMISSION_ENABLED_RESULT, true);
        } else {
            msgParams.putBoolean(PUSH_KEY_PERMISSION_ENABLED_RESULT, false);
            metaRet.put(PUSH_KEY_PERMISSION_ENABLED_RESULT, false);
        }

        // The dispatch happens only when a dispatcher instance exists and a callback was supplied;
        // the direct reply is returned in every case.
        if (JavaScriptDispatcher.getInstance() != null && parsedJSONBody.containsKey(PUSH_KEY_PERMISSION_ENABLED_CALLBACK)) {
            JavaScriptDispatcher.getInstance().dispatchPushPermission(msgParams);
        }

        return metaRet;
    }


    // ********************  INTERFACE   ******************** //

    @Override
    public Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret;
        // Subcommand names are lowercased before matching, for example "isPushPermissionEnabled"
        // becomes "ispushpermissionenabled"; unknown names get getResponseNotFound.
        switch (subcommand.toLowerCase()) {
            case "subscribe":
                ret = subscribe(parsedJSONBody);
                break;
            case "unsubscribe":
                ret = unsubscribe(parsedJSONBody);
                break;
            case "hassubscribed":
                ret = hasSubscribed(parsedJSONBody);
                break;
            case "setconfig":
                ret = setConfig(parsedJSONBody);
                break;
            case "getconfig":
                ret = getConfig(parsedJSONBody);
                break;
            case "getlastnotification":
                ret = getLastNotification(parsedJSONBody);
                break;
            case "ispushenabled":
                ret = isPushEnabled(parsedJSONBody);
                break;
            case "ispushpermissionenabled":
                ret = isPushPermissionEnabled(parsedJSONBody);
                break;
            default:
                ret = getResponseNotFound(subcommand);
        }
        return ret;
    }
}
