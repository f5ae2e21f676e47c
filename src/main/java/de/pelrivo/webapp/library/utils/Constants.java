/*
 * Gathers the action codes for calls arriving over the web bridge, grouped by area, together with
 * preference keys, store names and a few fixed strings. No two action codes share a value across
 * groups, so one int names one action, though the groups are not listed in numeric order.
 */
package de.pelrivo.webapp.library.utils;

import de.pelrivo.webapp.library.Application;

public interface Constants {

    /**
     * Codes 6 to 23 continue the player group that codes 1 to 5 below begin; 7 to 9 cover the
     * video player.
     */
    int ACTION_CALL_PLAYER_POS_JS_FUNC = 6;
    int ACTION_VIDEO_PLAYER_PLAY = 7;
    int ACTION_VIDEO_PLAYER_STOP = 8;
    int ACTION_VIDEO_PLAYER_PAUSE = 9;

    int ACTION_PLAYER_SHOW_CAST_DIALOG = 10;
    int ACTION_PLAYER_ADD_PLAYLIST_ITEM = 11;
    int ACTION_PLAYER_REMOVE_PLAYLIST_ITEM = 12;
    int ACTION_PLAYER_CLEAR_PLAYLIST = 13;
    int ACTION_PLAYER_MOVE_PLAYLIST_ITEM = 14;
    int ACTION_PLAYER_START_NEXT_PLAYLIST_ITEM = 15;
    int ACTION_PLAYER_START_PREVIOUS_PLAYLIST_ITEM = 16;
    int ACTION_PLAYER_START_SPECIFIC_PLAYLIST_ITEM = 17;
    int ACTION_PLAYER_SET_PLAYBACK_SPEED = 18;
    int ACTION_PLAYER_SET_SLEEP_TIMER = 19;
    int ACTION_PLAYER_REMOVE_SLEEP_TIMER = 20;
    int ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC = 21;
    int ACTION_PLAYER_GO_LIVE = 22;
    int ACTION_PLAYER_SET_MAX_BITRATE = 23;

    // player:
    int ACTION_PLAYER_PLAY = 1;
    int ACTION_PLAYER_STOP = 2;
    int ACTION_PLAYER_PAUSE = 3;
    int ACTION_PLAYER_RESUME = 4;
    int ACTION_PLAYER_SEEK = 5;
    /**
     * System actions take 100 to 109.
     */
    int ACTION_SYSTEM_OPEN_BROWSER = 100;
    int ACTION_SYSTEM_OPEN_INAPP_BROWSER = 101;
    int ACTION_SYSTEM_SHARE_SHEET = 102;
    int ACTION_SYSTEM_SHOW_DIALOG = 103;
    int ACTION_SYSTEM_SHOW_NATIVE_VIEW = 104;
    int ACTION_SYSTEM_EXIT_APP = 105;
    int ACTION_SYSTEM_CLOSE_KEYBOARD = 106;
    int ACTION_SYSTEM_OPEN_USERCENTRICS = 107;
    int ACTION_SYSTEM_CLOSE_INAPP_BROWSER = 108;
    int ACTION_SYSTEM_OPEN_STORE_REVIEW = 109;

    // downloads:
    int ACTION_DOWNLOAD_DOWNLOAD_FILE = 200;
    int ACTION_DOWNLOAD_IS_DOWNLOADED = 201;
    int ACTION_DOWNLOAD_DELETE_FILE = 202;
    int ACTION_DOWNLOAD_UPDATE_STATUS = 203;
    int ACTION_DOWNLOAD_DOWNLOAD_MULTIPLE_FILES = 204;
    int ACTION_DOWNLOAD_DOWNLOAD_AND_OPEN_FILE = 205;

    // Tracking analytics
    int ACTION_FETCH_ADVERTISING_ID = 401;
    /**
     * Shares the 400 range with the advertising id fetch.
     */
    int ACTION_RELOAD_WEBVIEW = 402;

    //media
    int ACTION_MEDIA_SELECT_MEDIA = 300;
    /**
     * Media actions take 300 to 309, covering selection, capture, upload and audio recording.
     */
    int ACTION_MEDIA_SELECT_IMAGE = 301;
    int ACTION_MEDIA_SELECT_VIDEO = 302;
    int ACTION_MEDIA_TAKE_PICTURE = 303;
    int ACTION_MEDIA_TAKE_VIDEO = 304;
    int ACTION_MEDIA_UPLOAD_MEDIA = 305;
    int ACTION_MEDIA_RECORD_AUDIO_START = 306;
    int ACTION_MEDIA_RECORD_AUDIO_STOP = 307;
    int ACTION_MEDIA_RECORD_AUDIO_PLAY = 308;
    int ACTION_MEDIA_RECORD_AUDIO_STOP_PLAYBACK = 309;

    // billing:
    int ACTION_BILLING_GET_AVAILABLE_PRODUCTS = 601;
    int ACTION_BILLING_START_PURCHASE_FLOW = 602;
    int ACTION_BILLING_GET_ACTIVE_PURCHASES = 603;

    // Banner Ads:
    int ACTION_SHOW_BANNER = 701;
    int ACTION_HIDE_BANNER = 702;
    int ACTION_HIDE_ALL_BANNERS = 703;

    //printing:
    int ACTION_PRINT_FILE = 801;

    // WebView tracking with Matomo:
    int ACTION_ANALYTICS_MATOMO_PAGEVIEW = 501;

    // Geolocation:
    int ACTION_GET_USER_LOCATION = 901;
    /**
     * Location actions take 901 to 903.
     */
    int ACTION_GET_USER_LOCATION_PERIODICALLY = 902;
    int ACTION_SEND_ERROR_LOCATION_MESSAGE = 903;

    /**
     * The string constants up to WRONG_THREAD_MSG are literals, so they are inlined where used and
     * reading them does not initialize this interface.
     */
    String APP_BRIDGE_INDICATOR = "AppBridge";
    String FILE_PROTOCOL = "file:///";
    String FIRST_SYNC_STATUS = "first_sync_status";
    String CURRENT_DATA_FILES_STORE_NAME = "current_data_files_name";
    String CURRENT_IMAGE_FILES_STORE_NAME = "current_image_files_name";
    String CLOUDANT_STORE_FOLDER = "cloudant_store";
    String USER_AGENT_BROWSER = "user_agent_browser";
    String USER_AGENT_APP_BROWSER = "user_agent_app_browser";
    String CURRENT_PLAYER_MEDIA_INFO = "player.state.progress.info";
    int DEFAULT_MEMORY_THRESHOLD = 128;

    /**
     * These four are not compile-time constants. They are computed when the interface is first
     * initialized, which happens on the first read of any of them, so Application.getInstance()
     * and its database config must already be available then; the values stay fixed for the
     * process.
     */
    String LOCAL_DATA_STORE_NAME = Application.getInstance().getDatabaseConfig().getLocalDataStoreName();
    String DATA_FILES_STORE_NAME = Application.getInstance().getDatabaseConfig().getDataFilesStoreName();
    String IMAGES_STORE_NAME = Application.getInstance().getDatabaseConfig().getImagesStoreName();
    String DATA_FILES_STORE_NAME_COPY = Application.getInstance().getDatabaseConfig().getFileStoreCopyDBName();

    /**
     * Message text stating that an action needs the main thread.
     */
    String WRONG_THREAD_MSG = "This Action must be performed from a MainThread";


}
