/*
 * Handles the "play" and "getstate" video sub-commands arriving over the web bridge. play
 * validates the url parameter, copies selected parameters into a Bundle and posts it as a message
 * to the messageHandler set through setHandler, answering {"action":"play"} at once without
 * waiting for playback. getstate reads the shared Player and PlayerBroker singletons and returns
 * the broker state while the current player reports video. Invalid input yields an "error" entry
 * holding the HTTP 400 code as a String.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerBroker;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VideoPlayerCommands extends SubCommandInterface {
    /**
     * These keys are read from the incoming parameters and reused unchanged as Bundle keys, so
     * renaming one changes both what the web side must send and what the message receiver reads.
     */
    public static final String VIDEOPLAYER_PLAY_SUBTITLE = "subtitle";
    public static final String VIDEOPLAYER_PLAY_PLAYLIST = "playlist";
    public static final String VIDEOPLAYER_PLAY_POS = "pos";
    public static final String VIDEOPLAYER_PLAY_URL = "url";
    public static final String VIDEOPLAYER_PLAY_TRACKING_TITLE = "trackingTitle";
    public static final String VIDEOPLAYER_PLAY_META_TITLE = "metaTitle";
    public static final String VIDEOPLAYER_PLAY_TAG = "tag";
    public static final String VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY = "trackingIVWCategory";
    public static final String PLAYER_PLAY_MATOMO_PARAMS = "matomoParameter";

    @Override
    public Map<String, Object> handleSubCommand(String command, Map<String, Object> optParams) {
        // Matching ignores case, e.g. "GetState" reaches getPlayerState, while the not-found
        // message echoes the original text; a null command throws NullPointerException here
        // instead of producing a 404 map.
        switch (command.toLowerCase()) {
            case "play":
                return playVideo(optParams);
            case "getstate":
                return getPlayerState(optParams);
            default:
                return getResponseNotFound(command);
        }
    }

    private Map getPlayerState(Map<String, Object> optParams) {
        Player player = Player.getInstance();
        Map returnMap = new HashMap();
        // Entries from the broker state are copied into a new map only while the shared Player
        // reports video; otherwise the result is just an "error" of "400" with no message.
        if (player.isVideo()) {
            returnMap.putAll(PlayerBroker.getInstance().getState());
        } else {
            returnMap.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return returnMap;
    }

    private Map playVideo(Map<String, Object> optParams) {
        Map returnMap = new HashMap();
        // A missing url converts to the empty string and fails the check below; a non-string value
        // is turned into its text first.
        String url = convertToString(optParams.get(VIDEOPLAYER_PLAY_URL));

        if (StringUtils.isNotEmpty(url) && isValidUrl(url)) {
            returnMap.put("action", "play");
            // The message targets messageHandler, so setHandler must have run; the returned map
            // only confirms that the request was queued, not that playback started.
            Message newShowVideoMessage = Message.obtain(messageHandler);
            // message code for starting playback
            newShowVideoMessage.what = Constants.ACTION_VIDEO_PLAYER_PLAY;
            Bundle data = new Bundle();
            data.putString(VIDEOPLAYER_PLAY_URL, url);

            // Unlike the String-only checks below, this accepts any value with non-empty text, so
            // a number 42 is stored as "42"; the later check rewrites the same key only for String
            // values.
            if (StringUtils.isNotEmpty(convertToString(optParams.get(VIDEOPLAYER_PLAY_TRACKING_TITLE)))) {
                data.putString(VIDEOPLAYER_PLAY_TRACKING_TITLE, convertToString(optParams.get(VIDEOPLAYER_PLAY_TRACKING_TITLE)));
            }
            if (optParams.containsKey(VIDEOPLAYER_PLAY_TAG) && optParams.get(VIDEOPLAYER_PLAY_TAG) instanceof String) {
                data.putString(VIDEOPLAYER_PLAY_TAG, (String) optParams.get(VIDEOPLAYER_PLAY_TAG));
            }
            if (optParams.containsKey(VIDEOPLAYER_PLAY_TRACKING_TITLE) && optParams.get(VIDEOPLAYER_PLAY_TRACKING_TITLE) instanceof String) {
                data.putString(VIDEOPLAYER_PLAY_TRACKING_TITLE, (String) optParams.get(VIDEOPLAYER_PLAY_TRACKING_TITLE));
            }
            if (optParams.containsKey(VIDEOPLAYER_PLAY_META_TITLE) && optParams.get(VIDEOPLAYER_PLAY_META_TITLE) instanceof String) {
                data.putString(VIDEOPLAYER_PLAY_META_TITLE, (String) optParams.get(VIDEOPLAYER_PLAY_META_TITLE));
            }
            if (optParams.containsKey(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) && optParams.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) instanceof String) {
                data.putString(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY, (String) optParams.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY));
            }
            if (optParams.containsKey(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) && optParams.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) instanceof String) {
                data.putString(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY, (String) optParams.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY));
            }
            // Bundle entries here are strings, so the parameter map is serialised to JSON text; a
            // non-Map value is dropped.
            if (optParams.containsKey(PLAYER_PLAY_MATOMO_PARAMS) && optParams.get(PLAYER_PLAY_MATOMO_PARAMS) instanceof Map) {
                data.putString(PLAYER_PLAY_MATOMO_PARAMS, JSONUtils.mapToJSON((Map) optParams.get(PLAYER_PLAY_MATOMO_PARAMS)));
            }
            data.putBoolean("isVideo", true);
            optParams.containsKey(VIDEOPLAYER_PLAY_PLAYLIST);
            newShowVideoMessage.setData(data);
            // The message is queued to the handler's thread and processed later.
            messageHandler.sendMessage(newShowVideoMessage);
        } else {
            returnMap.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return returnMap;
    }

}
