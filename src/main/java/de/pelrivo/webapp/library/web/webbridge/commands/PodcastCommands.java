/*
 * Handles podcast subscription requests from the web bridge. subscribe and unsubscribe need a
 * non-empty "podcast" id, pair it with the "dk" configuration value from BreakingPush, and queue a
 * background worker through KonsoleWorkManager; they reply with an empty map at once. The list and
 * query subcommands do nothing and reply with getEmptyResponse.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.webapp.library.workers.KonsoleWorkManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PodcastCommands extends SubCommandInterface {


    private Map subscribe(Map<String, Object> parsedJSONBody) {
        final HashMap<String, Object> ret = new HashMap<>();
        // Parameter {podcast: String: Podcast ID }
        if (StringUtils.isNotEmpty((String) parsedJSONBody.get("podcast"))) {

            // The worker gets a plain string map of "dk" and "podcastId", for example {dk:
            // <configured value>, podcastId: "42"}.
            final Map<String, String> params = new HashMap<>();
            params.put("dk", BreakingPush.getInstance().getConfiguration("dk"));
            params.put("podcastId", (String) parsedJSONBody.get("podcast"));

            // The worker is only queued here, so the empty map returned next means the request was
            // accepted, not that the subscription succeeded.
            KonsoleWorkManager.getInstance().addSubscribePodcastWorker(generalHandler.mContext, params);
            return ret;
        } else {
            return getResponseMissingParameter();
        }
    }

    private Map unsubscribe(Map<String, Object> parsedJSONBody) {
        final HashMap<String, Object> ret = new HashMap<>();
        // Parameter { podcast: String: Podcast ID}
        if (StringUtils.isNotEmpty((String) parsedJSONBody.get("podcast"))) {

            final Map<String, String> params = new HashMap<>();
            // Unsubscribing sends the same two keys as subscribe, so one worker input format
            // serves both directions.
            params.put("podcastId", (String) parsedJSONBody.get("podcast"));
            params.put("dk", BreakingPush.getInstance().getConfiguration("dk"));

            KonsoleWorkManager.getInstance().addUnsubscribePodcastWorker(generalHandler.mContext, params);
            return ret;
        } else {
            return getResponseMissingParameter();
        }
    }

    /**
     * These four subcommands ignore the body and always return getEmptyResponse.
     */
    private Map subscribeList(Map<String, Object> parsedJSONBody) {
        return getEmptyResponse();
    }

    private Map unsubscribeList(Map<String, Object> parsedJSONBody) {
        return getEmptyResponse();
    }

    private Map getSubscribed(Map<String, Object> parsedJSONBody) {
        return getEmptyResponse();
    }

    private Map isSubscribed(Map<String, Object> parsedJSONBody) {
        return getEmptyResponse();
    }

    // ********************  INTERFACE   ******************** //

    @Override
    public Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret;
        // Subcommand names are lowercased before matching; unknown names get getResponseNotFound.
        switch (subcommand.toLowerCase()) {
            case "subscribe":
                ret = subscribe(parsedJSONBody);
                break;
            case "unsubscribe":
                ret = unsubscribe(parsedJSONBody);
                break;
            case "subscribelist":
                ret = subscribeList(parsedJSONBody);
                break;
            case "unsubscribelist":
                ret = unsubscribeList(parsedJSONBody);
                break;
            case "getsubscribed":
                ret = getSubscribed(parsedJSONBody);
                break;
            case "issubscribed":
                ret = isSubscribed(parsedJSONBody);
                break;
            default:
                ret = getResponseNotFound(subcommand);
        }
        return ret;
    }
}
