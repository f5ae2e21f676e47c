/*
 * Turns player commands arriving from a web bridge into actions on the app's audio player.
 * handleSubCommand picks a private handler by the lowercased command name. Each handler gets the
 * request's parameter map and returns a new map as the response. Commands that change playback
 * post an Android Message with a Constants action code to the inherited messageHandler and return
 * at once, before the player has acted. Queries read synchronously from the PlayerBroker, Player,
 * TimerManager and local document store singletons. play, addToPlaylist and the playlist part of
 * play all build their player payload with buildPlayBundle.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzInterface;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerBroker;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The only fields are string constants, so handlers keep no state between calls beyond what the
 * singletons they consult hold. Across the handlers, success is mostly an empty map or an "action"
 * entry, and failure is an "error" entry holding an HTTP status code as a string or one of the
 * shared SubCommandInterface error responses.
 */
public class PlayerCommands extends SubCommandInterface {
    /**
     * Many PLAYER_PLAY_* values are both the key read from the request and the key written into
     * the play Bundle by buildPlayBundle. Changing one value therefore changes the web contract
     * and what the player message carries.
     */
    public static final String PLAYER_PLAY_URL = "url";
    public static final String PLAYER_PLAY_DOWNLOAD_ID = "downloadID";
    public static final String PLAYER_PLAY_POSITION = "pos";
    public static final String PLAYER_PLAY_POSITION_DTTS = "posDTTS";
    public static final String PLAYER_PLAY_META_TITLE = "metaTitle";
    public static final String PLAYER_PLAY_META_ARTIST = "metaArtist";
    public static final String PLAYER_PLAY_META_COVER = "metaCover";
    public static final String PLAYER_PLAY_META_URL = "metaUrl";
    public static final String PLAYER_PLAY_META_URL_TIMESTAMP = "<timestamp>";
    public static final String PLAYER_PLAY_TRACKING_TITLE = "trackingTitle";
    public static final String PLAYER_PLAY_TRACKING_IVW_CATEGORY = "trackingIVWCategory";
    public static final String PLAYER_PLAY_TRACKING_TAG = "tag";
    public static final String PLAYER_PLAY_QUANTYOO_PARAMS = "quantyooParameter";
    public static final String PLAYER_PLAY_MATOMO_PARAMS = "matomoParameter";
    public static final String PLAYER_PLAY_QUANTYOO_EVENT = "event";
    public static final String PLAYER_PLAY_QUANTYOO_URL = "url";
    public static final String PLAYER_PLAY_QUANTYOO_TYPE = "type";
    public static final String PLAYER_PLAY_QUANTYOO_GENRE = "genre";
    public static final String PLAYER_PLAY_QUANTYOO_MEDIA_SERIES_NAME = "media-series-name";
    public static final String PLAYER_PLAY_QUANTYOO_MEDIA_SERIES_EPISODE = "media-series-episode";
    public static final String PLAYER_PLAY_MATOMO_ACTION = "action";
    public static final String PLAYER_PLAY_MATOMO_CATEGORY = "category";
    public static final String PLAYER_PLAY_MATOMO_NAME = "name";
    public static final String PLAYER_PLAY_MATOMO_VALUE = "value";
    public static final String PLAYER_PLAY_PLAYBACK_SPEED = "playbackSpeed";
    public static final String PLAYER_PLAY_IS_SEEKABLE = "isSeekable";
    public static final String PLAYER_PLAY_LENGTH = "length";
    public static final String PLAYER_PLAY_MAX_BITRATE_PARAM = "maxBitrate";
    public static final String PLAYER_PLAY_PLAYLIST = "playlist";

    /**
     * buildPlayBundle copies withAdswizz and adswizzParameter from the request. play alone sets
     * handleAdswizzClientSideInsertion, after checking several conditions, and never takes it from
     * the request.
     */
    public static final String PLAYER_PLAY_WITH_ADSWIZZ = "withAdswizz";
    public static final String PLAYER_PLAY_ADSWIZZ_PARAMETER = "adswizzParameter";
    public static final String PLAYER_HANDLE_ADSWIZZ_CLIENT_SIDE_INSERTION = "handleAdswizzClientSideInsertion";
    public static final String PLAYER_PLAY_ADSWIZZ_PARAMETER_PRESTREAM_ZONEID = "prestreamZoneId";
    public static final String PLAYER_PLAY_ADSWIZZ_PARAMETER_PRESTREAM_COMPANIONZONE = "prestreamCompanionZoneId";
    public static final String PLAYER_PLAY_ADSWIZZ_PARAMETER_AD_SERVER = "adServer";

    public static final String PLAYER_VOLUME_KEY_VOLUME = "volume";

    public static final String PLAYER_TIMER_KEY_LENGTH = "length";
    /**
     * This has the same string as PLAYER_PLAYLIST_ITEM_LIST. getRememberedStateList and
     * addToPlaylist read it from the parameters of different commands, so the shared value does
     * not clash.
     */
    public static final String PLAYER_KEY_REMEMBER_STATE_LIST = "itemList";

    // remember playback position with timeout
    public static final String PLAYER_REMEMBER_LAS_POS = "rememberLastPos";
    /**
     * buildPlayBundle copies this into the play Bundle as an int when present.
     */
    public static final String PLAYER_REMEMBER_TIMEOUT = "rememberTimeout";

    // Playlist & control functions
    public static final String PLAYER_HIDE_PREV_NEXT_BUTTONS = "hidePrevNextButtons";
    public static final String PLAYER_PLAYLIST_ITEM_LIST = "itemList";
    public static final String PLAYER_PLAYLIST_ITEM = "item";
    public static final String PLAYER_PLAYLIST_PARAM = "playlist";
    public static final String PLAYER_PLAYLIST_POSITION = "position";
    public static final String PLAYER_PLAYLIST_MOVE_ITEM_POSITION = "itemPosition";
    public static final String PLAYER_PLAYLIST_MOVE_TARGET_POSITION = "targetPosition";

    /**
     * Copies the broker's result into a fresh map, so later changes to the response never reach
     * the map PlayerBroker returned. The same pattern is used by every other getter that reads
     * from the broker.
     */
    private Map canSeek(Map params) {
        Map response = new HashMap();
        response.putAll(PlayerBroker.getInstance().canSeek());
        return response;
    }

    /**
     * The request gives volume as a fraction of the music stream's maximum. Without the "volume"
     * key nothing changes and success is still returned.
     */
    private Map setVolume(Map params) {
        if (params.containsKey(PLAYER_VOLUME_KEY_VOLUME)) {
            AudioManager audioMgr = (AudioManager) generalHandler.mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioMgr == null) {
                return SubCommandInterface.getGenericErrorResponse();
            }

            // The fraction is scaled by the device maximum and truncated. Example: maximum 15 and
            // volume 0.5 give (int) 7.5 = 7. Math.min caps values above 1.0, so 1.4 gives 21,
            // which is capped to 15.
            double volume = SubCommandInterface.convertToDouble(params.get(PLAYER_VOLUME_KEY_VOLUME));
            audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, Math.min((int) (volume * audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
        }
        return SubCommandInterface.getResponseSuccessful();
    }

    /**
     * Returns the current music volume as a fraction of the maximum, the inverse of setVolume's
     * scaling. Because setVolume truncates, a round trip can drift down: setting 0.5 with maximum
     * 15 stores 7, which reads back as about 0.467.
     */
    private Map getVolume(Map params) {
        AudioManager audioMgr = (AudioManager) generalHandler.mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        int currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        double ratio = (double) (currentVolume) / maxVolume;
        Map response = new HashMap();
        response.put(PLAYER_VOLUME_KEY_VOLUME, ratio);
        return response;
    }

    /**
     * The "stop" action in the response only confirms the request was queued. The player stops
     * when messageHandler processes ACTION_PLAYER_STOP.
     */
    private Map stop(Map params) {
        Map response = new HashMap();
        response.put("action", "stop");
        this.messageHandler.sendEmptyMessage(Constants.ACTION_PLAYER_STOP);

        return response;
    }

    private Map setSleepTimer(Map params) {
        HashMap response = new HashMap();

        // The length is in seconds and must be above 60. A missing or unparsable value becomes -1
        // and is rejected below.
        int sleepTimerInSeconds = convertToInteger(params.get(PLAYER_TIMER_KEY_LENGTH), -1);

        // sleep timer must be greater than 60
        if (sleepTimerInSeconds > 60) {
            // Message.obtain reuses a pooled Message already bound to messageHandler. what tells
            // the handler which player action to run.
            Message msg = Message.obtain(messageHandler);
            msg.what = Constants.ACTION_PLAYER_SET_SLEEP_TIMER;
            // The seconds travel in arg1. Success is an empty map.
            msg.arg1 = sleepTimerInSeconds;
            messageHandler.sendMessage(msg);

        } else {
            return SubCommandInterface.getGenericErrorResponse();
        }

        return response;
    }

    /**
     * Without the key the response is an error "400". With the key present but not convertible,
     * the message still goes out with arg1 set to Integer.MIN_VALUE. buildPlayBundle uses the same
     * default for this key.
     */
    private Map setMaxBitrate(Map params) {
        Map response = new HashMap();

        if (params.containsKey(PLAYER_PLAY_MAX_BITRATE_PARAM)) {
            Message msg = Message.obtain(messageHandler);
            msg.what = Constants.ACTION_PLAYER_SET_MAX_BITRATE;
            msg.arg1 = convertToInteger(params.get(PLAYER_PLAY_MAX_BITRATE_PARAM), Integer.MIN_VALUE);
            messageHandler.sendMessage(msg);

        } else {
            response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return response;
    }

    /**
     * Rejects the request with "400" when no Player instance exists or the speed key is missing.
     */
    private Map setPlaybackSpeed(Map params) {
        Map response = new HashMap();

        if (Player.getInstance() == null || !params.containsKey(PLAYER_PLAY_PLAYBACK_SPEED)) {
            response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        } else {
            Message msg = Message.obtain(messageHandler);
            msg.what = Constants.ACTION_PLAYER_SET_PLAYBACK_SPEED;
            // The speed is fractional, so it travels in obj instead of the int arg1 field used by
            // setSleepTimer and setMaxBitrate.
            msg.obj = convertToFloat(params.get(PLAYER_PLAY_PLAYBACK_SPEED));
            messageHandler.sendMessage(msg);

        }
        return response;
    }

    /**
     * Reports the seconds left on an active sleep timer under "sec", or -1 when none is active.
     * Any exception during the lookup gives the generic error response instead.
     */
    private Map getSleepTimer(Map params) {
        Map response = new HashMap();

        try {

            if (TimerManager.getInstance().isPlayerTimerActive(generalHandler.mContext)) {
                // The stored value is the end time in epoch milliseconds. Example: an end time
                // 90,500 ms ahead gives 90.5. A timer already past its end would go negative, so
                // it is floored at -1.0. This branch puts a double and the inactive branch an
                // integer -1.
                response.put("sec", Math.max(-1.0, (TimerManager.getInstance().getTimerFromSharedPrefs(generalHandler.mContext) - System.currentTimeMillis()) / 1000.0));
            } else {
                response.put("sec", -1);
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return SubCommandInterface.getGenericErrorResponse();
    }

    /**
     * Fire-and-forget: the empty response only means the removal message was queued.
     */
    private Map removeSleepTimer(Map params) {
        HashMap response = new HashMap();
        this.messageHandler.sendEmptyMessage(Constants.ACTION_PLAYER_REMOVE_SLEEP_TIMER);
        return response;
    }

    /**
     * play also calls this handler when a request carries no playable source, so a change here
     * affects that path too.
     */
    private Map resume(Map params) {
        Map response = new HashMap();
        response.put("action", "resume");
        this.messageHandler.sendEmptyMessage(Constants.ACTION_PLAYER_RESUME);

        return response;
    }

    private Map pause(Map params) {
        Map response = new HashMap();
        response.put("action", "pause");
        this.messageHandler.sendEmptyMessage(Constants.ACTION_PLAYER_PAUSE);

        return response;
    }

    /**
     * Sends the playlist index under the Bundle key "position". A missing position returns the
     * missing-parameter response and posts nothing.
     */
    private Map removeFromPlaylist(Map params) {
        HashMap response = new HashMap();
        Message msg = Message.obtain(messageHandler);
        msg.what = Constants.ACTION_PLAYER_REMOVE_PLAYLIST_ITEM;
        Bundle bundle = new Bundle();

        if (params.get(PLAYER_PLAYLIST_POSITION) == null) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        bundle.putInt("position", convertToInteger(params.get(PLAYER_PLAYLIST_POSITION)));
        msg.setData(bundle);
        messageHandler.sendMessage(msg);

        return response;
    }

    /**
     * The only handler that takes no parameters. Without the cast feature it answers "400" and
     * posts no message.
     */
    private Map showCastDialog() {
        Map response = new HashMap();

        if (KonsoleCast.getInstance().isCastFeatureEnabled()) {
            this.messageHandler.sendEmptyMessage(Constants.ACTION_PLAYER_SHOW_CAST_DIALOG);
        } else {
            response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return response;
    }

    private Map clearPlaylist(Map params) {
        HashMap response = new HashMap();

        this.messageHandler.sendEmptyMessage(Constants.ACTION_PLAYER_CLEAR_PLAYLIST);
        return response;
    }

    /**
     * An empty map means the player service is bound. Otherwise the response carries error "404".
     */
    private Map isPlayerConnected(Map params) {
        Map response = new HashMap();

        if (Player.getInstance().isServiceBound()) {
            return response;
        }
        response.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
        return response;
    }

    private Map getRememberedState(Map params) {
        return loadRememberedState(params);
    }

    /**
     * Expects "itemList" to be a list of maps, each holding a url and/or downloadID as
     * getRememberedState would take them. Results come back under "data" in the same order. An
     * entry with no stored or still-valid state yields an empty map, so positions stay aligned
     * with the request.
     */
    private Map getRememberedStateList(Map params) {
        Map response = new HashMap();
        if (params.containsKey(PLAYER_KEY_REMEMBER_STATE_LIST) && params.get(PLAYER_KEY_REMEMBER_STATE_LIST) instanceof List) {
            List paramList = (List) params.get(PLAYER_KEY_REMEMBER_STATE_LIST);

            if (paramList == null) {
                response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
                return response;
            }

            List returnList = new ArrayList();
            Iterator iterator = paramList.iterator();
            while (iterator.hasNext()) {
                // Each element is cast to Map, so a list element of any other type makes this cast
                // throw.
                Map stateMap = (Map) iterator.next();
                Map o = loadRememberedState(stateMap);
                returnList.add(o);
            }
            response.put("data", returnList);
        } else {
            response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }

        return response;
    }

    /**
     * An absent, negative or unparsable position returns the whole playlist. A position of 0 or
     * more returns only that entry.
     */
    private Map getPlaylist(Map params) {
        Map response = new HashMap();

        int position = -1;
        if (params.get(PLAYER_PLAYLIST_POSITION) != null) {
            position = convertToInteger(params.get(PLAYER_PLAYLIST_POSITION), -1);
        }

        if (position >= 0) {
            // Example: position "2" returns the broker's item at index 2. A null or empty result,
            // such as an index past the end, becomes the generic error.
            Map map = PlayerBroker.getInstance().getPlaylistItemAt(position);
            if (map != null && !map.isEmpty()) {
                response.putAll(map);
            } else {
                return SubCommandInterface.getGenericErrorResponse();
            }
        } else {
            response.putAll(PlayerBroker.getInstance().getPlayerPlaylist());
        }
        return response;
    }

    /**
     * Unlike removeFromPlaylist, a missing position here yields the generic error rather than the
     * missing-parameter response. An unparsable value is posted as -1.
     */
    private Map startSpecificPlaylistItem(Map params) {
        HashMap response = new HashMap();
        Message msg = Message.obtain(messageHandler);
        msg.what = Constants.ACTION_PLAYER_START_SPECIFIC_PLAYLIST_ITEM;
        Bundle bundle = new Bundle();

        if (params.get(PLAYER_PLAYLIST_POSITION) == null) {
            return SubCommandInterface.getGenericErrorResponse();
        }
        bundle.putInt("position", convertToInteger(params.get(PLAYER_PLAYLIST_POSITION), -1));
        msg.setData(bundle);
        messageHandler.sendMessage(msg);

        return response;
    }

    /**
     * Adds one item under "item" or several under "itemList". "item" wins when both are present.
     * Position defaults to -1 when absent and is passed on as given.
     */
    private Map addToPlaylist(Map params) {
        HashMap response = new HashMap();
        Message msg = Message.obtain(messageHandler);
        msg.what = Constants.ACTION_PLAYER_ADD_PLAYLIST_ITEM;
        Bundle bundle = new Bundle();
        ArrayList<PlaylistMediaItem> playlist = new ArrayList<>();

        int position = -1;
        if (params.get(PLAYER_PLAYLIST_POSITION) != null) {
            position = convertToInteger(params.get(PLAYER_PLAYLIST_POSITION));
        }
        bundle.putInt("position", position);

        if (params.get(PLAYER_PLAYLIST_ITEM) instanceof Map) {
            Map playlistItem = (Map) params.get(PLAYER_PLAYLIST_ITEM);
            // A single item without a non-empty url rejects the whole command before anything is
            // posted.
            if (!StringUtils.isNotEmpty(convertToString(playlistItem.get(PLAYER_PLAY_URL)))) {
                return SubCommandInterface.getGenericErrorResponse();
            }
            Bundle map = buildPlayBundle(playlistItem);
            JSONObject json = Utils.bundleToJSON(map);
            // excludeFieldsWithoutExposeAnnotation fills only the PlaylistMediaItem fields marked
            // @Expose from the bundle's JSON form. The full Bundle is then attached as playBundle,
            // so the player keeps every play option even where no exposed field matches.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
            PlaylistMediaItem playlistMediaItem = gson.fromJson(json.toString(), PlaylistMediaItem.class);
            playlistMediaItem.playBundle = map;
            playlist.add(playlistMediaItem);

        } else if (params.get(PLAYER_PLAYLIST_ITEM_LIST) instanceof List) {

            List itemList = (List) params.get(PLAYER_PLAYLIST_ITEM_LIST);
            Iterator iterator = itemList.iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                // List elements that are not maps are skipped silently. A map without a url aborts
                // the whole command, so no earlier valid items are added either.
                if (item instanceof Map) {
                    Map playlistItem = (Map) item;
                    if (StringUtils.isNotEmpty(convertToString(playlistItem.get(PLAYER_PLAY_URL)))) {
                        Bundle map = buildPlayBundle(playlistItem);
                        JSONObject json = Utils.bundleToJSON(map);
                        Gson gson = new GsonBuilder()
                                .excludeFieldsWithoutExposeAnnotation()
                                .create();
                        PlaylistMediaItem playlistMediaItem = gson.fromJson(json.toString(), PlaylistMediaItem.class);
                        playlistMediaItem.playBundle = map;
                        playlist.add(playlistMediaItem);

                    } else {
                        return SubCommandInterface.getGenericErrorResponse();
                    }
                }
            }
        }
        // Posted even when neither key was usable, in which case the handler gets an empty list.
        bundle.putSerializable("playlist", playlist);
        msg.setData(bundle);
        messageHandler.sendMessage(msg);

        return response;
    }

    /**
     * Moves the entry at itemPosition to targetPosition. The bounds check reads the current
     * playlist size from PlayerBroker at request time.
     */
    private Map movePlaylistItem(Map params) {
        HashMap response = new HashMap();
        Message msg = Message.obtain(messageHandler);
        msg.what = Constants.ACTION_PLAYER_MOVE_PLAYLIST_ITEM;
        Bundle bundle = new Bundle();

        if (params.get(PLAYER_PLAYLIST_MOVE_ITEM_POSITION) == null || params.get(PLAYER_PLAYLIST_MOVE_TARGET_POSITION) == null) {
            return SubCommandInterface.getResponseMissingParameter();
        }

        int size = PlayerBroker.getInstance().getPlaylistSize();
        int itemPos = convertToInteger(params.get(PLAYER_PLAYLIST_MOVE_ITEM_POSITION));
        int targetPos = convertToInteger(params.get(PLAYER_PLAYLIST_MOVE_TARGET_POSITION));
        // targetPos may equal the size (one past the last index), while itemPos must be a real
        // index. Example: with 3 items, itemPos 2 → targetPos 3 passes, and itemPos 3 is rejected.
        // An empty playlist always fails.
        if (size <= 0 || itemPos >= size || targetPos > size) {
            return SubCommandInterface.getGenericErrorResponse();
        }

        bundle.putInt("itemPosition", itemPos);
        bundle.putInt("targetPosition", targetPos);
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
        return response;
    }

    /**
     * Supports three seek forms. "toDTTS" takes priority and returns early. "toTime" and
     * "relative" may both be set, and the message carries both values.
     */
    private Map seek(Map params) {
        Map response = new HashMap();
        response.put("action", "seek");

        Message msg = Message.obtain(messageHandler);
        msg.what = Constants.ACTION_PLAYER_SEEK;
        Bundle bundle = new Bundle();

        if (params.containsKey("toDTTS")) {
            long toDTTS = convertToLong(params.get("toDTTS"));
            // The request gives seconds and the bundle carries milliseconds, the same ×1000
            // applied to posDTTS in buildPlayBundle. Example: 1700 becomes 1,700,000.
            bundle.putLong("toDTTS", toDTTS * 1000);

            // the position is not known until the seek has been performed
            response.put("position", -1L);
            response.put("message", "Unfortunately, the updated 'position' after seek can't be delivered immediately with this response");

            msg.setData(bundle);
            messageHandler.sendMessage(msg);
            return response;
        }

        if (params.containsKey("toTime")) {
            int toTime = convertToInteger(params.get("toTime"));
            bundle.putInt("toTime", toTime);
            // Reads the value back from the bundle, so the response echoes exactly the int the
            // message carries.
            response.put("position", bundle.get("toTime"));
        }

        if (params.containsKey("relative")) {
            int relativeSeek = convertToInteger(params.get("relative"));
            bundle.putInt("relative", relativeSeek);
            // The position is predicted from the broker's current position. Example: at 40 s with
            // relative -10 the response says 30. When toTime is also given, this prediction
            // replaces the toTime value in the response.
            response.put("position", PlayerBroker.getInstance().getCurrentPositionInSeconds() + relativeSeek);
        }

        // With none of the three keys, an empty bundle is still posted and the response has no
        // "position".
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
        return response;
    }

    private Map seekToLive(Map params) {
        Map response = new HashMap();
        response.put("action", "goLive");
        this.messageHandler.sendEmptyMessage(Constants.ACTION_PLAYER_GO_LIVE);

        return response;
    }

    private Map getPlaybackSpeed(Map params) {
        Map response = new HashMap();
        response.putAll(PlayerBroker.getInstance().getPlaybackSpeed());
        return response;
    }

    /**
     * Adds the current media's tag on top of the broker state. With no current media the response
     * has no "tag" key.
     */
    private Map getState(Map params) {
        Map response = new HashMap();
        response.putAll(PlayerBroker.getInstance().getState());

        ExoPlayerService.MediaInfos mediaInfos = Player.getInstance().getCurrentMediaInfos();
        if (mediaInfos != null) {
            response.put("tag", mediaInfos.getTag());
        }
        return response;
    }

    private Map getStatus(Map params) {
        Map response = new HashMap();
        response.putAll(PlayerBroker.getInstance().getStatus());
        return response;
    }

    private Map getCurrentPlaylistItem(Map params) {
        Map response = new HashMap();
        response.putAll(PlayerBroker.getInstance().getCurrentPlaylistItem());
        return response;
    }

    private Map playNext(Map params) {
        HashMap response = new HashMap();
        this.messageHandler.sendEmptyMessage(Constants.ACTION_PLAYER_START_NEXT_PLAYLIST_ITEM);
        return response;
    }

    private Map playPrevious(Map params) {
        HashMap response = new HashMap();
        this.messageHandler.sendEmptyMessage(Constants.ACTION_PLAYER_START_PREVIOUS_PLAYLIST_ITEM);
        return response;
    }

    /**
     * Starts new playback or falls back to resume. Playback starts when the url is valid, or when
     * the url is empty and a downloadID is given. A non-empty but invalid url falls back even when
     * a downloadID is given, and so does a request with neither url nor downloadID.
     */
    private Map play(Map params) {
        Map response = new HashMap();

        // With U = non-empty url, V = valid url and D = non-empty downloadID, this condition is
        // (!U || !V) && (!D || U). Example: {"url":"x","downloadID":"7"} with an invalid "x" gives
        // true && true, so it resumes. {"downloadID":"7"} gives true && false, so it plays.
        if ((!StringUtils.isNotEmpty(convertToString(params.get(PLAYER_PLAY_URL))) || !isValidUrl(convertToString(params.get(PLAYER_PLAY_URL)))) &&
                (!StringUtils.isNotEmpty(convertToString(params.get(PLAYER_PLAY_DOWNLOAD_ID))) ||
                        StringUtils.isNotEmpty(convertToString(params.get(PLAYER_PLAY_URL))))) {
            boolean isCastDeviceConnected = KonsoleCast.getInstance().isCastDeviceConnected();
            // Resuming needs something to resume: current local media or a connected cast device.
            // Otherwise the answer is "400".
            if (Player.getInstance().getCurrentMediaInfos() == null && !isCastDeviceConnected) {
                response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
            } else {
                response = resume(params);
            }

        } else {
            response.put("action", "play");
            Message msg = Message.obtain(messageHandler);
            msg.what = Constants.ACTION_PLAYER_PLAY;
            Bundle bundle = buildPlayBundle(params);

            // Each entry of an optional "playlist" list becomes a PlaylistMediaItem the same way
            // as in addToPlaylist, but entries here are not checked for a url. An empty list adds
            // no "playlist" key.
            if (params.containsKey(PLAYER_PLAY_PLAYLIST) && params.get(PLAYER_PLAY_PLAYLIST) instanceof List) {
                List<Map> playlistParam = (List) params.get(PLAYER_PLAY_PLAYLIST);
                if (playlistParam != null && playlistParam.size() >= 1) {
                    ArrayList<PlaylistMediaItem> playlist = new ArrayList<>();
                    for (Map playlistItem : playlistParam) {
                        Bundle map = buildPlayBundle(playlistItem);
                        JSONObject json = Utils.bundleToJSON(map);
                        Gson gson = new GsonBuilder()
                                .excludeFieldsWithoutExposeAnnotation()
                                .create();
                        PlaylistMediaItem playlistMediaItem = gson.fromJson(json.toString(), PlaylistMediaItem.class);
                        playlistMediaItem.playBundle = map;
                        playlist.add(playlistMediaItem);
                    }
                    bundle.putSerializable("playlist", playlist);
                }
            }

            // buildPlayBundle stored the adswizz parameters as a JSON string, so they are parsed
            // back into a map to read the prestream zone.
            Map adswizzParam = JSONUtils.JSONToMap(bundle.getString(PLAYER_PLAY_ADSWIZZ_PARAMETER));
            if (adswizzParam != null && !adswizzParam.isEmpty()) {
                String prestreamZoneId = convertToString(adswizzParam.get(PLAYER_PLAY_ADSWIZZ_PARAMETER_PRESTREAM_ZONEID), "");
                AdswizzInterface adswizz = Application.getInstance().getAdswizz();
                // Client-side ad insertion is flagged only when all four hold: the request asked
                // for adswizz, the adswizz interface is enabled, it supports client-side
                // insertion, and a prestream zone id is set.
                if (bundle.getBoolean(PLAYER_PLAY_WITH_ADSWIZZ) && adswizz.isAdswizzEnabled() && adswizz.hasClientSideInsertion() && StringUtils.isNotEmpty(prestreamZoneId)) {
                    bundle.putBoolean(PLAYER_HANDLE_ADSWIZZ_CLIENT_SIDE_INSERTION, true);
                }
            }

            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
        return response;
    }

    /**
     * Copies only the keys present in playParam into a Bundle and converts each to the type the
     * player side reads. withAdswizz and isVideo are always written, so a consumer can read them
     * without a presence check.
     */
    private Bundle buildPlayBundle(Map playParam) {
        Bundle bundle = new Bundle();

        if (playParam.containsKey(PLAYER_PLAY_URL)) {
            bundle.putString("url", convertToString(playParam.get(PLAYER_PLAY_URL)));
        }
        if (playParam.containsKey(PLAYER_PLAY_DOWNLOAD_ID)) {
            bundle.putString("downloadID", convertToString(playParam.get(PLAYER_PLAY_DOWNLOAD_ID)));
        }

        boolean isPosSet = false;
        if (playParam.containsKey(PLAYER_PLAY_POSITION_DTTS)) {
            // Positions arrive in seconds and are stored in milliseconds. A posDTTS that converts
            // to 0 or less counts as unset.
            long posDTTS = convertToLong(playParam.get(PLAYER_PLAY_POSITION_DTTS)) * 1000L;
            if (posDTTS > 0) {
                bundle.putLong("posDTTS", posDTTS);
                isPosSet = true;
            }
        }
        // pos is used only when no positive posDTTS was stored. Example: posDTTS 0 and pos 12 give
        // pos 12000. posDTTS 5 gives posDTTS 5000 and drops pos.
        if (!isPosSet && playParam.containsKey(PLAYER_PLAY_POSITION)) {
            long position = convertToLong(playParam.get(PLAYER_PLAY_POSITION)) * 1000L;
            bundle.putLong("pos", position);
        }

        if (playParam.containsKey(PLAYER_PLAY_META_TITLE)) {
            bundle.putString("metaTitle", convertToString(playParam.get(PLAYER_PLAY_META_TITLE)));
        }
        if (playParam.containsKey(PLAYER_PLAY_META_ARTIST)) {
            bundle.putString("metaArtist", convertToString(playParam.get(PLAYER_PLAY_META_ARTIST)));
        }
        if (playParam.containsKey(PLAYER_PLAY_META_COVER)) {
            bundle.putString("metaCover", convertToString(playParam.get(PLAYER_PLAY_META_COVER)));
        }

        // Nested tracking maps are stored as JSON strings, because a Bundle cannot hold an
        // arbitrary Map. A value under these keys that is not a map is ignored.
        if (playParam.containsKey(PLAYER_PLAY_QUANTYOO_PARAMS) && playParam.get(PLAYER_PLAY_QUANTYOO_PARAMS) instanceof Map) {
            bundle.putString(PLAYER_PLAY_QUANTYOO_PARAMS, JSONUtils.mapToJSON((Map) playParam.get(PLAYER_PLAY_QUANTYOO_PARAMS)));
        }
        if (playParam.containsKey(PLAYER_PLAY_MATOMO_PARAMS) && playParam.get(PLAYER_PLAY_MATOMO_PARAMS) instanceof Map) {
            bundle.putString(PLAYER_PLAY_MATOMO_PARAMS, JSONUtils.mapToJSON((Map) playParam.get(PLAYER_PLAY_MATOMO_PARAMS)));
        }
        // metaUrl is copied only when it passes isValidUrl. An invalid value is dropped, not
        // rejected.
        if (playParam.containsKey(PLAYER_PLAY_META_URL) && PlayerCommands.isValidUrl(convertToString(playParam.get(PLAYER_PLAY_META_URL)))) {
            bundle.putString(PLAYER_PLAY_META_URL, convertToString(playParam.get(PLAYER_PLAY_META_URL)));
        }

        if (playParam.containsKey(PLAYER_PLAY_TRACKING_TITLE)) {
            bundle.putString(PLAYER_PLAY_TRACKING_TITLE, convertToString(playParam.get(PLAYER_PLAY_TRACKING_TITLE)));
        }
        if (playParam.containsKey(PLAYER_REMEMBER_LAS_POS)) {
            bundle.putBoolean(PLAYER_REMEMBER_LAS_POS, convertToBoolean(playParam.get(PLAYER_REMEMBER_LAS_POS)));
        }
        if (playParam.containsKey(PLAYER_PLAY_PLAYBACK_SPEED)) {
            bundle.putFloat(PLAYER_PLAY_PLAYBACK_SPEED, convertToFloat(playParam.get(PLAYER_PLAY_PLAYBACK_SPEED)));
        }
        if (playParam.containsKey(PLAYER_REMEMBER_TIMEOUT)) {
            bundle.putInt(PLAYER_REMEMBER_TIMEOUT, convertToInteger(playParam.get(PLAYER_REMEMBER_TIMEOUT)));
        }
        if (playParam.containsKey(PLAYER_PLAY_TRACKING_TAG)) {
            bundle.putString(PLAYER_PLAY_TRACKING_TAG, convertToString(playParam.get(PLAYER_PLAY_TRACKING_TAG)));
        }
        if (playParam.containsKey(PLAYER_PLAY_TRACKING_IVW_CATEGORY)) {
            bundle.putString(PLAYER_PLAY_TRACKING_IVW_CATEGORY, convertToString(playParam.get(PLAYER_PLAY_TRACKING_IVW_CATEGORY)));
        }
        if (playParam.containsKey(PLAYER_PLAY_IS_SEEKABLE)) {
            bundle.putBoolean(PLAYER_PLAY_IS_SEEKABLE, convertToBoolean(playParam.get(PLAYER_PLAY_IS_SEEKABLE)));
        }

        if (playParam.containsKey(PLAYER_PLAY_WITH_ADSWIZZ)) {
            bundle.putBoolean(PLAYER_PLAY_WITH_ADSWIZZ, convertToBoolean(playParam.get(PLAYER_PLAY_WITH_ADSWIZZ)));
        } else {
            // Writing false explicitly keeps the getBoolean check in play independent of whether
            // the request mentioned adswizz.
            bundle.putBoolean(PLAYER_PLAY_WITH_ADSWIZZ, false);
        }
        if (playParam.containsKey(PLAYER_PLAY_ADSWIZZ_PARAMETER) && playParam.get(PLAYER_PLAY_ADSWIZZ_PARAMETER) instanceof Map) {
            bundle.putString(PLAYER_PLAY_ADSWIZZ_PARAMETER, JSONUtils.mapToJSON((Map) playParam.get(PLAYER_PLAY_ADSWIZZ_PARAMETER)));
        }

        if (playParam.containsKey(PLAYER_PLAY_MAX_BITRATE_PARAM)) {
            bundle.putInt(PLAYER_PLAY_MAX_BITRATE_PARAM, convertToInteger(playParam.get(PLAYER_PLAY_MAX_BITRATE_PARAM), Integer.MIN_VALUE));
        }

        // Every play bundle built here is marked as audio.
        bundle.putBoolean("isVideo", false);

        return bundle;
    }

    private Map getLength(Map params) {
        Map response = new HashMap();
        response.putAll(PlayerBroker.getInstance().getPlayerDuration());
        return response;
    }

    private Map getPosition(Map params) {
        Map response = new HashMap();
        response.putAll(PlayerBroker.getInstance().getPlayerPosition());
        return response;
    }

    private Map getBufferedPosition(Map params) {
        Map response = new HashMap();
        response.putAll(PlayerBroker.getInstance().getBufferedPosition());
        return response;
    }


    /**
     * Finds stored playback state for a url or downloadID. The document key is the MD5 of a media
     * url. Returns an empty map when there is no source, no matching document, or the stored state
     * has timed out.
     */
    private Map loadRememberedState(Map params) {
        Map response = new HashMap();
        String url = convertToString(params.get(PLAYER_PLAY_URL));
        String downloadID = convertToString(params.get(PLAYER_PLAY_DOWNLOAD_ID));

        if (StringUtils.isNotEmpty(url) || StringUtils.isNotEmpty(downloadID)) {
            String internalID = null;
            if (StringUtils.isNotEmpty(url)) {
                // The request url's MD5 is the first candidate key.
                internalID = Utils.convertUrlToMD5(url);
            }
            // When a downloadID is given, the first matching "local_downloads" record's url
            // replaces the request url as the key, so a downloaded item finds the state saved
            // under its original url.
            if (StringUtils.isNotEmpty(downloadID)) {
                Map searchMap = new HashMap();
                // The raw parameter value is the search key, not its converted string, so its type
                // must match how the download record stores "k".
                searchMap.put("k", params.get(PLAYER_PLAY_DOWNLOAD_ID));
                searchMap.put("typ", "local_downloads");

                Map searchContent = DocumentStoreManager.getLocalDataStore().queryData(searchMap);
                if (searchContent != null && searchContent.size() > 0) {
                    List results = (List) searchContent.get("data");
                    if (results != null && results.size() > 0) {
                        Map result = (Map) results.get(0);
                        String downloadUrl = convertToString(result.get("url"));
                        if (StringUtils.isNotEmpty(downloadUrl)) {
                            internalID = Utils.convertUrlToMD5(downloadUrl);
                        }
                    }
                }
            }

            if (StringUtils.isEmpty(internalID)) {
                return response;
            }

            Map d = DocumentStoreManager.getLocalDataStore().getDoc(internalID);
            if (d != null && d.size() > 0) {
                // Only documents with a "timeout" can expire. Their "ts" and the current value are
                // both Unix seconds.
                if(d.containsKey("timeout")){
                    int ts = SubCommandInterface.convertToInteger(d.get("ts"));
                    int timeout = SubCommandInterface.convertToInteger(d.get("timeout"));
                    int currTs = Utils.getUnixTimestamp();
                    // Example: ts 1000 and timeout 600 expire at now 1601 and are still returned
                    // at now 1600.
                    if((currTs - ts) > timeout){
                        // time has expired - return empty response
                        return response;
                    }
                }
                response.putAll(d);
            }
        }
        return response;
    }

    /**
     * Dispatch ignores case, so "SetVolume" and "setvolume" reach the same handler. An unknown
     * name returns the not-found response built from the command as sent.
     */
    @Override
    public Map<String, Object> handleSubCommand(String command, Map<String, Object> params) {
        Map response;
        switch (command.toLowerCase()) {
            case "setmaxbitrate":
                response = setMaxBitrate(params);
                break;
            case "getcurrentplaylistitem":
                response = getCurrentPlaylistItem(params);
                break;
            case "playprevious":
                response = playPrevious(params);
                break;
            case "setsleeptimer":
                response = setSleepTimer(params);
                break;
            case "getposition":
                response = getPosition(params);
                break;
            case "removesleeptimer":
                response = removeSleepTimer(params);
                break;
            case "resume":
                response = resume(params);
                break;
            case "showcastdialog":
                response = showCastDialog();
                break;
            case "getplaylist":
                response = getPlaylist(params);
                break;
            case "setplaybackspeed":
                response = setPlaybackSpeed(params);
                break;
            case "addtoplaylist":
                response = addToPlaylist(params);
                break;
            case "play":
                response = play(params);
                break;
            case "seek":
                response = seek(params);
                break;
            case "stop":
                response = stop(params);
                break;
            case "pause":
                response = pause(params);
                break;
            case "getrememberedstate":
                response = getRememberedState(params);
                break;
            case "getbufferedposition":
                response = getBufferedPosition(params);
                break;
            case "seektolive":
                response = seekToLive(params);
                break;
            case "canseek":
                response = canSeek(params);
                break;
            case "clearplaylist":
                response = clearPlaylist(params);
                break;
            case "getplaybackspeed":
                response = getPlaybackSpeed(params);
                break;
            case "getlength":
                response = getLength(params);
                break;
            case "moveplaylistitem":
                response = movePlaylistItem(params);
                break;
            case "setvolume":
                response = setVolume(params);
                break;
            case "getsleeptimer":
                response = getSleepTimer(params);
                break;
            case "getstatus":
                response = getStatus(params);
                break;
            case "startspecificplaylistitem":
                response = startSpecificPlaylistItem(params);
                break;
            case "isplayerconnected":
                response = isPlayerConnected(params);
                break;
            case "getvolume":
                response = getVolume(params);
                break;
            case "removefromplaylist":
                response = removeFromPlaylist(params);
                break;
            case "playnext":
                response = playNext(params);
                break;
            case "getrememberedstatelist":
                response = getRememberedStateList(params);
                break;
            case "getstate":
                response = getState(params);
                break;
            default:
                response = SubCommandInterface.getResponseNotFound(command);
                break;
        }
        return response;
    }

}
