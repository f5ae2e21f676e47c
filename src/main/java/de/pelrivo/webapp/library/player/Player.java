/*
 * Keeps one process-wide Player that stands between the app's activity and web bridge and the
 * playback service (ExoPlayerService), and drives it through the KonsolePlayer handed over when
 * the service binds. Callers bind first with bindService and choose a stream type with setup.
 * playStream then turns a PlayerPlayData into MediaInfos for the main item and any playlist, sets
 * up the media notification and ad hooks, and starts playback. While an audio item has a metadata
 * URL, a Handler loop polls that URL for JSON title, artist and cover and pushes the result into
 * the notification. Player events that come back through the listener interfaces go out to the
 * JavaScript dispatcher, the notification, the ad interface and several trackers, all built from
 * the shared metaData and trackingData fields.
 */
package de.pelrivo.webapp.library.player;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;

import com.cloudant.sync.documentstore.Attachment;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.pelrivo.media.library.service.abstraction.KonsolePlayer;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzInterface;
import de.pelrivo.webapp.library.interfaces.advertising.data.AdswizzZoneIdsData;
import de.pelrivo.webapp.library.interfaces.advertising.data.PlaybackData;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.INFOnlineModuleInterface;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.player.notification.receiver.MediaActionReceiver;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Implements the four listener interfaces so that one object takes every player callback.
 * onServiceConnected registers it as player listener, analytics listener and timeline listener. It
 * is attached as the ICY metadata listener only per media item, and only when the stream type is
 * audio.
 */
public class Player implements ExoPlayerService.ExoPlayerListener, ExoPlayerService.IcyMetaDataListener, ExoPlayerService.PlayerTimelineListener, ExoPlayerService.PlayerAnalyticsListener {

    private static final String logTag = Player.class.getSimpleName();

    /**
     * Possible values of streamType, set through setup(). isAudioStream and isFullScreenVideo
     * compare against these constants, and STREAM_TYPE_UNKNOWN makes isPlayerSetupDone return
     * false.
     */
    public static final int STREAM_TYPE_UNKNOWN = 0;
    public static final int STREAM_TYPE_AUDIO = 1;
    public static final int STREAM_TYPE_FULLSCREEN_VIDEO = 2;


    /**
     * Created lazily by the synchronized getInstance and never cleared, so the object's state
     * lives for the whole process.
     */
    private static Player instance;
    /**
     * Null until onServiceConnected hands over the service's player, and set back to null on
     * unbind or disconnect. For that reason most methods check it and return a default instead.
     * updatePlayer and startStreamFromData can replace it with another instance taken from the
     * service.
     */
    private KonsolePlayer player = null;
    /**
     * Copied from PlayerPlayData.isVideo on each start. It chooses between the video and audio
     * calls of the tracking modules and is separate from streamType, which comes from setup().
     */
    private boolean videoStream;
    /**
     * Set by bindService and by setup, and cleared by reset. unBindService compares its type with
     * the caller's context, and the event handlers call getApplicationContext on it, so those
     * handlers need it to be non-null.
     */
    private Context context;
    private int streamType = STREAM_TYPE_UNKNOWN;
    /**
     * True from the bindService call until onServiceConnected runs. This lets unbindPlayerService
     * call unbindService for a bind that is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Metadata of the current item, replaced as a whole by several methods. metaDataRunnable
     * checks the reference for identity so that a JSON response fetched for an older object is
     * dropped.
     */
    private MetaData metaData = null;
    private TrackingData trackingData = null;
    /**
     * The single handler on which the metadata polling is posted, rescheduled and applied.
     */
    private Handler handler = null;
    /**
     * The URL last passed to the player. When server-side ads are on, this is the decorated URL,
     * not the one from the play data.
     */
    private String currentStreamUrl = "";
    /**
     * -1 means no position is known yet. onPlayerPositionInUnixTimeMs and
     * maybeUpdateLastPlayerPositionInUnixMs fill it. metaDataRunnable uses it for the timestamp
     * placeholder when the service is not bound.
     */
    private long lastPositionUnixMs = -1;
    /**
     * Set by onPlayerSeek when a seek happens while the service is unbound. The next position
     * callback then starts a metadata fetch at once with the new position and clears the flag.
     */
    private boolean pendingMetaDataStart = false;

    private PlayerView playerView;
    private PlayerControlView playerControlView;
    private final EventLogger eventLogger = new EventLogger("EVENT_LOGGER");

    /**
     * A shared client that is used only for the metadata polling requests in metaDataRunnable.
     */
    private final OkHttpClient httpClient;


    /**
     * Private constructor due to singleton pattern
     */
    private Player() {
        // The no-argument Handler attaches to the Looper of the calling thread. So the thread that
        // first calls getInstance decides where metaDataRunnable and its UI updates run, and it
        // must have a Looper.
        handler = new Handler();

        // Metadata requests fail after 5 seconds without a connection or 3 seconds without data.
        // The onFailure path then retries after 10 seconds.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .build();

        // Gives trackingData a non-null value before any stream is started, so tracking callbacks
        // that come early still have an object to read.
        trackingData = new TrackingData();
    }

    /**
     * get the instance of the player class
     *
     * @return Player
     */
    public synchronized static Player getInstance() {
        // Lazy creation inside the synchronized method, so concurrent first callers still get the
        // same single instance.
        if (instance == null) {
            instance = new Player();
        }

        return instance;
    }

    /**
     * play a stream
     *
     * @param playData contains playback parameters
     */
    public void playStream(PlayerPlayData playData) {
        // Delegates to startStreamFromData, which ignores the request without a state change when
        // no player is bound yet.
        startStreamFromData(playData);
    }

    /**
     * bind a media service
     *
     * @param context Context
     * @return status true
     */
    public boolean bindService(Context context) {
        // this.context is stored before binding because bindPlayerService builds its service
        // Intent from this.context rather than from the parameter.
        this.context = context;
        return bindPlayerService(context);
    }

    /**
     * Skips the unbind in one case: the caller is a MainActivity but the stored context is not.
     * Example: a MainActivity calls while an earlier bindService came from another context;
     * nothing happens and that other binding stays. Callers that are not a MainActivity always go
     * on to unbindPlayerService.
     */
    public void unBindService(Context context) {
        // If we want to unbind, a main activity can only unbind a service if the context is a main activity
        if (context instanceof MainActivity) {
            if (!(this.context instanceof MainActivity)) {
                return;
            }
        }

        unbindPlayerService(context);
    }

    /**
     * Uses a one-second default delay before the first metadata fetch.
     */
    public void startMetaDataHandler() {
        startMetaDataHandler(1000L);
    }

    /**
     * Returns quietly before the constructor has created the handler. Otherwise any pending run is
     * removed before the new one is posted, so at most one metaDataRunnable waits on the queue.
     */
    public void startMetaDataHandler(long delay) {
        if (handler == null) {
            return;
        }
        Log.d(logTag, "startMetaDataHandler :: delay = " + delay);
        handler.removeCallbacks(metaDataRunnable);
        handler.postDelayed(metaDataRunnable, delay);
    }

    /**
     * Removes only what is posted. A request that metaDataRunnable has already enqueued can still
     * post the runnable again from its failure or non-200 path.
     */
    public void stopMetaDataHandler() {
        handler.removeCallbacks(metaDataRunnable);
    }

    /**
     * Stops the periodic saving of player state first, then stops the player, then cancels
     * metadata polling. Without a bound player only the save-state and polling steps take effect.
     */
    public void stopStream() {
        if (context != null) {
            PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context.getApplicationContext());
        }

        Utils.verifyThread();

        if (player != null) {
            player.stop();
        }

        handler.removeCallbacks(metaDataRunnable);
    }

    public boolean isStreamTypeAudio() {
        // The literal 1 is STREAM_TYPE_AUDIO, so this gives the same answer as isAudioStream.
        return streamType == 1;
    }

    /**
     * Returns the bundle that the current metaData was built from, or null before any metadata
     * exists.
     */
    public Bundle getCurrentBundleData() {
        if (metaData == null) {
            return null;
        }
        return metaData.playBundle;
    }

    /**
     * Runs one round of metadata polling and schedules the next. It resolves metaUrl and sends an
     * asynchronous GET. It then posts itself again in 15 seconds, and the request callbacks may
     * replace that with a 10-second retry on failure, a non-200 response or bad JSON. A successful
     * response keeps the 15-second slot and writes title, artist and cover back on the handler
     * thread. An empty metaUrl ends the loop.
     */
    private final Runnable metaDataRunnable = new Runnable() {
        @Override
        public void run() {
            if (metaData == null) {
                return;
            }

            // Snapshot of the object this request is for. The result is applied only if metaData
            // still refers to the same instance when the response arrives.
            final MetaData requestMetaData = metaData;
            final String metaUrl;

            // Returning without posting again means an empty metaUrl stops the loop until some
            // caller starts the handler again.
            if (StringUtils.isEmpty(metaData.metaUrl)) {
                return;
            } else if (StringUtils.contains(metaData.metaUrl, "<timestamp>")) {
                long unixTimeMs = -1;
                if (Player.this.isServiceBound()) {
                    // getInstance returns this same singleton, so this is simply the current
                    // player's position, or -1 without a player.
                    unixTimeMs = Player.getInstance().getCurrentPositionInUnixTimeMs();
                }
                else {
                    unixTimeMs = lastPositionUnixMs;
                }

                // Catches the -1 returned when no position is known, and a zero value, so the URL
                // always gets a positive timestamp.
                if(unixTimeMs <= 0){
                    unixTimeMs = System.currentTimeMillis();
                }
                // Integer division drops the milliseconds. Values within the same second give the
                // same URL.
                String unixTime = Long.toString(unixTimeMs / 1000L);
                metaUrl = StringUtils.replace(metaData.metaUrl, "<timestamp>", unixTime);
            } else {
                metaUrl = metaData.metaUrl;
            }

            Log.d(logTag, "Fetching Stream metadata from url " + metaUrl);

            Request request = new Request.Builder().url(metaUrl).build();

            // OkHttp runs these callbacks on its own background threads. That is why the results
            // are handed back to handler before metaData or the notification is touched.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    call.cancel();
                    // The retry replaces the 15-second slot that run() posted, so a failed request
                    // is tried again after 10 seconds.
                    handler.removeCallbacks(metaDataRunnable);
                    handler.postDelayed(metaDataRunnable, 1000 * 10);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    int responseCode = response.code();
                    // Only an HTTP 200 with a body is parsed. Every other status falls through to
                    // the close and the 10-second retry below.
                    if (responseCode == 200 && response.body() != null) {
                        // string() reads the whole body and closes it.
                        String resp = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            // The JSON field names for title, artist and cover come from the app's
                            // ResourceHelper, so the expected response shape is set per app. A
                            // missing key leaves that value null.
                            ResourceHelper resourceHelper = Application.getResourceHelper();

                            String songKey = resourceHelper.getMetadataTitleKey();
                            String artistKey = resourceHelper.getMetadataArtistKey();
                            String coverKey = resourceHelper.getMetadataCoverKey();

                            String songValue = null;
                            String artistValue = null;
                            String coverValue = null;

                            if (jsonObject.has(songKey)) {
                                songValue = jsonObject.getString(songKey);
                            }
                            if (jsonObject.has(artistKey)) {
                                artistValue = jsonObject.getString(artistKey);
                            }
                            if (jsonObject.has(coverKey)) {
                                coverValue = jsonObject.getString(coverKey);
                            }

                            final String title = songValue;
                            final String artist = artistValue;
                            final String cover = coverValue;

                            // Dispatch the UI updates on the UI thread!
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Drops the result if the stream changed while the request was
                                    // in flight, because metaData is then a different object.
                                    if (metaData != requestMetaData) {
                                        return;
                                    }
                                    // Title and artist are overwritten even when the response
                                    // lacked them, so a missing key clears the previous value.
                                    metaData.metaTitle = title;
                                    metaData.metaArtist = artist;

                                    // A missing or empty cover falls back to metaCoverFallback,
                                    // which only the six-argument MetaData constructor fills.
                                    if (StringUtils.isNotEmpty(cover)) {
                                        metaData.metaCover = cover;
                                    } else {
                                        metaData.metaCover = metaData.metaCoverFallback;
                                    }

                                    updateNotificationWithCurrentMetadata();
                                }
                            });

                            // Returning here skips the 10-second retry, so the 15-second run
                            // posted at the end of run() stays the next poll.
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Reached on a non-200 status, a missing body or a JSON error. The response is
                    // closed and the poll retried in 10 seconds.
                    response.close();
                    handler.removeCallbacks(metaDataRunnable);
                    handler.postDelayed(metaDataRunnable, 1000 * 10);
                }
            });

            // Posted before the response arrives, so a normal poll interval is 15 seconds measured
            // from the start of this run. Example: with runs every 15 s and a failure at 2 s, the
            // next run comes at 12 s.
            handler.removeCallbacks(metaDataRunnable);
            handler.postDelayed(metaDataRunnable, 1000 * 15);
        }
    };

    /**
     * Pushes metaData into the visible notification. When the notification is hidden, it removes
     * the pending poll instead, so polling only goes on while the notification is shown.
     */
    public void updateNotificationWithCurrentMetadata() {
        if (MediaNotification.getInstance().isVisible()) {
            MediaNotification.getInstance().updateMetaData(metaData, false, false);
        } else {
            handler.removeCallbacks(metaDataRunnable);
        }
    }

    /**
     * play a stream
     *
     * @param playData PlayerPlayData
     */
    private void startStreamFromData(PlayerPlayData playData) {
        // Without a bound player the request is dropped before any field changes, so callers must
        // wait for onServiceConnected.
        if (player == null) {
            return;
        }

        // Clears the timeline state of the previous stream so that its position can't feed the new
        // stream's metadata URL.
        lastPositionUnixMs = -1;
        pendingMetaDataStart = false;

        Context playContext = playData.context;
        String streamUrl = playData.streamUrl;

        Log.d(logTag, "startStream " + streamUrl);

        Utils.verifyThread();

        videoStream = playData.isVideo;

        // Null metadata or tracking data is replaced by empty objects, so later steps and the
        // event handlers never read a null from these fields.
        metaData = playData.metaData != null ? playData.metaData : new MetaData();
        trackingData = playData.trackingData != null ? playData.trackingData : new TrackingData();

        // try to start stream when url is not empty
        if (StringUtils.isEmpty(streamUrl)) {
            // An empty URL returns only after metaData and trackingData were replaced, so the new,
            // empty item becomes current even though nothing plays.
            return;
        }

        // When the ad SDK is enabled, a server-side banner zone is set up only if a zone ID is
        // present and server-side ads are on. The companion view is the MainActivity ad container,
        // or null for other contexts. In every other case the companion config is cleared.
        if (Application.getInstance().getAdswizzSDK().isAdswizzEnabled()) {
            String serverSideBannerZoneId = playData.adswizzConfig.serverSideBannerZoneId;
            if (serverSideBannerZoneId != null && !serverSideBannerZoneId.isEmpty()) {
                if (playData.adswizzConfig.withServerSideAds) {
                    View companionBannerView = null;
                    if (context instanceof MainActivity) {
                        companionBannerView = ((MainActivity) context).getAdswizzContainer();
                    }
                    Application.getInstance().getAdswizzSDK().setServerSideCompanionZone(serverSideBannerZoneId, companionBannerView);
                } else {
                    Application.getInstance().getAdswizzSDK().clearServerSideCompanionConfig();
                }

            } else {
                Application.getInstance().getAdswizzSDK().clearServerSideCompanionConfig();
            }
        }

        // decorate stream url with adswizz ad server
        if (playData.adswizzConfig.withServerSideAds && StringUtils.startsWith(streamUrl, "http")) {
            // Server-side ads apply only to URLs that start with "http". The URL is decorated by
            // the ad interface, and the service's default player is handed to the ad SDK before
            // the media infos are set.
            streamUrl = Application.getInstance().getAdswizz().decorateURL(streamUrl);
            KonsolePlayer adswizzPlayer = player.getService().getDefaultPlayer();
            Application.getInstance().getAdswizzSDK().prepareServerSidePlayer(adswizzPlayer);

        } else {
            // Without server-side ads the service goes back to its default player, and
            // updatePlayer then reads the service's current player so that this.player points at
            // that instance.
            player.resetToDefaultPlayer();
            updatePlayer();
        }

        // Holds the possibly decorated URL, which getCurrentStreamURL returns.
        currentStreamUrl = streamUrl;

        // Set url and subtitle url to mediaitem
        String url = streamUrl;
        ExoPlayerService.MediaInfos.Builder builder = new ExoPlayerService.MediaInfos.Builder(url, playData.subtitleUrl);
        String appName = playContext.getString(R.string.app_name);
        // Title and text fall back to the app name when metaData has none. MediaMetadata below
        // reads them back from the notification, so these setters must come first.
        MediaNotification mediaNotification = MediaNotification.getInstance().with(playContext);

        mediaNotification.setContentTitle(StringUtils.isNotEmpty(metaData.metaTitle) ? metaData.metaTitle : appName);
        mediaNotification.setContentText(StringUtils.isNotEmpty(metaData.metaArtist) ? metaData.metaArtist : appName);

        // The default artwork comes from the notification large-icon resource. It is used for the
        // main item and for playlist items whose cover is missing or cannot be loaded.
        Bitmap defaultArtwork = BitmapFactory.decodeResource(playContext.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
        ExoPlayerService.MediaMetadata mediaMetadata = new ExoPlayerService.MediaMetadata(MediaNotification.getInstance().getContentTitle(),
                MediaNotification.getInstance().getContentText(), metaData.metaCover, MediaNotification.getInstance().getLargeIcon(), defaultArtwork, true);

        // An empty cover sets the large-icon URL to null rather than leaving the value from the
        // previous stream.
        if (StringUtils.isNotEmpty(metaData.metaCover)) {
            mediaNotification.setLargeIconURL(metaData.metaCover);
        } else {
            mediaNotification.setLargeIconURL(null);
        }

        // Builds a first notification for the media infos. The same MediaNotification is built
        // again further down and attached to the built MediaInfos.
        Notification notification = mediaNotification.buildNotification(true, false, false);
        builder.customNotification(notification);
        builder.setMediaNotificationBuilder(mediaNotification.getNotificationBuilder());

        // Seeking stays enabled unless the play bundle holds an explicit isSeekable value.
        if (metaData.playBundle != null && metaData.playBundle.containsKey("isSeekable")) {
            builder.needsSeek(metaData.playBundle.getBoolean("isSeekable", true));
        } else {
            builder.needsSeek(true);
        }

        // a play position unix timestamp has a higher priority than a start position
        if (playData.playPositionUnixTimestamp > 0) {
            // Example: a unix timestamp of 0 with startPosition 30000 starts at 30 s, and any
            // positive timestamp wins over startPosition.
            builder.setPlayPositionUnixTimestamp(playData.playPositionUnixTimestamp);
        } else if (playData.startPosition > 0) {
            // The cast to int keeps only the low 32 bits, so start positions must stay below
            // Integer.MAX_VALUE ms.
            builder.startPosition((int) playData.startPosition);
        }

        // A speed of zero or below leaves the builder's default speed, as does a maxBitrate of
        // zero or below further down.
        if (playData.playbackSpeed > 0.0f) {
            builder.playbackSpeed(playData.playbackSpeed);
        }

        if (playData.maxBitrate > 0) {
            builder.setMaxBitrate(playData.maxBitrate);
        }

        // The view comes from setup() and is null after reset().
        builder.videoPlayerView(playerView);

        if (playData.isVideo) {
            builder.setPlayerControlView(playerControlView);
        }

        // A custom user agent is set only when a context is stored and the resource helper returns
        // a non-empty value for it. The same check is repeated for each playlist item.
        if (context != null && StringUtils.isNotEmpty(Application.getResourceHelper().getCustomUserAgent(context))) {
            builder.setUserAgent(Application.getResourceHelper().getCustomUserAgent(context));
        }

        // The ICY metadata callbacks are wired only when setup chose STREAM_TYPE_AUDIO, whatever
        // the play data says about video.
        if (streamType == STREAM_TYPE_AUDIO) {
            // Register Icy Meta Data receiver for playing stream
            builder.setIcyMetaDataListener(this);
        }

        builder.tag(playData.tag);
        builder.setPlayBundle(metaData.playBundle);
        builder.setMediaActionReceiver(MediaActionReceiver.class);
        builder.setMediaMetadata(mediaMetadata);
        // Read once from the main bundle and then also applied to each playlist item, so hiding
        // the buttons holds across the whole queue.
        boolean hidePrevNextButtons = false;
        if (metaData.playBundle != null && metaData.playBundle.containsKey("hidePrevNextButtons")) {
            hidePrevNextButtons = metaData.playBundle.getBoolean("hidePrevNextButtons", false);
            builder.setHidePrevNextButtons(hidePrevNextButtons);
        }

        Application application = Application.getInstance();
        // The app config flag for a pause button on live streams is passed to the main item and to
        // each playlist item.
        boolean showNotificationPause = application.getAppConfig().showNotificationPauseForLiveStreams();
        builder.setNotificationPauseForLiveStreams(showNotificationPause);

        ExoPlayerService.MediaInfos mediaInfos = builder.build();


        ArrayList<ExoPlayerService.MediaInfos> playlistItems = null;
        // A non-empty playlist gives a list whose first entry is the main item, followed by one
        // entry per PlaylistMediaItem. Example: three playlist items give four MediaInfos.
        if (playData.playlist != null && playData.playlist.size() > 0) {
            playlistItems = new ArrayList<>();
            playlistItems.add(mediaInfos);

            // The image document store is opened once for the whole loop and serves covers stored
            // as attachments.
            File file = Utils.getCloudantStoreFile(playContext);
            SyncDocumentStore dataSource = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, file);

            // The raw List is cast, so any element that is not a PlaylistMediaItem throws
            // ClassCastException here.
            for (PlaylistMediaItem item : (List<PlaylistMediaItem>) playData.playlist) {
                ExoPlayerService.MediaInfos.Builder playlistItemBuilder = new ExoPlayerService.MediaInfos.Builder(item.url, StringUtils.isNotEmpty(item.subtitleUrl) ? item.subtitleUrl : null);

                if (item.playBundle != null && item.playBundle.containsKey("isSeekable")) {
                    playlistItemBuilder.needsSeek(item.playBundle.getBoolean("isSeekable", true));
                } else {
                    playlistItemBuilder.needsSeek(true);
                }

                playlistItemBuilder.videoPlayerView(playerView);

                if (!playData.isVideo) {
                    playlistItemBuilder.setPlayerControlView(playerControlView);
                }

                // As for the main item, zero or negative positions and bitrates leave the builder
                // defaults.
                if (item.pos > 0) {
                    playlistItemBuilder.startPosition((int) item.pos);
                }

                if (item.maxBitrate > 0) {
                    playlistItemBuilder.setMaxBitrate(item.maxBitrate);
                }

                if (hidePrevNextButtons) {
                    playlistItemBuilder.setHidePrevNextButtons(true);
                }

                if (context != null && StringUtils.isNotEmpty(Application.getResourceHelper().getCustomUserAgent(context))) {
                    playlistItemBuilder.setUserAgent(Application.getResourceHelper().getCustomUserAgent(context));
                }

                playlistItemBuilder.tag(item.tag);
                playlistItemBuilder.setPlayBundle(item.playBundle);
                playlistItemBuilder.setMediaActionReceiver(MediaActionReceiver.class);
                playlistItemBuilder.setNotificationPauseForLiveStreams(showNotificationPause);

                // Items without a play bundle get no MediaMetadata from this loop. Items with one
                // fall back to the app name for title and artist.
                if (item.playBundle != null) {
                    String metaTitle = item.playBundle.getString("metaTitle", appName);
                    String metaArtist = item.playBundle.getString("metaArtist", appName);
                    String metaCover = item.playBundle.getString("metaCover", null);
                    Bitmap bitmap = defaultArtwork;

                    // A cover that starts with "/" is a document ID and is loaded from the image
                    // store. Such an item counts as having a cover even when loading fails and the
                    // default artwork is used. Any other non-empty cover is passed on as a URL
                    // with the default bitmap.
                    boolean hasMetaCover = !StringUtils.isEmpty(metaCover);
                    if (!StringUtils.isEmpty(metaCover) && StringUtils.startsWith(metaCover, "/")) {
                        bitmap = loadCoverBitmap(dataSource, metaCover);
                        hasMetaCover = true;
                        if (bitmap == null) {
                            bitmap = defaultArtwork;
                        }
                    }

                    playlistItemBuilder.setMediaMetadata(new ExoPlayerService.MediaMetadata(metaTitle, metaArtist, metaCover, bitmap, defaultArtwork, hasMetaCover));
                }

                playlistItems.add(playlistItemBuilder.build());
            }
        }

        // getBoolean returns false when the key is missing, so only an explicit true hides
        // prev/next.
        boolean noPrevNext = false;
        if (metaData.playBundle != null) {
            noPrevNext = metaData.playBundle.getBoolean("hidePrevNextButtons");
        }

        // A list built above holds at least the main item plus one entry, so hasPlaylist is true
        // exactly when the play data had a playlist and prev/next is not hidden.
        if (playlistItems == null || playlistItems.size() < 1 || noPrevNext) {
            metaData.hasPlaylist = false;
        } else {
            metaData.hasPlaylist = true;
        }

        // update the notification
        mediaInfos.setCustomNotification(mediaNotification.buildNotification(true, false, false));
        // The notification and its builder are attached again after metaData.hasPlaylist has been
        // settled, replacing the ones set on the builder earlier.
        mediaInfos.setMediaNotificationBuilder(mediaNotification.getNotificationBuilder());

        /*
            Prepare and start stream
         */
        player.setCurrentMediaInfos(mediaInfos, playlistItems);

        // With client-side insertion, this branch never calls player.play. The media infos and
        // playlist go to the ad SDK inside PlaybackData together with the pre-stream zone IDs, and
        // metadata polling is cancelled.
        if (Application.getInstance().getAdswizzSDK().isAdswizzEnabled() && playData.adswizzConfig.hasClientSideInsertion) {
            AdswizzZoneIdsData adswizzZoneIds = new AdswizzZoneIdsData.Builder()
                    .addZoneId(playData.adswizzConfig.preStreamZoneId)
                    .setBannerZoneId(playData.adswizzConfig.preStreamBannerZoneId)
                    .setAdServer(playData.adswizzConfig.adServer)
                    .build();

            KonsolePlayer adswizzPlayer = player.getService().getDefaultPlayer();
            Application.getInstance().getAdswizzSDK().requestClientSideAdSpots(adswizzZoneIds, adswizzPlayer, new PlaybackData(mediaInfos, playlistItems, playData.adswizzConfig));
            this.handler.removeCallbacks(metaDataRunnable);
        } else {
            // Otherwise playback starts or only prepares depending on startPlayback. Audio streams
            // begin metadata polling after 500 ms, and other types cancel any pending poll.
            player.play(playData.startPlayback);
            if (isAudioStream()) {
                this.handler.removeCallbacks(metaDataRunnable);
                this.handler.postDelayed(metaDataRunnable, 500);
            } else {
                this.handler.removeCallbacks(metaDataRunnable);
            }
        }


        // The notification is refreshed for audio and hidden and reset for fullscreen video. Other
        // stream types leave it untouched.
        if (isAudioStream()) {
            mediaNotification.update();
        } else if (isFullScreenVideo()) {
            mediaNotification.hide();
            mediaNotification.reset();
        }

        // The service is made a foreground service only for audio that actually starts playing.
        if (isAudioStream() && playData.startPlayback) {
            ContextCompat.startForegroundService(playContext, new Intent(playContext, ExoPlayerService.class));
        }
    }

    /**
     * Returns null when the document has no attachment or the stream cannot be decoded, and also
     * when an IOException is logged. Callers then use the default artwork.
     */
    private Bitmap loadCoverBitmap(SyncDocumentStore dataSource, String metaCover) {
        Attachment attachmentFromDoc = dataSource.getAttachmentFromDoc(metaCover);

        if (attachmentFromDoc == null) {
            return null;
        }

        Bitmap bm = null;
        // try-with-resources closes the attachment stream even if decoding throws.
        try (InputStream inputStream = attachmentFromDoc.getInputStream()) {
            bm = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bm;
    }

    /**
     * update metadata information for player and notification
     *
     * @param context                application context
     * @param bundle                 start bundle
     * @param showNotification       passed to the notification
     * @param live                   true for live streams
     * @param externalReceiverIntent passed to the notification
     * @param hasPlaylist            true if the stream has a playlist
     * @param possibleStartPosition  passed to the notification
     * @param isFullscreen           skips the notification update and the position saving
     * @param playerStateTag         tag for the saved player state
     * @param autoplay               passed to the notification
     */
    @SuppressWarnings("SameParameterValue")
    public void updatePlayerMetadataAndNotification(Context context, Bundle bundle, boolean showNotification,
                                                    boolean live, boolean externalReceiverIntent, boolean hasPlaylist,
                                                    boolean possibleStartPosition, boolean isFullscreen,
                                                    String playerStateTag, boolean autoplay) {
        // All values come from the bundle with null defaults, except the two tracking parameter
        // strings, which default to empty.
        String url = bundle.getString("url", null);
        String metaTitle = bundle.getString("metaTitle", null);
        String metaArtist = bundle.getString("metaArtist", null);
        String metaCoverUrl = bundle.getString("metaCover", null);
        String metaUrl = bundle.getString("metaUrl", null);
        String quantyooParameters = bundle.getString("quantyooParameter", "");
        String matomoParameters = bundle.getString("matomoParameter", "");

        boolean isFullScreenVideo = bundle.getBoolean("isVideo", false);

        // trackingTitle falls back to the stream URL, so a bundle without it tracks the item under
        // its URL.
        String trackerTitle = bundle.getString("trackingTitle", url);
        String trackerIVWCategory = bundle.getString("trackingIVWCategory");

        // remove callback to prevent more than one meta data handler
        handler.removeCallbacks(metaDataRunnable);

        // A bundle that hides prev/next also reports no playlist, whatever the caller passed.
        if (bundle.getBoolean("hidePrevNextButtons")) {
            hasPlaylist = false;
        }

        // The bundle is copied into a new Bundle, so later changes to the caller's bundle do not
        // change metaData.playBundle.
        metaData = new MetaData(metaTitle, metaArtist, metaCoverUrl, metaUrl, isFullScreenVideo, new Bundle(bundle), hasPlaylist);
        // urlHash is the key under which the save-state helper stores this stream's progress.
        String urlHash = Utils.convertUrlToMD5(bundle.getString("url", null));
        metaData.urlHash = urlHash;

        // The notification is left alone when either the bundle marks video or the caller passes
        // isFullscreen.
        if (!isFullScreenVideo && !isFullscreen) {
            MediaNotification.getInstance().with(context).updateNotificationWithMetadata(metaData, showNotification, live, externalReceiverIntent, possibleStartPosition, autoplay);
        }

        // The earlier removeCallbacks keeps this the only pending poll. It starts after 100 ms,
        // and only for audio with a metadata URL.
        if (isAudioStream() && StringUtils.isNotEmpty(metaData.metaUrl)) {
            int delay = 100;
            handler.postDelayed(metaDataRunnable, delay);
        }

        // The current TrackingData is changed in place rather than replaced. A missing IVW
        // category keeps the previous item's value, while the matomo data is rebuilt from the
        // parameter string.
        trackingData.setFirebaseTitle(trackerTitle);
        trackingData.setAtinternetTitle(trackerTitle);

        if (StringUtils.isNotEmpty(trackerIVWCategory)) {
            trackingData.setIvwCategory(trackerIVWCategory);
        }

        trackingData.quantyooTrackingData.setIdentifier(trackerTitle);
        trackingData.quantyooTrackingData.setLive(live);
        trackingData.quantyooTrackingData.setTitle(metaTitle);
        trackingData.quantyooTrackingData.setArtist(metaArtist);
        trackingData.quantyooTrackingData.setAdditionalParams(quantyooParameters);
        trackingData.matomoTrackingData = new MatomoTrackingData(matomoParameters);

        // Position saving is skipped for fullscreen callers and otherwise follows the bundle's
        // rememberLastPos flag.
        if (!isFullscreen) {
            saveLastPosition(context, metaData.playBundle, playerStateTag);
        }

        // When the service is bound, the player's real prev/next state wins. Unbound, both flags
        // simply mirror hasPlaylist.
        if (JavaScriptDispatcher.getInstance() != null && JavaScriptDispatcher.getInstance().isAllowJSFuncCalls()) {
            boolean hasNext = hasPlaylist;
            boolean hasPrevious = hasPlaylist;

            if (isServiceBound()) {
                hasNext = hasNext();
                hasPrevious = hasPrevious();
            }

            JavaScriptDispatcher.getInstance().dispatchCurrentPlayerItemChangedMessage(metaData.playBundle, hasNext, hasPrevious);
        }
    }

    /*
     * Helper for display player infos to webview
     */
    private PlayerState resolvePlayerState() {
        // Maps the player's previous playback state to a PlayerState. State 3 becomes PLAYING or
        // PAUSED depending on the pair's boolean, and any value not listed stays UNKNOWN, as it
        // does when no player is bound.
        PlayerState playerState = PlayerState.UNKNOWN;

        if (player == null) {
            return playerState;
        }

        Pair<Integer, Boolean> previousPlayerState = player.getPreviousPlaybackState();

        // 1 = idle, 2 = buffering, 3 = ready, 4 = ended
        if (previousPlayerState.first == 1) {
            playerState = PlayerState.IDLE;
        } else if (previousPlayerState.first == 2) {
            playerState = PlayerState.BUFFERING;
        } else if (previousPlayerState.first == 4) {
            playerState = PlayerState.FINISHED;
        } else if (previousPlayerState.first == 3) {
            if (previousPlayerState.second) {
                playerState = PlayerState.PLAYING;
            } else {
                playerState = PlayerState.PAUSED;
            }
        }

        return playerState;
    }

    /*
     * Helper for display player infos to webview
     */
    private void dispatchPlayerStateToWeb() {
        if (player == null) {
            return;
        }

        // State stays UNKNOWN for a non-positive playback state and also when the player is
        // neither idle, buffering nor playing, for example ready and paused.
        PlayerState state = PlayerState.UNKNOWN;
        int playbackState = player.getPlaybackState();
        if (playbackState > 0) {
            if (playbackState == androidx.media3.common.Player.STATE_IDLE) {
                state = PlayerState.IDLE;
            } else if (player.isBuffering()) {
                state = PlayerState.BUFFERING;
            } else if (player.isPlaying()) {
                state = PlayerState.PLAYING;
            }
        }

        long duration = player.getDuration();
        long currentPosition = player.getCurrentPosition();
        long bufferedPosition = player.getBufferedPosition();
        // getBufferedDuration is what is sent in the web call's buffered-percent slot. The stream
        // event handlers below pass the same value in that position.
        long bufferedPercent = player.getBufferedDuration();

        // Current tag for js media
        String tag;
        if (player.getCurrentMediaInfos() != null) {
            tag = player.getCurrentMediaInfos().getTag();
        } else {
            tag = "";
        }

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(state, resolvePlayerState(), duration, currentPosition,
                    bufferedPercent, bufferedPosition, tag, hasNext(), hasPrevious());
        }
    }

    /**
     * return the duration for current stream
     *
     * @return duration
     */
    public long getDuration() {
        // Without a bound player, duration and position read 0, while the unix-time and
        // live-offset getters further down return -1.
        if (player != null) {
            return player.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * return the current position for current stream
     *
     * @return position
     */
    public long getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }

        return 0;
    }

    public ExoPlayerService.MediaInfos getCurrentPlaylistItem() {
        if (player != null) {
            return player.getCurrentPlaylistItem();
        }
        return null;
    }

    public int getCurrentPlaylistItemPosition() {
        if (player != null) {
            return player.getCurrentPlaylistItemPosition();
        }
        return -1;
    }

    @Nullable
    public ExoPlayerService.MediaInfos getCurrentMediaInfos() {
        if (player != null) {
            return player.getCurrentMediaInfos();
        }
        return null;
    }

    /**
     * Reads metaData without a null check, so it must be called only after some method has set
     * metaData.
     */
    public String getCurrentMetadataUrlHash() {
        return metaData.urlHash;
    }

    public boolean hasNext() {
        if (player != null) {
            return player.hasNext();
        }
        return false;
    }

    public boolean hasPrevious() {
        if (player != null) {
            return player.hasPrevious();
        }
        return false;
    }

    @SuppressWarnings("unused")
    public void playNextPlaylistItem() {
        if (player != null) {
            player.playNext();
        }
    }

    @SuppressWarnings("unused")
    public void playPreviousPlaylistItem() {
        if (player != null) {
            player.playPrevious();
        }
    }

    /**
     * Does nothing for an index the player reports as unavailable. Otherwise it starts that item,
     * promotes the service to foreground and refreshes metadata, treating any non-empty playlist
     * as a playlist.
     */
    public void startSpecificPlaylistItem(Context context, int playlistItemIndex) {
        if (player != null && player.isPlaylistItemAvailable(playlistItemIndex)) {
            player.startPlaylistItemAt(playlistItemIndex);
            ContextCompat.startForegroundService(context, new Intent(context, ExoPlayerService.class));
            checkAndSaveProgressForThisMediaInfos(context, player.getCurrentMediaInfos(), player.getPlaylistItemsCount() > 0);
        }
    }

    /**
     * Rebuilds metaData from the item's play bundle and pushes it to the notification. It stores
     * progress only when the bundle sets rememberLastPos. Example: a bundle with
     * rememberTimeout=600 is saved as a map with id=urlHash, typ, ts and timeout=600, without
     * rememberLastPos or rememberTimeout.
     */
    public void checkAndSaveProgressForThisMediaInfos(Context context, ExoPlayerService.MediaInfos mediaInfos, boolean hasPlaylist) {
        if (mediaInfos != null && mediaInfos.getPlayBundle() != null) {
            Bundle playBundle = mediaInfos.getPlayBundle();
            updateCurrentPlayerMetadataFromPlayBundle(context, playBundle, false, hasPlaylist);
            MediaNotification.getInstance().with(context).updateMetaData(metaData, false, false);

            if (playBundle.getBoolean("rememberLastPos", false)) {
                String urlHash = metaData.urlHash;
                Map<String, Object> data = Utils.bundleToMap(playBundle);
                data.put("id", urlHash);
                data.put("typ", Constants.CURRENT_PLAYER_MEDIA_INFO);
                data.put("ts", Utils.getUnixTimestamp());
                data.remove("rememberLastPos");

                // Move rememberTimeout to timeout
                if (data.containsKey("rememberTimeout")) {
                    data.put("timeout", data.get("rememberTimeout"));
                    data.remove("rememberTimeout");
                }

                // Unlike saveLastPosition, no player-state tag is passed here.
                PlayerSaveStateHelper.getInstance().updatePlayerStateForThisStream(context.getApplicationContext(), data, null);
            }
        }
    }

    /**
     * return the position of the stream (current time) converted to unix ms timestamp
     *
     * @return long
     */
    public long getCurrentPositionInUnixTimeMs() {
        if (player != null) {
            return player.getCurrentPositionInUnixTimeMs();
        } else {
            return -1;
        }
    }

    /**
     * Both values are -1 without a bound player.
     */
    public Pair<Long, Long> getCurrentStreamAndPositionUnixTimeMs() {
        if (player != null) {
            return player.getCurrentStreamAndPositionUnixTimeMs();
        } else {
            return new Pair<>(-1L, -1L);
        }
    }

    /**
     * Returns the current stream time in unix time
     *
     * @return unix time in ms or -1 if not available
     */
    public long getCurrentStreamUnixTimeMs() {
        if (player != null) {
            return player.getCurrentStreamUnixTimeMs();
        } else {
            return -1;
        }
    }

    public long getCurrentLiveOffset() {
        if (player != null) {
            return player.getCurrentLiveOffset();
        } else {
            return -1;
        }
    }

    public ExoPlayerService.LiveStreamData getCurrentLiveStreamData() {
        if (player != null) {
            return player.getCurrentLiveStreamData();
        } else {
            return null;
        }
    }

    public void goLive() {
        player.goLive();
    }

    /**
     * return the buffered position
     *
     * @return long
     */
    public long getBufferedPosition() {
        if (player != null) {
            return player.getBufferedPosition();
        }
        return 0;
    }

    /**
     * return the buffered duration
     *
     * @return long
     */
    public long getBufferedDuration() {
        if (player != null) {
            return player.getBufferedDuration();
        }
        return 0;
    }

    /**
     * return id for the current playback state of the player
     *
     * @return int
     */
    public int getPlayerState() {
        // Returns -1 without a bound player, which lies outside the media3 playback state values 1
        // to 4.
        if (player != null) {
            return player.getPlaybackState();
        }

        return -1;
    }

    public boolean getPlayWhenReady() {
        return player != null && player.getPlayWhenReady();
    }

    /**
     * check if the player is bufferring
     *
     * @return true if buffering
     */
    public boolean isBuffering() {
        return player != null && player.isBuffering();
    }


    /**
     * Get the playlist items
     */
    @SuppressWarnings("unused")
    @Nullable
    public List<ExoPlayerService.MediaInfos> getPlaylist() {
        if (player != null) {
            return player.getPlaylistItems();
        }
        return null;
    }

    /**
     * Get the playlist size
     */
    @SuppressWarnings("unused")
    public int getPlaylistSize() {
        if (player != null) {
            return player.getPlaylistItemsCount();
        }
        return -1;
    }

    @SuppressWarnings("unused")
    public ExoPlayerService.MediaInfos getPlaylistItemForPosition(int position) {
        // A negative position returns null before the player is asked.
        if (position < 0) {
            return null;
        }

        if (player != null) {
            return player.getPlaylistItemAt(position);
        }
        return null;
    }

    @SuppressWarnings("unused")
    public void movePlaylistItem(int fromIndex, int toIndex) {
        if (player != null) {
            player.movePlaylistItem(fromIndex, toIndex);
        }
    }


    /**
     * pause a stream and update the metadata in the notification player
     * has only an effect if the player is initialized
     *
     * @param turnOffPlayer
     */
    public void pauseStream(boolean turnOffPlayer) {
        // Pauses only a playing player, passing turnOffPlayer through, but cancels metadata
        // polling whenever a player is bound.
        Log.d(Player.class.getSimpleName(), "pauseStream :: " + turnOffPlayer);

        if (player == null) {
            return;
        }

        Utils.verifyThread();

        if (player.isPlaying()) {
            player.pause(turnOffPlayer);
        }

        handler.removeCallbacks(metaDataRunnable);
    }

    /**
     * Stops the periodic state saving before pausing. It dereferences context, so a bind or setup
     * must have set it first.
     */
    public void pauseStream() {
        PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context.getApplicationContext());

        pauseStream(true);
    }

    /**
     * Resumes only a paused item that has media infos. Audio is promoted to a foreground service,
     * and state saving restarts under the current metaData.urlHash.
     */
    public void resumeStream(Context context) {
        if (player == null) {
            return;
        }

        if (!player.isPlaying() && player.getCurrentMediaInfos() != null) {
            player.play();

            if (isAudioStream()) {
                ContextCompat.startForegroundService(context, new Intent(context, ExoPlayerService.class));
            }

            PlayerSaveStateHelper.getInstance().startPlayerStateUpdate(context.getApplicationContext(), metaData.urlHash);
        }
    }

    /**
     * seek to a new time position within a stream
     */
    public void seekTo(int positionMs) {
        // This variant seeks only while playing and always with forceModel false. The overload
        // below also seeks while paused, as long as media infos exist.
        if (player.isPlaying()) {
            player.seek(false, positionMs);
        }
    }

    /**
     * seek to a new position within a stream
     */
    public void seekTo(boolean forceModel, int positionMs) {
        if (player.getCurrentMediaInfos() != null) {
            player.seek(forceModel, positionMs);
        }
    }

    /**
     * seek to a unix timestamp
     *
     * @param unixTimeStampMs the unix timestamp in ms
     */
    @SuppressWarnings("unused")
    public void seekToUnixTimestampMs(long unixTimeStampMs) {
        if (player == null || player.getCurrentMediaInfos() == null) {
            return;
        }

        player.seekToUnixTimeStampMs(unixTimeStampMs);
    }

    /**
     * Returns the URL from the last start, decorated for server-side ads if they applied, or an
     * empty string before any start.
     */
    public String getCurrentStreamURL() {
        return currentStreamUrl;
    }

    /**
     * checks if the current stream is a live stream
     *
     * @return true or false
     */
    public boolean isLiveStream() {
        return player != null && player.isLiveStream();
    }

    /**
     * update current media infos
     *
     * @param currentUrl current media/stream url
     */
    @SuppressWarnings("unused")
    public void updateCurrentMediaInfosUrl(@NonNull String currentUrl) {
        // An empty URL is ignored. Otherwise only the current media infos' URL is updated, and
        // currentStreamUrl keeps its old value.
        if (player == null || currentUrl.isEmpty()) {
            return;
        }

        // Update MediaItem
        ExoPlayerService.MediaInfos mediaInfos = player.getCurrentMediaInfos();
        if (mediaInfos != null) {
            mediaInfos.updateUrl(currentUrl);
        }
    }

    /**
     * check if the player setup is done
     */
    public boolean isPlayerSetupDone() {
        // Setup counts as done only when setup() has chosen a stream type and a context is stored.
        // Example: after reset() this returns false until setup runs again.
        if (streamType == STREAM_TYPE_UNKNOWN) {
            return false;
        }

        if (context == null) {
            return false;
        }

        return true;
    }

    /**
     * setup the player to be able to use the player class for video or audio streams
     *
     * @param context    the MainActivity (context)
     * @param aPlayerView the views for audio/video
     * @param streamType the selected output type
     */
    public void setup(Activity context, PlayerView aPlayerView, PlayerControlView aPlayerControlView, int streamType) {
        // Only stores the values. The next startStreamFromData and addAudioToPlaylist read the
        // views and stream type from these fields.
        this.context = context;
        this.playerView = aPlayerView;
        this.playerControlView = aPlayerControlView;

        this.streamType = streamType;
    }

    /**
     * reset the player setup
     */
    public void reset() {
        // After this, started streams get null views, isAudioStream is false and event handlers
        // that use context cannot run until a new setup or bind.
        this.context = null;
        this.playerView = null;
        this.playerControlView = null;
        this.streamType = STREAM_TYPE_UNKNOWN;
    }

    /**
     * updates metadata to notification media service player
     * Use this method when application is in background and metadata changed.
     *
     * @param metaData for the notification
     */
    public void updateMediaMetadataToService(ExoPlayerService.MediaMetadata metaData) {
        // These three forwarders do nothing until a player with a service is bound, so metadata
        // sent before binding is dropped.
        if (player == null || player.getService() == null) {
            return;
        }

        player.getService().updateMetadataForCurrentMediaInfos(metaData);
    }

    public void updateNotificationBuilderToService(NotificationCompat.Builder builder) {
        if (player == null || player.getService() == null) {
            return;
        }

        player.getService().updateNotificationBuilderForCurrentMediaInfos(builder);
    }

    /**
     * updates notification to notification media service player
     * Use this method when application is in background and metadata changed.
     *
     * @param notification for the updated notification
     */
    public void updateNotificationToService(Notification notification) {
        if (player == null || player.getService() == null) {
            return;
        }

        player.getService().updateNotificationForCurrentMediaInfos(notification);
    }


    /**
     * get information if current stream is audio stream type
     *
     * @return true for audio streams
     */
    public boolean isAudioStream() {
        return streamType == STREAM_TYPE_AUDIO;
    }

    /**
     * get information if current stream is fullscreen video stream type
     *
     * @return bool
     */
    public boolean isFullScreenVideo() {
        return streamType == STREAM_TYPE_FULLSCREEN_VIDEO;
    }

    /**
     * get information if current stream is video stream type
     *
     * @return bool
     */
    public boolean isVideo() {
        // Reflects the isVideo flag of the last started play data, not the stream type chosen in
        // setup().
        return videoStream;
    }

    /**
     * get information if audio stream is playing
     *
     * @return isPlaying
     */
    public boolean isPlaying() {
        return (player != null && player.isPlaying());
    }

    /**
     * update playback speed (has only effect when player is available)
     *
     * @param speed the new playback speed
     */
    public boolean setPlaybackSpeed(float speed) {
        // Returns the player's result, or false without a player.
        if (player != null) {
            return player.setPlaybackSpeed(speed);
        }
        return false;
    }

    /**
     * get playback speed
     *
     * @return speed
     */
    public float getPlaybackSpeed() {
        // Reports the normal speed of 1.0 when no player or playback parameters are available.
        if(player != null && player.getPlaybackParameters() != null) {
            return player.getPlaybackParameters().speed;
        }else {
            return 1.0f;
        }
    }

    /**
     * get playback state
     *
     * @return true if the player is playing a video stream
     */
    public boolean isPlayingVideo() {
        return isPlaying() && videoStream;
    }

    /**
     * Get the metadata from the Player
     *
     * @return instance of MetaData
     */
    public MetaData getMetaData() {
        return metaData;
    }

    /**
     * Replacing the reference also makes any metadata response still in flight be discarded,
     * because metaDataRunnable checks for the same object.
     */
    public void updateMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * get the TrackingData from the player
     *
     * @return tracking data
     */
    public TrackingData getCurrentTrackingData() {
        return trackingData;
    }

    /**
     * Returns the identifier set from the tracking title, or null if no tracking data exists.
     */
    public String getQuantyooStreamIdentifier() {
        if (trackingData != null) {
            return trackingData.quantyooTrackingData.identifier;
        }
        return null;
    }


    /*
     * ====
     *
     * PLAYER HELPER SECTION
     *
     * ====
     */

    /**
     * check if player is ready to seek
     *
     * @return boolean
     */
    public boolean canSeek() {
        return player != null && player.canSeek();
    }

    /**
     * add player listener - it is notified about the changes of the player state
     *
     * @param listener the player listener
     */
    public void registerPlayerListener(ExoPlayerService.ExoPlayerListener listener) {
        // Registration is dropped without notice when no player is bound, so callers must register
        // after onServiceConnected.
        if (player != null) {
            player.registerListener(listener);
        }
    }

    /**
     * unregister a player listener
     *
     * @param listener the exo player listener
     */
    @SuppressWarnings("unused")
    public void unregisterPlayerListener(ExoPlayerService.ExoPlayerListener listener) {
        if (player != null) {
            player.unregisterListener(listener);
        }
    }

    /**
     * add video listener - it is notified about changes of video dimensions
     *
     * @param listener the video lsitener
     */
    public void registerVideoListener(ExoPlayerService.ExoVideoPlayerListener listener) {
        if (player != null) {
            player.registerVideoListener(listener);
        }
    }

    /**
     * unregister a video listener
     *
     * @param listener the exo video player listener
     */
    @SuppressWarnings("unused")
    public void unregisterVideoListener(ExoPlayerService.ExoVideoPlayerListener listener) {
        if (player != null) {
            player.unregisterVideoListener(listener);
        }
    }

    /**
     * Check if player is in a loading state
     */
    public boolean isLoading() {
        return (player != null && player.isLoading());
    }

    /**
     * Set max bitrate for the player
     *
     * @param maxBitrate max bitrate to restrict to
     */
    public void setMaxBitrate(int maxBitrate) {
        if (player != null) {
            player.setMaxBitrate(maxBitrate);
        }
    }

    /**
     * Get the player instance
     *
     * @return instance of the player
     */
    public KonsolePlayer getPlayer() {
        return this.player;
    }

    /**
     * update the player instance from the service
     */
    public void updatePlayer() {
        // Replaces the reference with the service's current player. startStreamFromData calls it
        // right after resetToDefaultPlayer.
        if (player != null) {
            player = player.getService().getKonsolePlayer();
        }
    }

    /**
     * clear the playlist
     */
    public void clearPlaylist(Context context) {
        // An active player (playing, buffering or loading) is stopped. An idle one only has its
        // notification hidden. In both cases the queue is cleared afterwards.
        if (player != null) {
            if (player.isPlaying() || player.isBuffering() || player.isLoading()) {
                player.stop();
            } else {
                MediaNotification.getInstance().with(context).hide();
            }
            player.clearPlaylistQueue();
        }
    }

    /**
     * remove a playlist item by index
     *
     * @param playlistItemIndex index of the item
     */
    public void removePlaylistItem(int playlistItemIndex) {
        if (player != null) {
            player.removePlaylistItem(playlistItemIndex);
        }
    }

    /*
     * ====
     *
     * ADSWIZZ HELPER SECTION
     *
     * ====
     */
    public boolean isAdswizzEnabled() {
        // True when the current bundle sets withAdswizz, or when the ad interface holds
        // client-side ad response data. Without metaData or a bundle it is false even if ad data
        // exists.
        boolean isAdswizzMediaItem = false;
        if (metaData != null && metaData.playBundle != null) {
            AdswizzInterface mAdswizz = Application.getInstance().getAdswizz();
            isAdswizzMediaItem = metaData.playBundle.getBoolean("withAdswizz", false) || (mAdswizz.hasClientSideAdResponseData());
        }

        return isAdswizzMediaItem;
    }

    /**
     * Prepares state for an ad spot. It removes tracking, metadata-URL and position-saving keys
     * from the given item's bundle, which changes that bundle for later reads, blanks metaUrl so
     * the next poll ends the loop, and starts from fresh TrackingData.
     */
    public void resetCurrentMetadataAndTrackingDataForAdSpot(ExoPlayerService.MediaInfos mediaInfos) {
        Log.d(logTag + " - Adswizz", "resetCurrentMetadataAndTrackingDataForAdSpot");
        if (mediaInfos != null) {
            mediaInfos.getPlayBundle().remove("quantyooParameter");
            mediaInfos.getPlayBundle().remove("matomoParameter");
            mediaInfos.getPlayBundle().remove("trackingTitle");
            mediaInfos.getPlayBundle().remove("trackingIVWCategory");
            mediaInfos.getPlayBundle().remove("metaUrl");
            mediaInfos.getPlayBundle().remove("rememberLastPos");
        }

        if (metaData != null) {
            metaData.metaUrl = "";
        }

        if (trackingData != null) {
            trackingData = new TrackingData();
        }
    }

    /**
     * Rebuilds metaData and trackingData from an item's play bundle after an ad spot. A null or
     * empty bundle leaves both unchanged. The new objects are assigned only at the end, so the
     * current ones stay in use until the build is complete.
     */
    public void setCurrentMetaDataAndTrackingData(ExoPlayerService.MediaInfos mediaInfos) {
        Log.d(logTag + " - Adswizz", "setCurrentMetaDataAndTrackingData");
        if (mediaInfos == null) {
            return;
        }

        Bundle startBundle = mediaInfos.getPlayBundle();
        if (startBundle == null || startBundle.isEmpty()) {
            return;
        }

        String streamUrl = startBundle.getString("url", null);
        String metaTitle = startBundle.getString("metaTitle", null);
        String metaArtist = startBundle.getString("metaArtist", null);
        String metaCoverUrl = startBundle.getString("metaCover", null);
        String metaUrl = startBundle.getString("metaUrl", null);

        // When title, artist and metadata URL are all empty, polling falls back to the app's
        // metadata_fallback_url resource. This reads context, which must be set.
        if (StringUtils.isEmpty(metaTitle) && StringUtils.isEmpty(metaArtist) && StringUtils.isEmpty(metaUrl)) {
            metaUrl = context.getString(R.string.metadata_fallback_url);
        }

        // The six-argument constructor also copies the cover into metaCoverFallback and sets
        // hasPlaylist to false. urlHash is not set here.
        MetaData tmpMetaData = new MetaData(metaTitle, metaArtist, metaCoverUrl, metaUrl, false, new Bundle(startBundle));

        TrackingData tmpTrackingData = new TrackingData();
        String tmpTrackingTitle = startBundle.getString("trackingTitle", streamUrl);
        String tmpQuantyooParameters = startBundle.getString("quantyooParameter", "");
        tmpTrackingData.setAtinternetTitle(tmpTrackingTitle);
        tmpTrackingData.setFirebaseTitle(tmpTrackingTitle);
        String tmpIvwCategory = startBundle.getString("trackingIVWCategory");
        if (StringUtils.isNotEmpty(tmpIvwCategory)) {
            tmpTrackingData.setIvwCategory(tmpIvwCategory);
        }

        // The item is marked as not live here. onStreamStart later sets the live flag from the
        // player.
        QuantyooTrackingData quantyooTrackingData = new QuantyooTrackingData(tmpTrackingTitle, tmpMetaData.metaTitle, tmpMetaData.metaArtist, tmpQuantyooParameters, false);
        tmpTrackingData.setQuantyooTrackingData(quantyooTrackingData);

        String tmpMatomoParameters = startBundle.getString("matomoParameter", "");
        // Empty matomo parameters keep the default MatomoTrackingData that the new TrackingData
        // starts with.
        if (StringUtils.isNotEmpty(tmpMatomoParameters)) {
            MatomoTrackingData matomoTrackingData = new MatomoTrackingData(tmpMatomoParameters);
            tmpTrackingData.setMatomoTrackingData(matomoTrackingData);
        }

        metaData = tmpMetaData;
        trackingData = tmpTrackingData;
    }

    /**
     * Sends nothing while the ad SDK is enabled, the item is ad-enabled and an ad URL is current,
     * so ads are not counted as content. Times go from ms to whole seconds. Example: 95500 ms
     * becomes 95. A duration of 0 or less and a negative position are left out.
     */
    public void sendQuantyooMediaTrackingEvent(String event, Context context, long currentPosition, long duration) {
        AdswizzInterface mAdswizz = Application.getInstance().getAdswizz();

        boolean sendQuantyoo = true;
        if (mAdswizz.isAdswizzEnabled() && isAdswizzEnabled()) {
            if (StringUtils.isNotEmpty(mAdswizz.getCurrentAdURL())) {
                sendQuantyoo = false;
            }
        }

        if (!sendQuantyoo) {
            return;
        }

        Map<String, Object> quantyooParams = QuantyooTrackingData.getPayloadMap(trackingData.quantyooTrackingData);

        if (duration > 0) {
            quantyooParams.put("playback-total", duration / 1000);
        }
        if (currentPosition >= 0) {
            quantyooParams.put("playback-position", currentPosition / 1000);
        }

        Application.getInstance().getQuantyooTracker().fireMediaTrackingEvent(context, event, quantyooParams);
    }

    /**
     * The category from the parsed parameters is overwritten by mediaType.
     */
    public void sendMatomoMediaTrackingEvent(MatomoTrackingData matomoTrackingData, String mediaType) {
        Map<String, Object> matomoParams = matomoTrackingData.getMatomoTrackingParameter();
        matomoParams.put("category", mediaType);

        Application.getInstance().getMatomoTracker().matomoEvent(matomoParams);
    }

    /**
     * Live streams send both times as -1, so the payload carries no playback keys, and they use
     * the stream event name. On-demand items use the media event.
     */
    public void sendQuantyooPlayStartEvent(Context context, long currentPosition, long duration) {
        if (trackingData != null) {
            boolean isLive = trackingData.quantyooTrackingData.isLive;
            if (isLive) {
                currentPosition = -1;
                duration = -1;
            }

            String event = isLive ? "fix:stream:start" : "fix:media:start";
            sendQuantyooMediaTrackingEvent(event, context, currentPosition, duration);
        }
    }

    /**
     * For on-demand items a stop is reported as a pause. Live streams report a stream stop with no
     * times.
     */
    public void sendQuantyooPlayStopEvent(Context context, long currentPosition, long duration) {
        if (trackingData != null) {
            boolean isLive = trackingData.quantyooTrackingData.isLive;
            if (isLive) {
                currentPosition = -1;
                duration = -1;
            }

            String event = isLive ? "fix:stream:stop" : "fix:media:pause";
            sendQuantyooMediaTrackingEvent(event, context, currentPosition, duration);
        }
    }

    /**
     * No live check is made here, so the given times are sent as they are.
     */
    public void sendQuantyooPlayCompleteEvent(Context context, long currentPosition, long duration) {
        if (trackingData != null) {
            String event = "fix:media:complete";
            sendQuantyooMediaTrackingEvent(event, context, currentPosition, duration);
        }
    }

    /*
     * ====
     *
     * BIND PLAYER SERVICE SECTION
     *
     * ====
     */

    private static final String LOG_TAG_BIND = logTag + "-SERVICE_BIND";
    /**
     * Its string object serves as the monitor for serviceBound, bindRequested and player in the
     * bind, unbind and connection code.
     */
    public static final String SERVICE_BIND_TAG = "SERVICE_BIND_TAG";

    private MediaSessionCompat.Token mediaSessionToken = null;
    /**
     * Returns the player's current token when bound, otherwise the token cached at connection or
     * on an earlier call.
     */
    public MediaSessionCompat.Token getMediaSessionToken() {
        if (player != null) {
            mediaSessionToken = player.getMediaSessionToken();
        }
        return mediaSessionToken;
    }

    /**
     * A second, separate binding that only tracks its own flags. It never touches player, so it
     * only keeps the service bound for an activity.
     */
    private final ServiceConnection activityServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to MediaService, cast the IBinder and get MediaService instance
            ExoPlayerService.LocalBinder binder = (ExoPlayerService.LocalBinder) service;
            String s = binder.getService().toString();
            Log.d(LOG_TAG_BIND, "mActivityServiceConnection - onServiceConnected ==>>" + s);
            activityServiceBound = true;
            activityBindRequested = false;
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(LOG_TAG_BIND, "mActivityServiceConnection - onSeviceDisconnected ");
            activityServiceBound = false;
        }
    };

    private boolean activityServiceBound = false;
    private boolean activityBindRequested = false;

    public boolean isActivityServiceBound() {
        return activityServiceBound;
    }

    /**
     * bind class to player service
     *
     */
    public void bindActivityService(Context context) {
        Log.d(LOG_TAG_BIND, "bindActivityService");

        // Only a binding that is already established makes this return early. A request that is
        // still pending does not, and calling again binds again.
        if (activityServiceBound) {
            return;
        }

        Intent serviceIntent = new Intent(context, ExoPlayerService.class);
        context.bindService(serviceIntent, activityServiceConnection, Context.BIND_AUTO_CREATE);
        activityBindRequested = true;
    }

    /**
     * unbind class from player service
     *
     * @param context the application context
     */
    public void unbindActivityService(Context context) {
        Log.d(LOG_TAG_BIND, "unbindActivityService");
        // Unbinds when bound or still pending, then clears both flags.
        if (activityServiceBound || activityBindRequested) {
            Log.d(LOG_TAG_BIND, "unbind service");
            context.unbindService(activityServiceConnection);
            activityServiceBound = false;
            activityBindRequested = false;
        }
    }


    /**
     * bind class to player service
     * has only an effect if the player is initialized
     *
     */
    private boolean bindPlayerService(Context context) {
        // Returns false only when already bound. A pending request does not block a second
        // bindService call.
        if (isServiceBound()) {
            return false;
        }

        Log.d(LOG_TAG_BIND, "bindPlayerService");
        Intent serviceIntent = new Intent(this.context, ExoPlayerService.class);

        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
        return true;
    }

    private void unbindPlayerService(Context context) {
        // Listeners are removed before player is cleared, so the service stops calling back into
        // this object after unbinding.
        synchronized (Player.SERVICE_BIND_TAG) {
            if (serviceBound || bindRequested) {
                Log.d(LOG_TAG_BIND, "unbindPlayerService");
                context.unbindService(serviceConnection);
                serviceBound = false;
                bindRequested = false;
                if (player != null) {
                    player.unregisterListener(this);
                    player.removeAnalyticsListener();
                }
                player = null;
            }
        }
    }

    private boolean serviceBound = false;
    /**
     * Read under the same lock that onServiceConnected and unbindPlayerService use to write it.
     */
    public boolean isServiceBound() {
        synchronized (Player.SERVICE_BIND_TAG) {
            return serviceBound;
        }
    }

    /**
     * ExoPlayerService service connection
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service's player and registers this object for player, analytics and timeline
        // events. It then tells the web side the player is connected and which item is current.
        // For a MainActivity it also pushes state, cast, position and sleep-timer updates, caches
        // the session token, and rebuilds metaData from the current item when nothing is playing.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've binded to MediaService, cast the IBinder and get MediaService instance
            ExoPlayerService.LocalBinder binder = (ExoPlayerService.LocalBinder) service;
            String s = binder.getService().toString();
            Log.d(LOG_TAG_BIND, "mConnection - onServiceConnected ==>> " + s);

            synchronized (SERVICE_BIND_TAG) {
                // player, the listener registrations and the flags are set inside one synchronized
                // block, so isServiceBound never reports true while player is still unset.
                player = binder.getPlayer();
                player.registerListener(Player.this);
                player.setAnalyticsListener(Player.this);
                player.setPlayerTimelineListener(Player.this);
                serviceBound = true;
                bindRequested = false;
            }

            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchPlayerConnectedFunction();
            }

            ExoPlayerService.MediaInfos mediaInfos = player.getCurrentPlaylistItem();
            Bundle currentPlayBundle = null;
            if (mediaInfos != null) {
                currentPlayBundle = mediaInfos.getPlayBundle();
            }


            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchCurrentPlayerItemChangedMessage(currentPlayBundle, hasNext(), hasPrevious());
            }

            if (context instanceof MainActivity) {
                dispatchPlayerStateToWeb();
                KonsoleCast.getInstance().playerStateChangeUpdate();
                ((MainActivity) context).sendPlayerPositionToWebView();
                ((MainActivity) context).sendPlayerSleepTimerToWebView();
            }

            // get mediaSession token from service
            mediaSessionToken = player.getMediaSessionToken();

            // metaData is rebuilt only when nothing is playing, so a running stream keeps its
            // metadata. Here hasPlaylist needs more than one item, unlike the more-than-zero check
            // in startSpecificPlaylistItem.
            if (!isPlaying()) {
                updateCurrentPlayerMetadataFromPlayBundle(context.getApplicationContext(), currentPlayBundle, isPlayingVideo(), player.getPlaylistItemsCount() > 1);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG_BIND, "mConnection - onSeviceDisconnected ");
            // Clears player so the null-checked methods fall back to their defaults.
            player = null;
        }
    };


    /**
     * A null bundle gives an empty MetaData. Otherwise title, artist, cover and URL come from the
     * bundle, with the fallback metadata URL when title, artist and metaUrl are all empty, and
     * urlHash is computed from the bundle's url.
     */
    public void updateCurrentPlayerMetadataFromPlayBundle(Context context, Bundle playBundle, boolean isVideo, boolean hasPlaylist) {
        if (playBundle == null) {
            metaData = new MetaData();
            return;
        }

        String metaTitle = playBundle.getString("metaTitle", null);
        String metaArtist = playBundle.getString("metaArtist", null);
        String metaCover = playBundle.getString("metaCover", null);
        String metaUrl = playBundle.getString("metaUrl", null);

        if (StringUtils.isEmpty(metaTitle) && StringUtils.isEmpty(metaArtist) && StringUtils.isEmpty(metaUrl)) {
            metaUrl = context.getString(R.string.metadata_fallback_url);
        }

        MetaData freshMetaData = new MetaData(metaTitle, metaArtist, metaCover, metaUrl, isVideo, new Bundle(playBundle), hasPlaylist);
        freshMetaData.urlHash = Utils.convertUrlToMD5(playBundle.getString("url", null));

        metaData = freshMetaData;
    }

    /*
     * Handling back state, save last position
     * for each media. Player saves last position for playing media.
     */
    private void saveLastPosition(Context context, Bundle bundle, String playerStateTag) {
        // With rememberLastPos, the bundle is saved as a map with id, typ and ts, and
        // rememberTimeout is renamed to timeout. An empty url skips saving. Without the flag, any
        // running state update is stopped, so the previous stream's progress stops being written.
        if (bundle.getBoolean("rememberLastPos", false)) {
            String url = bundle.getString("url", null);

            if (StringUtils.isEmpty(url)) {
                return;
            }

            String urlHash = Utils.convertUrlToMD5(url);
            Map<String, Object> data = Utils.bundleToMap(bundle);
            data.put("id", urlHash);
            data.put("typ", Constants.CURRENT_PLAYER_MEDIA_INFO);
            data.put("ts", Utils.getUnixTimestamp());
            data.remove("rememberLastPos");

            // Move rememberTimeout to timeout
            if (data.containsKey("rememberTimeout")) {
                data.put("timeout", data.get("rememberTimeout"));
                data.remove("rememberTimeout");
            }

            // Stores the hash in metaData so that resumeStream restarts saving under the same key.
            metaData.urlHash = urlHash;
            PlayerSaveStateHelper.getInstance().updatePlayerStateForThisStream(context, data, playerStateTag);
        } else {
            if (PlayerSaveStateHelper.getInstance().isPlayerStateUpdateRunning()) {
                PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context);
            }
        }
    }

    @Override
    public void onAudioTrackCreated(AudioTrack audioTrack) {
        // Not implemented
    }

    @Override
    public void onIcyHeadersReceived(int index, String key, String value, String ref, boolean isPublic) {
        // Not implemented
    }

    /**
     * Each ICY key and value pair goes to the ad interface one by one. Afterwards the web side
     * gets only the url argument.
     */
    @Override
    public void onIcyMetaDataReceived(String url, String prevUrl, HashMap<String, String> extra) {
        // Iterate over Icy Meta Data
        for (String key : extra.keySet()) {
            // Set Adswizz metadata
            AdswizzInterface adswizzInterface = Application.getInstance().getAdswizz();
            adswizzInterface.adswizzOnMetadata(key, extra.get(key));
        }

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerMetaFunction(url);
        }
    }

    @Override
    public void onMetaDataUpdate(String key, String value) {
        Log.d(logTag, "onMetaDataUpdate - Key: " + key + " value: " + value);
    }

    @Override
    public void onPlayItemTransition(MediaItem mediaItem, ExoPlayerService.MediaInfos mediaInfos) {
        Log.d(logTag, "onPlayItemTransition :: " + mediaItem.mediaId);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, ExoPlayerService.MediaInfos mediaInfos) {
        Log.d(logTag, "onMediaItemTransition :: " + mediaItem.mediaId);

        // Tells the ad interface that the previous item stopped. This reads mediaInfos, so the
        // player must pass a non-null value.
        if (isAdswizzEnabled()) {
            Application.getInstance().getAdswizz().onPlayerStopped(mediaInfos.getUrl());
        }
    }

    @Override
    public void onPlayerErrorEvent(String error) {
        // Errors are tracked as a stop for the quantyoo tracker only. The firebase and matomo
        // trackers are not told.
        Log.d(logTag, "onPlayerEndedEvent :: " + error);

        // send tracking event to quantyoo
        sendQuantyooPlayStopEvent(context.getApplicationContext(), getCurrentPosition(), getDuration());
    }

    /**
     * Completion is tracked in three places. Matomo gets its structured category, action, name and
     * value when an action is set, otherwise only the firebase title.
     */
    @Override
    public void onPlayerEndedEvent() {
        // send complete tracking event to quantyoo
        sendQuantyooPlayCompleteEvent(context.getApplicationContext(), getCurrentPosition(), getDuration());

        Application.getInstance().getFirebaseTracker().onStreamStop(trackingData.getFirebaseTitle());

        if (trackingData.matomoTrackingData != null && StringUtils.isNotEmpty(trackingData.matomoTrackingData.getAction())) {
            Application.getInstance().getMatomoTracker().onStreamStop(trackingData.matomoTrackingData.getCategory(), trackingData.matomoTrackingData.getAction(), trackingData.matomoTrackingData.getName(), trackingData.matomoTrackingData.getValue());
        } else {
            Application.getInstance().getMatomoTracker().onStreamStop(trackingData.getFirebaseTitle());
        }
    }

    /**
     * Mirrors the stop handlers, using the same matomo rule of structured data when an action is
     * set, otherwise the firebase title.
     */
    @Override
    public void onPlayerStartEvent() {
        // send tracking event to quantyoo
        sendQuantyooPlayStartEvent(context.getApplicationContext(), getCurrentPosition(), getDuration());

        Application.getInstance().getFirebaseTracker().onStreamStart(trackingData.getFirebaseTitle());

        if (trackingData.matomoTrackingData != null && StringUtils.isNotEmpty(trackingData.matomoTrackingData.getAction())) {
            Application.getInstance().getMatomoTracker().onStreamStart(trackingData.matomoTrackingData.getCategory(), trackingData.matomoTrackingData.getAction(), trackingData.matomoTrackingData.getName(), trackingData.matomoTrackingData.getValue());
        } else {
            Application.getInstance().getMatomoTracker().onStreamStart(trackingData.getFirebaseTitle());
        }
    }

    @Override
    public void onPlayerPauseEvent() {
        // send tracking event to quantyoo
        sendQuantyooPlayStopEvent(context.getApplicationContext(), getCurrentPosition(), getDuration());

        Application.getInstance().getFirebaseTracker().onStreamStop(trackingData.getFirebaseTitle());

        if (trackingData.matomoTrackingData != null && StringUtils.isNotEmpty(trackingData.matomoTrackingData.getAction())) {
            Application.getInstance().getMatomoTracker().onStreamStop(trackingData.matomoTrackingData.getCategory(), trackingData.matomoTrackingData.getAction(), trackingData.matomoTrackingData.getName(), trackingData.matomoTrackingData.getValue());
        } else {
            Application.getInstance().getMatomoTracker().onStreamStop(trackingData.getFirebaseTitle());
        }
    }

    @Override
    public void onPlayerStopEvent() {
        // send tracking event to quantyoo
        sendQuantyooPlayStopEvent(context.getApplicationContext(), getCurrentPosition(), getDuration());

        Application.getInstance().getFirebaseTracker().onStreamStop(trackingData.getFirebaseTitle());

        if (trackingData.matomoTrackingData != null && StringUtils.isNotEmpty(trackingData.matomoTrackingData.getAction())) {
            Application.getInstance().getMatomoTracker().onStreamStop(trackingData.matomoTrackingData.getCategory(), trackingData.matomoTrackingData.getAction(), trackingData.matomoTrackingData.getName(), trackingData.matomoTrackingData.getValue());
        } else {
            Application.getInstance().getMatomoTracker().onStreamStop(trackingData.getFirebaseTitle());
        }
    }

    @Override
    public void onPlayerBufferEvent() {

    }

    @Override
    public void onPlayerSeekEvent() {

    }

    @Override
    public void onStreamBuffering() {
        if (JavaScriptDispatcher.getInstance() != null) {
            // Reads the current media infos' tag without a null check, so a media item must be
            // loaded when buffering is reported.
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.BUFFERING, resolvePlayerState(),
                    getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), player.getCurrentMediaInfos().getTag(), player.hasNext(), player.hasPrevious());
        }
    }

    /**
     * On completion the web side gets both a FINISHED state and a finished call. State saving
     * stops, the ad interface hears a stop, and the tracking modules end audio or video tracking
     * depending on videoStream.
     */
    @Override
    public void onStreamComplete() {
        String streamUrl = "";
        String tag;
        if (player.getCurrentMediaInfos() != null) {
            tag = player.getCurrentMediaInfos().getTag();
        } else {
            tag = "";
        }


        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.FINISHED, resolvePlayerState(),
                    getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), tag, player.hasNext(), player.hasPrevious());
            // Dispatch finished function
            JavaScriptDispatcher.getInstance().dispatchPlayerFinishedFunction("none", tag);
        }

        MediaNotification.getInstance().update();

        PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context.getApplicationContext());

        if (isAdswizzEnabled()) {
            if (getCurrentMediaInfos() != null) {
                streamUrl = getCurrentMediaInfos().getUrl();
            }

            Application.getInstance().getAdswizz().onPlayerStopped(streamUrl);
        }

        // The tracking modules are optional interfaces on the Application object. Each one is
        // initialised on first use before its stop call.
        if (Application.getInstance() instanceof ATInternetModuleInterface) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            if (videoStream) {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackVideo();
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof INFOnlineModuleInterface && trackingData != null) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(context);
            }

            if (videoStream) {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackVideo();
            } else {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackAudio();
            }

        }
    }

    /**
     * The web side receives the error message, the error is logged when it has a message, and the
     * notification is refreshed.
     */
    @Override
    public void onStreamError(Exception error) {
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerErrorFunction(error.getMessage());
        }

        if (error != null && error.getMessage() != null) {
            Log.d(logTag, error.getMessage());
        }

        MediaNotification.getInstance().update();
    }

    /**
     * A pause is reported to the web, the notification, the ad interface and the tracking modules
     * just like a stop, except that the PlayerState is PAUSED.
     */
    @Override
    public void onStreamPause() {
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.PAUSED, resolvePlayerState(),
                    getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), player.getCurrentMediaInfos().getTag(), player.hasNext(), player.hasPrevious());
        }

        MediaNotification.getInstance().update();

        if (isAdswizzEnabled()) {
            String streamUrl = "";

            if (getCurrentMediaInfos() != null) {
                streamUrl = getCurrentMediaInfos().getUrl();
            }
            Application.getInstance().getAdswizz().onPlayerStopped(streamUrl);
        }

        if (Application.getInstance() instanceof ATInternetModuleInterface) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            if (videoStream) {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackVideo();
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof INFOnlineModuleInterface && trackingData != null) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(context);
            }

            if (videoStream) {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackVideo();
            } else {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackAudio();
            }
        }
    }

    /**
     * The quantyoo live flag is refreshed from the player here, before any tracking event could
     * read it. After that come the PLAYING state for the web, the position update, the
     * notification, the ad start, and start tracking with a duration of 0 for live streams.
     */
    @Override
    public void onStreamStart() {
        Log.d(logTag, "onStreamStart :: " + getCurrentMediaInfos());

        if (trackingData != null) {
            trackingData.quantyooTrackingData.setLive(isLiveStream());
        }


        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.PLAYING, resolvePlayerState(),
                    getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), player.getCurrentMediaInfos().getTag(), player.hasNext(), player.hasPrevious());
        }

        if (context instanceof MainActivity) {
            ((MainActivity) context).sendPlayerPositionToWebView();
        }

        MediaNotification.getInstance().show();

        if (isAdswizzEnabled() && getCurrentMediaInfos() != null) {
            Log.d(logTag, "onStreamStart - " + getCurrentMediaInfos().getUrl());
            Application.getInstance().getAdswizz().onPlayerStarted(getCurrentMediaInfos().getUrl());
        }

        // ATInternet
        if (Application.getInstance() instanceof ATInternetModuleInterface && trackingData != null) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            // Video tracking starts only with a non-empty title, while audio tracking starts even
            // with a null title.
            if (videoStream) {
                if (StringUtils.isNotEmpty(trackingData.getAtinternetTitle())) {
                    ((ATInternetModuleInterface) Application.getInstance()).atinternetStartTrackVideo(trackingData.getAtinternetTitle(), !isLiveStream() ? (int) getDuration() : 0);
                }
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStartTrackAudio(trackingData.getAtinternetTitle(), !isLiveStream() ? (int) getDuration() : 0);
            }
        }

        // INFONline
        if (Application.getInstance() instanceof INFOnlineModuleInterface && trackingData != null) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(context);
            }

            if (videoStream) {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStartTrackVideo(trackingData.getIvwCategory(), "");
            } else {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStartTrackAudio(trackingData.getIvwCategory(), "");
            }
        }
    }

    /**
     * Reports STOPPED to the web and ends notification, ad and module tracking in the same order
     * as the pause handler.
     */
    @Override
    public void onStreamStop() {
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.STOPPED, resolvePlayerState(),
                    getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), player.getCurrentMediaInfos().getTag(), player.hasNext(), player.hasPrevious());
        }

        MediaNotification.getInstance().update();

        if (isAdswizzEnabled()) {
            String streamUrl = "";

            if (getCurrentMediaInfos() != null) {
                streamUrl = getCurrentMediaInfos().getUrl();
            }

            Application.getInstance().getAdswizz().onPlayerStopped(streamUrl);
        }

        if (Application.getInstance() instanceof ATInternetModuleInterface) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            if (videoStream) {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackVideo();
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof INFOnlineModuleInterface && trackingData != null) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(context);
            }

            if (videoStream) {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackVideo();
            } else {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackAudio();
            }
        }
    }

    /**
     * Pauses a playing non-audio stream. For audio it stops the player and the service. Example:
     * for a paused video neither branch acts, because the stop and stopService calls are limited
     * to audio.
     */
    public void handleStopFromNotification(Context context) {
        if (!isAudioStream() && isPlaying()) {
            player.pause();
        } else {
            if (player != null && isAudioStream()) {
                player.stop();
            }

            if (isAudioStream()) {
                context.stopService(new Intent(context, ExoPlayerService.class));
            }
        }
    }

    /**
     * Records the latest position. A seek that happened while unbound, flagged by
     * pendingMetaDataStart, triggers an immediate metadata fetch that uses this fresh position.
     */
    @Override
    public void onPlayerPositionInUnixTimeMs(long unixTimeMs) {
        Log.d(logTag, "PlayerTimelineListener - onPlayerPositionInUnixTimeMs :: " + unixTimeMs);
        lastPositionUnixMs = unixTimeMs;

        if (pendingMetaDataStart) {
            startMetaDataHandler(0);
            pendingMetaDataStart = false;
        }
    }

    /**
     * Accepts a position from outside only while a metadata start is pending and the value is
     * positive, so a 0 or -1 cannot replace a known position.
     */
    public void maybeUpdateLastPlayerPositionInUnixMs(long unixTimeMs) {
        Log.d(logTag, "PlayerTimelineListener - maybeUpdateLastPlayerPositionInUnixMs :: " + unixTimeMs);

        if (pendingMetaDataStart && unixTimeMs > 0) {
            lastPositionUnixMs = unixTimeMs;
        }
    }

    @Override
    public void onPlayerSeek(boolean seeked) {
        Log.d(logTag, "PlayerTimelineListener - onPlayerSeek :: " + seeked);

        if (seeked) {
            // seek has happened and new metadata should be loaded
            startMetaDataHandler(500);

            if (!isServiceBound()) {
                pendingMetaDataStart = true;
            }
        }
    }

    /*
     * ===================================================================
     *
     * META DATA HELPER CLASS WITH  NOTIFICATION UPDATE HANDLING SECTION
     *
     * ===================================================================
     */

    public static class MetaData {

        /**
         * Key under which the save-state helper stores the item's progress. It is set only by the
         * code paths that compute a hash from the bundle's url.
         */
        public String urlHash = null;
        public String metaTitle;
        public String metaArtist;
        public String metaCover;
        /**
         * Cover restored by metaDataRunnable when a response has no cover. Only the six-argument
         * constructor fills it.
         */
        public String metaCoverFallback;
        public String metaUrl;
        public boolean isVideo;
        public boolean hasPlaylist;
        public Bundle playBundle;

        /**
         * Leaves every field null or false. startStreamFromData and
         * updateCurrentPlayerMetadataFromPlayBundle use it as the empty placeholder.
         */
        public MetaData() {

        }

        public MetaData(String metaTitle, String metaArtist, String metaCover, String metaUrl, boolean isVideo, Bundle playBundle) {
            this.metaTitle = metaTitle;
            this.metaArtist = metaArtist;
            this.metaCover = metaCover;
            this.metaCoverFallback = metaCover;
            this.metaUrl = metaUrl;
            this.isVideo = isVideo;
            this.playBundle = playBundle;
            this.hasPlaylist = false;
        }

        /**
         * Unlike the six-argument form, this one leaves metaCoverFallback null, so a response
         * without a cover clears the cover.
         */
        public MetaData(String metaTitle, String metaArtist, String metaCover, String metaUrl, boolean isVideo, Bundle playBundle, boolean hasPlaylist) {
            this.metaTitle = metaTitle;
            this.metaArtist = metaArtist;
            this.metaCover = metaCover;
            this.metaUrl = metaUrl;
            this.isVideo = isVideo;
            this.playBundle = playBundle;
            this.hasPlaylist = hasPlaylist;
        }
    }

    /*
     * ===========================================================
     *
     * TRACKING DATA HELPER CLASS FOR TRACKER SYSTEM INTEGRATION
     *
     * ===========================================================
     */

    public static class TrackingData {

        /**
         * Defaults with null values and an empty parameter string, so callers can read
         * quantyooTrackingData and matomoTrackingData without null checks.
         */
        public QuantyooTrackingData quantyooTrackingData = new QuantyooTrackingData(null, null, null, null, false);

        public MatomoTrackingData matomoTrackingData = new MatomoTrackingData(null);

        private String atinternetTitle;
        private String firebaseTitle;
        private String ivwCategory;

        public TrackingData() {
        }

        public String getAtinternetTitle() {
            return atinternetTitle;
        }

        public String getFirebaseTitle() {
            return firebaseTitle;
        }

        public String getIvwCategory() {
            return ivwCategory;
        }

        public MatomoTrackingData getMatomoTrackingData() {
            return matomoTrackingData;
        }

        public QuantyooTrackingData getQuantyooTrackingData() {
            return quantyooTrackingData;
        }

        public void setAtinternetTitle(String atinternetTitle) {
            this.atinternetTitle = atinternetTitle;
        }

        public void setFirebaseTitle(String firebaseTitle) {
            this.firebaseTitle = firebaseTitle;
        }

        public void setIvwCategory(String ivwCategory) {
            this.ivwCategory = ivwCategory;
        }

        public void setMatomoTrackingData(MatomoTrackingData matomoTrackingData) {
            this.matomoTrackingData = matomoTrackingData;
        }

        public void setQuantyooTrackingData(QuantyooTrackingData quantyooTrackingData) {
            this.quantyooTrackingData = quantyooTrackingData;
        }
    }

    public static class QuantyooTrackingData {

        public boolean isLive = false;
        public String identifier;
        public String title;
        public String artist;
        public String additionalParams;
        public String type;
        public String genre;
        public String url;
        public String media_series_episode;
        public String media_series_name;
        public String event;

        /**
         * Parses additionalParams as a JSON object and copies the known keys into fields, turning
         * each value into a string. Unknown keys are logged. Invalid JSON is logged and leaves the
         * optional fields null.
         */
        public QuantyooTrackingData(String identifier, String title, String artist, String additionalParams, boolean isLive) {
            this.identifier = identifier;
            this.title = title;
            this.artist = artist;
            this.isLive = isLive;
            this.additionalParams = additionalParams;

            try {
                if (StringUtils.isNotEmpty(additionalParams)) {
                    JSONObject jsonObject = new JSONObject(additionalParams);

                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        switch (key) {
                            case "event":
                                event = String.valueOf(jsonObject.get(key));
                                break;
                            case "genre":
                                genre = String.valueOf(jsonObject.get(key));
                                break;
                            case "type":
                                type = String.valueOf(jsonObject.get(key));
                                break;
                            case "url":
                                url = String.valueOf(jsonObject.get(key));
                                break;
                            case "media-series-name":
                                media_series_name = String.valueOf(jsonObject.get(key));
                                break;
                            case "media-series-episode":
                                media_series_episode = String.valueOf(jsonObject.get(key));
                                break;
                            default:
                                Log.d(logTag, "No implemented var found for key:" + key + " and value:" + jsonObject.get(key));
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(logTag, e.getMessage());
            }
        }

        /**
         * The identifier is always put in, even when null. Optional fields go in only when
         * non-empty. Title and artist are left out for live streams. Example: a live item with
         * genre "news" gives identifier and genre only.
         */
        public static Map<String, Object> getPayloadMap(QuantyooTrackingData quantyooTrackingData) {
            Map<String, Object> payloadMap = new HashMap<>();
            payloadMap.put("identifier", quantyooTrackingData.identifier);

            if (StringUtils.isNotEmpty(quantyooTrackingData.type)) {
                payloadMap.put("type", quantyooTrackingData.type);
            }
            if (StringUtils.isNotEmpty(quantyooTrackingData.genre)) {
                payloadMap.put("genre", quantyooTrackingData.genre);
            }
            if (StringUtils.isNotEmpty(quantyooTrackingData.media_series_episode)) {
                payloadMap.put("media-series-episode", quantyooTrackingData.media_series_episode);
            }
            if (StringUtils.isNotEmpty(quantyooTrackingData.media_series_name)) {
                payloadMap.put("media-series-name", quantyooTrackingData.media_series_name);
            }
            if (StringUtils.isNotEmpty(quantyooTrackingData.url)) {
                payloadMap.put("url", quantyooTrackingData.url);
            }
            if (!quantyooTrackingData.isLive) {
                payloadMap.put("title", quantyooTrackingData.title);
                payloadMap.put("artist", quantyooTrackingData.artist);
            }

            return payloadMap;
        }

        /**
         * Parses like the constructor but does not clear fields first. A key missing from the new
         * parameters keeps the value from earlier parameters.
         */
        public void setAdditionalParams(String additionalParameters) {
            this.additionalParams = additionalParameters;

            try {
                if (StringUtils.isNotEmpty(additionalParameters)) {
                    JSONObject jsonObject = new JSONObject(additionalParameters);

                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        switch (key) {
                            case "event":
                                event = String.valueOf(jsonObject.get(key));
                                break;
                            case "genre":
                                genre = String.valueOf(jsonObject.get(key));
                                break;
                            case "type":
                                type = String.valueOf(jsonObject.get(key));
                                break;
                            case "url":
                                url = String.valueOf(jsonObject.get(key));
                                break;
                            case "media-series-name":
                                media_series_name = String.valueOf(jsonObject.get(key));
                                break;
                            case "media-series-episode":
                                media_series_episode = String.valueOf(jsonObject.get(key));
                                break;
                            default:
                                Log.d(logTag, "No implemented var found for key:" + key + " and value:" + jsonObject.get(key));
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(logTag, e.getMessage());
            }
        }

        public void setArtist(String artist) {
            this.artist = artist;
        }

        public void setIdentifier(String trackerTitle) {
            this.identifier = trackerTitle;
        }

        public void setLive(boolean live) {
            this.isLive = live;
        }

        public void setTitle(String metaTitle) {
            this.title = metaTitle;
        }
    }

    public static class MatomoTrackingData {

        public String action;
        public String category;
        public String name;
        public Float value;

        /**
         * Parses the JSON for action, category, name and value. A value that convertToFloat
         * rejects becomes 0.0. Invalid JSON leaves all four null, which the stream handlers treat
         * as no matomo action.
         */
        public MatomoTrackingData(String matomoParameters) {
            try {
                if (StringUtils.isNotEmpty(matomoParameters)) {
                    JSONObject jsonObject = new JSONObject(matomoParameters);

                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        switch (key) {
                            case "action":
                                action = String.valueOf(jsonObject.get(key));
                                break;
                            case "category":
                                category = String.valueOf(jsonObject.get(key));
                                break;
                            case "name":
                                name = String.valueOf(jsonObject.get(key));
                                break;
                            case "value":
                                try {
                                    value = SubCommandInterface.convertToFloat(jsonObject.get(key));
                                } catch (Exception e) {
                                    Log.d(logTag, e.getMessage());
                                    value = 0.0f;
                                }
                                break;
                            default:
                                Log.d(logTag, "No implemented var found for key:" + key + " and value:" + jsonObject.get(key));
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(logTag, e.getMessage());
            }
        }

        public String getAction() {
            return action;
        }

        public String getCategory() {
            return category;
        }

        /**
         * Returns only the non-empty fields. sendMatomoMediaTrackingEvent then overwrites
         * category.
         */
        public Map<String, Object> getMatomoTrackingParameter() {
            Map<String, Object> parameter = new HashMap<>();

            if (StringUtils.isNotEmpty(getAction())) {
                parameter.put("action", getAction());
            }

            if (StringUtils.isNotEmpty(getName())) {
                parameter.put("name", getName());
            }

            if (StringUtils.isNotEmpty(getCategory())) {
                parameter.put("category", getCategory());
            }

            if (getValue() != null) {
                parameter.put("value", getValue());
            }

            return parameter;
        }

        public String getName() {
            return name;
        }

        public Float getValue() {
            return value;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(Float value) {
            this.value = value;
        }
    }

    /**
     * Needs a bound player and a stored context, because the default artwork and the image store
     * are read from context. A negative position appends the items, any other position inserts
     * them there, and an empty list adds nothing.
     */
    public void addAudioToPlaylist(List<PlaylistMediaItem> playlist, int position) {
        if (player != null) {
            ArrayList<ExoPlayerService.MediaInfos> playlistItems = new ArrayList<>();

            Bitmap defaultArtwork = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());

            File file = Utils.getCloudantStoreFile(context.getApplicationContext());
            SyncDocumentStore dataSource = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, file);

            for (PlaylistMediaItem item : playlist) {
                ExoPlayerService.MediaInfos.Builder playlistItemBuilder = new ExoPlayerService.MediaInfos.Builder(item.url, StringUtils.isNotEmpty(item.subtitleUrl) ? item.subtitleUrl : null);
                // These items always allow seeking and get the control view, without reading the
                // isSeekable flag of their bundles.
                playlistItemBuilder.needsSeek(true);

                playlistItemBuilder.videoPlayerView(playerView);
                playlistItemBuilder.setPlayerControlView(playerControlView);

                if (context != null && StringUtils.isNotEmpty(Application.getResourceHelper().getCustomUserAgent(context))) {
                    playlistItemBuilder.setUserAgent(Application.getResourceHelper().getCustomUserAgent(context));
                }

                playlistItemBuilder.tag(item.tag);
                playlistItemBuilder.setPlayBundle(item.playBundle);
                playlistItemBuilder.setMediaActionReceiver(MediaActionReceiver.class);

                if (item.playBundle != null) {
                    Context metadataContext = context;
                    String metaTitle = item.playBundle.getString("metaTitle", metadataContext.getString(R.string.app_name));
                    String metaArtist = item.playBundle.getString("metaArtist", context.getString(R.string.app_name));
                    String metaCover = item.playBundle.getString("metaCover", null);
                    Bitmap bitmap = defaultArtwork;

                    // A cover that starts with "/" is loaded from the image store and still counts
                    // as a cover if loading fails. Other non-empty covers are passed on as URLs
                    // with the default artwork.
                    boolean hasMetaCover = metaCover != null && !StringUtils.isEmpty(metaCover);
                    if (StringUtils.isEmpty(metaCover)) {
                        hasMetaCover = false;
                    }

                    if (metaCover != null && StringUtils.startsWith(metaCover, "/")) {
                        bitmap = loadCoverBitmap(dataSource, metaCover);
                        hasMetaCover = true;
                        if (bitmap == null) {
                            bitmap = defaultArtwork;
                        }
                    }

                    playlistItemBuilder.setMediaMetadata(new ExoPlayerService.MediaMetadata(metaTitle, metaArtist, metaCover, bitmap, defaultArtwork, hasMetaCover));
                }

                playlistItems.add(playlistItemBuilder.build());
            }

            if(playlistItems.size() > 0) {
                if (position < 0) {
                    player.addItemsToPlaylist(playlistItems);
                } else {
                    player.addItemsToPlaylist(position, playlistItems);
                }
            }
        }
    }

    /**
     * Shows buffering on the web side without player data. Times are zero, prev/next are false,
     * and the tag is empty when no media is loaded.
     */
    public void sendFakeBufferingPlayerStateToWeb() {
        if (JavaScriptDispatcher.getInstance() != null) {
            String tag = "";
            if (player != null && player.getCurrentMediaInfos() != null) {
                tag = player.getCurrentMediaInfos().getTag();
            }

            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.BUFFERING, resolvePlayerState(),
                    0, 0, 0, 0, tag, false, false);
        }
    }


    public static class PlayerPlayData {
        final Context context;
        final String streamUrl;
        final String subtitleUrl;
        final String tag;
        final MetaData metaData;
        final TrackingData trackingData;
        final List playlist;
        final AdswizzConfig adswizzConfig;
        final long startPosition;
        final long playPositionUnixTimestamp;
        final float playbackSpeed;
        final int maxBitrate;
        final boolean isVideo;
        final boolean startPlayback;

        public PlayerPlayData(Context context,
                              String streamUrl,
                              String subtitleUrl,
                              String tag,
                              boolean isVideo,
                              MetaData metaData,
                              TrackingData trackingData,
                              @NonNull AdswizzConfig adswizzConfig,
                              long startPosition,
                              long playPositionUnixTimestamp,
                              float playbackSpeed,
                              int maxBitrate,
                              List<PlaylistMediaItem> playlist,
                              boolean startPlayback) {
            this.context = context;
            this.streamUrl = streamUrl;
            this.subtitleUrl = subtitleUrl;
            this.tag = tag;
            this.isVideo = isVideo;
            this.metaData = metaData;
            this.trackingData = trackingData;
            this.adswizzConfig = adswizzConfig;
            this.startPosition = startPosition;
            this.playPositionUnixTimestamp = playPositionUnixTimestamp;
            this.playbackSpeed = playbackSpeed;
            this.maxBitrate = maxBitrate;
            this.playlist = playlist;
            this.startPlayback = startPlayback;
        }
    }

    /**
     * The no-argument form turns off client-side and server-side ads and sets all zone strings
     * empty. startStreamFromData then clears the server-side companion config whenever the ad SDK
     * is enabled.
     */
    public static class AdswizzConfig {
        public final boolean hasClientSideInsertion;
        public final boolean withServerSideAds;
        public final String adServer;
        public final String preStreamZoneId;
        public final String preStreamBannerZoneId;
        public final String serverSideBannerZoneId;

        public AdswizzConfig() {
            hasClientSideInsertion = false;
            withServerSideAds = false;
            adServer = "";
            preStreamZoneId = "";
            preStreamBannerZoneId = "";
            serverSideBannerZoneId = "";
        }

        public AdswizzConfig(boolean clientSide,
                             boolean serverSide,
                             String adServer,
                             String preStreamZone,
                             String preStreamBannerZone,
                             String serverSideBannerZone) {
            hasClientSideInsertion = clientSide;
            withServerSideAds = serverSide;
            this.adServer = adServer;
            preStreamZoneId = preStreamZone;
            preStreamBannerZoneId = preStreamBannerZone;
            serverSideBannerZoneId = serverSideBannerZone;
        }
    }
}
