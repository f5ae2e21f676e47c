/*
 * Runs one lazily built Media3 ExoPlayer inside a bound Android service and keeps a
 * MediaSessionCompat, a foreground notification, registered listeners and an app-side broadcast
 * receiver in step with it. The caller supplies a current MediaInfos and optionally a playlist;
 * every MediaItem given to the player carries its MediaInfos as tag, so transitions, queue queries
 * and removals recover the infos straight from the player. Player callbacks arrive on the service
 * itself; state pairs are deduplicated in onPlayerStateUpdated and fanned out by
 * dispatchPlaybackState to listeners, analytics, session state and metadata broadcasts. Audio
 * focus changes, media buttons, session commands, network changes (audio bitrate cap) and HTTP
 * source errors (delayed reconnect) all feed back into the same play, pause, stop and prepare
 * paths. onCreate must run before anything touches listeners, handlers or the session, and play
 * requests do nothing until media infos or a playlist have been set.
 */
package com.pelrivo.media.library.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.metadata.icy.IcyHeaders;
import androidx.media3.extractor.metadata.icy.IcyInfo;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;

import com.pelrivo.media.R;
import com.pelrivo.media.library.service.abstraction.KonsoleMediaPlayer;
import com.pelrivo.media.library.service.abstraction.KonsolePlayer;
import com.pelrivo.media.library.service.helper.MediaDataObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * The service is its own Player.Listener, registered on the player in ensurePlayerCreated, and its
 * own audio focus listener, passed to AudioManager in requestAudioFocus and
 * abandonAudioFocusIfNeeded, so both kinds of callback land on the methods below.
 */
public class ExoPlayerService extends Service implements Player.Listener, AudioManager.OnAudioFocusChangeListener {

    // Broadcast Action :: Service --> App
    public static final String ACTION_UPDATE_NOTIFICATION_METADATA = "com.pelrivo.mediaplayer.update.METADATA";
    /**
     * Extra key read in onBind; when the bind intent carries a Notification under this key the
     * service enters the foreground with it at once. The field is static and not final, so any
     * code may change the key.
     */
    public static String intentCustomNotificationKey = "KEY_CUSTOM_NOTIFICATION";

    // Audio Focus State
    protected boolean mWasPlayingWhenTransientLoss;
    /**
     * Set when a duck request lowered the system music stream; AUDIOFOCUS_GAIN raises the stream
     * one step and clears it, but only when no transient-loss resume is pending.
     */
    protected boolean mVolumeWasLowered;

    // Hint for the App :: Notification Update after Audio Focus Gain
    protected boolean updateNotiAfterAudioFocus = false;

    // Broadcast Action :: App --> Service (Meta Data Update)
    public static final String BROADCAST_ACTION_UPDATE_METADATA = "com.pelrivo.mediasession.metadata.update";

    public static final String PUSH_STREAM_CHANNEL_ID = "10001";


    /**
     * Playback state in force before the most recent change, recorded by onPlayerStateUpdated and
     * exposed through getPreviousPlaybackState; 0 matches none of the Player.STATE constants,
     * which start at 1, so it marks that no change has been seen yet.
     */
    private int previousPlaybackState = 0;
    /**
     * Companion to previousPlaybackState: the playWhenReady value in force before the most recent
     * state change.
     */
    private boolean previousPlayWhenReady = false;

    /**
     * Pass-through overrides like this one call the interface default, which does nothing; they
     * only make every Player.Listener hook visible in this class.
     */
    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        Player.Listener.super.onAvailableCommandsChanged(availableCommands);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    @Override
    public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    /**
     * Publishes the current wall-clock position to the timeline listener on every timeline change
     * and retries a unix-time seek that seekToUnixTimeStampMs had to defer because no timeline or
     * window start time was known yet.
     */
    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {

        // Update Player Timeline if needed
        if (timelineListener != null) {
            if (!timeline.isEmpty()) {
                // The window of the current item holds the wall-clock start of the stream window;
                // adding the player position gives wall-clock time, for example window start
                // 1,000,000 ms plus position 30,000 ms reports 1,030,000 ms.
                Timeline.Window window = timeline.getWindow(
                        player.getCurrentMediaItemIndex(), new Timeline.Window());
                long startWindowTimeMs = window.windowStartTimeMs;
                long currentPlayerUnixTimeMs = player.getCurrentPosition() + startWindowTimeMs;
                timelineListener.onPlayerPositionInUnixTimeMs(currentPlayerUnixTimeMs);
            }
        }

        // seekPending stays true until seekToUnixTimeStampMs finds a usable window, so each
        // timeline change makes another attempt with the stored target timestamp.
        if (seekPending && currentMediaInfos != null) {
            seekToUnixTimeStampMs(currentMediaInfos.playPositionUnixTimestamp);
        }
    }

    /**
     * Moves currentMediaInfos to the item the player now holds, hands the outgoing item's
     * notification over to the new item, and tells listeners, analytics and the app receiver which
     * item was played before. Ordering matters: the outgoing infos are read first, then replaced.
     */
    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {

        // A transition can be reported during release or rebuild; without a player there is no
        // current item to read.
        if (player == null) return;

        // Get Current Media Item
        MediaItem currentMediaItem = player.getCurrentMediaItem();

        // Null Check
        if (currentMediaItem == null) return;
        // Only queue-based playback is handled here; when the service playlist is empty,
        // single-item playback set up by prepare gets no transition handling.
        if (playlist.size() <= 0) return;
        // Items without a local configuration carry no tag, so no MediaInfos could be recovered
        // from them.
        if (currentMediaItem.localConfiguration == null) return;

        // Copy of the Current Media Item
        currentMediaItem = currentMediaItem.buildUpon().build();

        // Get Song Tag [Link to Object]
        MediaInfos transitionMediaInfos = null;
        if (currentMediaItem.localConfiguration != null) {
            // The instanceof check lets listeners receive a null infos for items whose tag is
            // something else, instead of failing the cast.
            if (currentMediaItem.localConfiguration.tag instanceof MediaInfos) {
                transitionMediaInfos = ((MediaInfos) currentMediaItem.localConfiguration.tag);
            }
        }

        // Inform All Listeners :: onMediaItemTransition
        List<ExoPlayerListener> localListeners = new ArrayList<>(listeners);
        // Listeners are iterated over a copy so a listener that unregisters itself inside the
        // callback does not disturb the loop over the shared list.
        for (ExoPlayerListener listener : localListeners) {
            listener.onMediaItemTransition(currentMediaItem, transitionMediaInfos);
        }

        // Item Transition - Notify Analytics Listener
        if (analyticsListener != null)
            analyticsListener.onPlayItemTransition(currentMediaItem, transitionMediaInfos);

        // Get Previous Media Infos (Recently Played)
        {
            // Last Notification
            Notification lastNotification = null;
            // Captured before currentMediaInfos is replaced below, because the new item is given
            // the outgoing item's notification and builder so the foreground notification does not
            // lose its content between items.
            NotificationCompat.Builder lastMediaNotiBuilder = null;
            if (currentMediaInfos != null) {
                if (currentMediaInfos.mediaNotificationBuilder != null) {
                    lastMediaNotiBuilder = currentMediaInfos.mediaNotificationBuilder;
                    // A fresh Notification is built from the builder so the new item starts with
                    // the latest notification state rather than an older stored copy.
                    lastNotification = currentMediaInfos.mediaNotificationBuilder.build();
                } else {
                    lastNotification = currentMediaInfos.getCustomNotification();
                }
            }

            // Auto Transition :: Previous Media was Played Completely
            if (currentMediaInfos != null
                    && reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {

                // An automatic transition means the outgoing item reached its end, so its progress
                // is set to its full duration; the app then sees it as completely played.
                currentMediaInfos.playProgressPosition = currentMediaInfos.trackDuration;
            }

            // Get Unique Id from Recently Played Media
            String recentMediaUniqueId = null;
            if (currentMediaInfos != null) {

                // Unique id of the outgoing item, later sent to the app as recentPlayedMediaItemId
                // so it can update that item's progress.
                recentMediaUniqueId = currentMediaInfos.uniqueId;

                // Log
                new StringBuilder().append("Recent Media Infos :: ")
                        .append(currentMediaInfos.mediaMetadata.title)
                        .append(" ==> ")
                        .append(recentMediaUniqueId).toString();
            }

            // Change Current Media Infos :: To New
            currentMediaInfos = (MediaInfos) currentMediaItem.localConfiguration.tag;

            // Also Update Playing Media Infos
            playingMediaInfos = currentMediaInfos;

            // Protection
            if (currentMediaInfos == null) return;

            // Apply PlayBack Speed
            applyPlaybackSpeed(currentMediaInfos.playbackSpeed > 1.0f ?
                    currentMediaInfos.playbackSpeed :
                    playbackSpeedConfig.speed);

            // Carry the Previous Notification over to the New Item
            if (lastNotification != null)
                currentMediaInfos.setCustomNotification(lastNotification);

            // The builder is shared, not copied, so later changes through
            // updateNotificationBuilderForCurrentMediaInfos affect both items.
            if (lastMediaNotiBuilder != null)
                currentMediaInfos.setMediaNotificationBuilder(lastMediaNotiBuilder);

            // Deliver Broadcast (New Media Item) + Transfer Last Unique Id
            String mediaItemIdToSend = StringUtils.equals(recentMediaUniqueId,
                    currentMediaInfos.uniqueId) ?
                    null : recentMediaUniqueId;

            // Check if Media Transition is Caused by a Playlist Change
            boolean fromPlaylistChange = reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED;

            // Seek Transition :: Broadcast without Controls Update
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {

                // A seek-driven transition broadcasts without control updates and leaves a pending
                // update, so the full broadcast follows when dispatchPlaybackState next sees
                // STATE_READY.
                pendingPlaylistUpdate = true;
                // Arguments: no control update, the outgoing id (null when the id is unchanged),
                // not a playlist change, not completed.
                sendMetadataBroadcast(false, mediaItemIdToSend, false, false);

            } else {
                // Playlist-change transitions pass fromPlaylistChange so sendMetadataBroadcast can
                // tell the app not to refresh the notification while the player is idle.
                sendMetadataBroadcast(true, mediaItemIdToSend, fromPlaylistChange, false);
            }

            // Is Currently Playing?
            if (player.isPlaying()) {

                // Rebuild Session Active :: MediaStyle Notification
                if (mediaSession != null) mediaSession.setActive(true);

                // Update PlayBack State
                updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);

                // Update Track Duration
                currentMediaInfos.trackDuration = getDuration();
            }

            // Set Metadata
            if (currentMediaInfos.mediaMetadata != null &&
                    currentMediaInfos.mediaMetadata.isBitmapFallback) {

                // Get MediaMetadata
                MediaMetadata mediaMetadata = currentMediaInfos.mediaMetadata;

                // Update Media Session
                updateMediaSessionMetadata(mediaMetadata.title, mediaMetadata.artist, mediaMetadata.albumArt,
                        canSeek());

                // Load Metadata Remote Image
                if (StringUtils.isNotEmpty(mediaMetadata.coverURL)) {

                    // Load Album Art Async
                    new AlbumArtLoader(this).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mediaMetadata.coverURL});
                }
            }
        }
    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public void onMediaMetadataChanged(androidx.media3.common.MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onPlaylistMetadataChanged(androidx.media3.common.MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    /**
     * Only the playback state is delivered here, so the current playWhenReady is read from the
     * player before the pair is forwarded to onPlayerStateUpdated.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {

        // Playback State Stopped -> Pending Playlist Update
        boolean isPlaying = getPlayWhenReady();
        // Idle, or ready but not set to play, means the app missed playback updates; the flag
        // makes the next READY or IDLE dispatch send a full metadata broadcast.
        if (playbackState == Player.STATE_IDLE || (playbackState == Player.STATE_READY && !isPlaying)) {
            // Pending Playlist Updates
            pendingPlaylistUpdate = true;
        }

        // onPlayerStateUpdated ignores the call when neither value differs from the last pair it
        // stored, so this and onPlayWhenReadyChanged can report the same change without duplicate
        // events.
        onPlayerStateUpdated(isPlaying, playbackState);
    }

    /**
     * Mirror of onPlaybackStateChanged for playWhenReady changes; it also leaves the foreground
     * when ExoPlayer pauses because audio output became noisy, which setHandleAudioBecomingNoisy
     * enables in ensurePlayerCreated.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady,
                                       @Player.PlayWhenReadyChangeReason int reason) {

        // Stop Foreground Service Manually - Audio Becoming Noisy
        if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) {
            // Passing false leaves the notification visible while the service leaves the
            // foreground, so the user can resume from it.
            stopForeground(false); // Current state is not permanent

            // Pending Playlist Updates
            pendingPlaylistUpdate = true;
        }

        // getPlaybackState returns C.INDEX_UNSET when no player exists, which matches none of the
        // states checked next.
        int playbackState = getPlaybackState();

        // Pending Playlist Updates
        if (playbackState == Player.STATE_IDLE ||
                playbackState == Player.STATE_READY && !playWhenReady) {
            pendingPlaylistUpdate = true;
        }

        // Forwards the new playWhenReady with the current state; a changed pair is dispatched to
        // listeners and the session.
        onPlayerStateUpdated(playWhenReady, playbackState);
    }

    /**
     * Each time playback actually starts, the current item's progress and duration are refreshed,
     * the session is marked playing and the app receives a metadata broadcast.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

        // Is  Playing
        if (isPlaying) {

            // Reset Play Progress Metadata
            if (currentMediaInfos != null) {
                // Set Current Progress Data
                currentMediaInfos.playProgressPosition = getCurrentPosition();

                // Update Track Duration
                currentMediaInfos.trackDuration = getDuration();
            }

            // Update PlayBack State for MediaSession
            updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);

            // Broadcast => metadata/progress update(s)
            if (getCurrentPlaylistItem() != null) {
                // The id sent is that of the item the player holds now, which can differ from
                // currentMediaInfos if the player moved on by itself.
                broadcastMetadataUpdate(getCurrentPlaylistItem().uniqueId);
            } else {
                broadcastMetadataUpdate(null);
            }
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    /**
     * Every error marks the player for re-preparation; open and read HTTP errors are handed to the
     * reconnect logic and reported no further here, while any other error goes to listeners and
     * analytics.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {

        // Set Flag => Reconnection with HTTP-Source Needed in some Cases!
        needsPrepare = true;

        // Http Source Error
        if (error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
            // handleHttpError returns true when it took over the error, either by scheduling a
            // reconnect or by reporting a final error itself, so the general report below would be
            // a duplicate.
            if (handleHttpError((Exception) error.getCause())) {
                return;
            }
        }

        // Listeners receive the PlaybackException itself; a copy of the list is iterated so
        // listeners may unregister during the call.
        List<ExoPlayerListener> localListeners = new ArrayList<>(listeners);
        for (ExoPlayerListener listener : localListeners) {
            listener.onStreamError(error);
        }

        // Notify Analytics Listener
        if (analyticsListener != null)
            analyticsListener.onPlayerErrorEvent(error.getMessage());
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    /**
     * Only seek discontinuities are reported, so analytics sees user or app seeks but not
     * automatic item transitions or ad jumps.
     */
    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
                                        @NonNull Player.PositionInfo newPosition,
                                        @Player.DiscontinuityReason int reason) {

        // Notify Analytics Listener on Seek
        if (reason == Player.DISCONTINUITY_REASON_SEEK && analyticsListener != null) {
            analyticsListener.onPlayerSeekEvent();
        }
    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(parameters);
    }

    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        Player.Listener.super.onAudioAttributesChanged(audioAttributes);
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    @Override
    public void onVolumeChanged(float volume) {
        Player.Listener.super.onVolumeChanged(volume);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
    }

    @Override
    public void onDeviceInfoChanged(@NonNull DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    /**
     * videoListeners is a CopyOnWriteArrayList, so it is iterated directly without a snapshot
     * copy.
     */
    @Override
    public void onRenderedFirstFrame() {

        // Inform All Video Listeners
        for (ExoVideoPlayerListener listener : videoListeners) {
            listener.onRenderedFirstFrame();
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    /**
     * The same id is used by onBind, startForegroundNotification and onTaskRemoved, so the
     * foreground notification is the one later cancelled.
     */
    public static int getCustomNotificationId() {
        return 1; // Notification Id of the Foreground Service
    }

    /**
     * Forwards ICY stream metadata entries (stream titles and stream headers) to the listener of
     * the current item; entries of any other type are ignored.
     */
    @UnstableApi
    @Override
    public void onMetadata(@NonNull Metadata metadata) {

        // Metadata with no entries is dropped before any lookup.
        int len = metadata.length();
        if (len <= 0) return;

        for (int i = 0; i < len; i++) {

            // A Metadata object can mix entry types, so each entry is checked separately.
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof IcyInfo) {
                IcyInfo icyInfo = (IcyInfo) entry;

                // Get Current Infos
                MediaInfos metadataInfos = getCurrentMediaInfos();

                // Inform the Metadata Listener
                if (metadataInfos != null && metadataInfos.icyMetaDataListener != null) {

                    HashMap<String, String> metadataMap = new HashMap<>();
                    // The map holds just the StreamTitle key, filled from the parsed title; the
                    // title and URL are also passed as separate arguments.
                    metadataMap.put("StreamTitle", icyInfo.title);

                    metadataInfos.icyMetaDataListener.
                            onIcyMetaDataReceived(icyInfo.title, icyInfo.url, metadataMap);
                }
            } else if (entry instanceof IcyHeaders) {
                // Header entries describe the stream itself (bitrate, genre, name, URL, public
                // flag) and are passed through unchanged.
                IcyHeaders icyHeaders = (IcyHeaders) entry;

                // Get Current Infos
                MediaInfos metadataInfos = getCurrentMediaInfos();

                // Inform the Metadata Listener
                if (metadataInfos != null && metadataInfos.icyMetaDataListener != null) {
                    metadataInfos.icyMetaDataListener.
                            onIcyHeadersReceived(icyHeaders.bitrate, icyHeaders.genre,
                                    icyHeaders.name, icyHeaders.url, icyHeaders.isPublic);
                }
            }
        }
    }

    @Override
    public void onCues(List<Cue> cues) {
        Player.Listener.super.onCues(cues);
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    /**
     * Tells whether the infos last handed to the player and the current infos point to different
     * media, decided by URL alone; one side null and the other not counts as a change, both null
     * as none.
     */
    public boolean hasMediaInfosChanged() {

        // Current Media Infos NULL check
        if (currentMediaInfos == null && playingMediaInfos == null) {
            return false;
        } else if (currentMediaInfos == null) {
            return true;
        } else if (playingMediaInfos == null) {
            return true;
        }

        // The comparison is case-sensitive, so URLs that differ only in letter case count as
        // changed here, while playAudio compares them ignoring case.
        return !currentMediaInfos.url.equals(playingMediaInfos.url);
    }

    /**
     * Service-wide default playback speed; it applies wherever an item's own speed is 1.0 or
     * lower.
     */
    private static class PlaybackSpeed {

        private float speed = 1.0f;

        /**
         * The builder floors the speed at 1.0 in build, so a requested 0.5 becomes 1.0 while 2.0
         * stays 2.0.
         */
        private static class PlaybackSpeedBuilder {

            private float speed;

            // Setter
            public PlaybackSpeedBuilder setSpeed(float speed) {
                this.speed = speed;
                return this;
            }

            // Playback Speed Object
            public PlaybackSpeed build() {

                // Validate Speed
                if (speed < 1.0) speed = 1.0f;

                // Built only through the builder, so every PlaybackSpeed instance carries a speed
                // of at least 1.0.
                return new PlaybackSpeed(this);
            }
        }

        /**
         * Private so the floor applied in build cannot be bypassed.
         */
        private PlaybackSpeed(@NonNull PlaybackSpeedBuilder builder) {

            // Set Params
            this.speed = builder.speed;
        }
    }

    /**
     * Display metadata for the media session: title, artist, current art, a fallback art used when
     * the current art is missing, the cover URL to load, and isBitmapFallback, which marks the
     * current art as a placeholder so onMediaItemTransition loads coverURL.
     */
    public static class MediaMetadata {
        public String title;
        public String artist;
        public Bitmap albumArt;
        public Bitmap fallbackAlbumArt;
        public String coverURL;
        public boolean isBitmapFallback;

        /**
         * Sets both art fields to the same bitmap and no cover URL, so nothing is loaded remotely
         * for this metadata.
         */
        public MediaMetadata(String title, String artist, Bitmap albumArt) {
            this.title = title;
            this.artist = artist;

            this.albumArt = albumArt;
            this.fallbackAlbumArt = albumArt;
            this.coverURL = null;

            this.isBitmapFallback = false;
        }

        /**
         * As above but with a cover URL; the given bitmap serves as current and fallback art until
         * a loaded cover replaces it.
         */
        public MediaMetadata(String title, String artist, String coverUrl, Bitmap albumArt) {
            this.title = title;
            this.artist = artist;

            this.albumArt = albumArt;
            this.fallbackAlbumArt = albumArt;
            this.coverURL = coverUrl;

            this.isBitmapFallback = false;
        }

        /**
         * Lets the fallback art differ from the initial art, for example a station logo kept while
         * per-track covers change.
         */
        public MediaMetadata(String title, String artist, String coverUrl, Bitmap albumArt, Bitmap fallbackAlbumArt) {
            this.title = title;
            this.artist = artist;

            this.albumArt = albumArt;
            this.fallbackAlbumArt = fallbackAlbumArt;
            this.coverURL = coverUrl;

            this.isBitmapFallback = false;
        }

        /**
         * Marks the given bitmap as a placeholder; with a non-empty coverURL the transition
         * handler then starts loading the real cover.
         */
        public MediaMetadata(String title, String artist, String coverUrl, Bitmap albumArt, boolean isBitmapFallback) {
            this.title = title;
            this.artist = artist;

            this.albumArt = albumArt;
            this.fallbackAlbumArt = albumArt;
            this.coverURL = coverUrl;

            this.isBitmapFallback = isBitmapFallback;
        }

        /**
         * Full form with separate fallback art and placeholder flag; the metadata broadcast
         * receiver builds its metadata this way.
         */
        public MediaMetadata(String title, String artist, String coverUrl, Bitmap albumArt, Bitmap fallbackAlbumArt, boolean isBitmapFallback) {
            this.title = title;
            this.artist = artist;

            this.albumArt = albumArt;
            this.fallbackAlbumArt = fallbackAlbumArt;
            this.coverURL = coverUrl;

            this.isBitmapFallback = isBitmapFallback;
        }

        /**
         * Copy constructor; a null source leaves every field at its default, null strings and
         * bitmaps and false, so callers always get an object. Bitmaps are shared, not duplicated.
         */
        public MediaMetadata(MediaMetadata metadata) {
            if (metadata == null) {
                return;
            }

            this.title = metadata.title;
            this.artist = metadata.artist;
            this.albumArt = metadata.albumArt;
            this.fallbackAlbumArt = metadata.fallbackAlbumArt;
            this.coverURL = metadata.coverURL;
            this.isBitmapFallback = metadata.isBitmapFallback;
        }

        public MediaMetadata() {
        }

        /**
         * Strings compare ignoring case and bitmaps by reference, so a newly decoded bitmap with
         * the same pixels still counts as different. The argument must not be null.
         */
        public boolean isEqual(MediaMetadata metadata) {
            return StringUtils.equalsIgnoreCase(this.title, metadata.title) &&
                    StringUtils.equalsIgnoreCase(this.artist, metadata.artist) &&
                    StringUtils.equalsIgnoreCase(this.coverURL, metadata.coverURL) &&
                    this.isBitmapFallback == metadata.isBitmapFallback &&
                    this.albumArt == metadata.albumArt &&
                    this.fallbackAlbumArt == metadata.fallbackAlbumArt;
        }
    }

    /**
     * Immutable live-stream position snapshot built by getCurrentLiveStreamData; every field is -1
     * when there is no player or timeline.
     */
    public static class LiveStreamData {

        public final long currentLiveOffsetMs;
        public final long defaultLivePositionMs;
        public final long currentStreamRealUnixTimeMs;
        public final long currentPositionInUnixTimeMs;
        public final long defaultLivePositionUnixTimeMs;

        public LiveStreamData(long currentLiveOffsetMs, long defaultLivePositionMs,
                              long currentStreamRealUnixTimeMs, long currentPositionInUnixTimeMs,
                              long defaultLivePositionUnixTimeMs) {
            this.currentLiveOffsetMs = currentLiveOffsetMs;
            this.defaultLivePositionMs = defaultLivePositionMs;
            this.currentStreamRealUnixTimeMs = currentStreamRealUnixTimeMs;
            this.currentPositionInUnixTimeMs = currentPositionInUnixTimeMs;
            this.defaultLivePositionUnixTimeMs = defaultLivePositionUnixTimeMs;
        }
    }

    /**
     * ExoPlayer Listener Interface
     */
    public interface ExoPlayerListener {

        /**
         * Audio Track Created
         */
        void onAudioTrackCreated(AudioTrack track);

        /**
         * Played
         */
        void onStreamStart();

        /**
         * Paused
         */
        void onStreamPause();

        /**
         * Stopped
         */
        void onStreamStop();

        /**
         * Error
         */
        void onStreamError(Exception error);

        /**
         * Completed
         */
        void onStreamComplete();

        /**
         * Buffering
         */
        void onStreamBuffering();

        /**
         * Meta-Data Update :: Title & Artist
         */
        void onMetaDataUpdate(String title, String artist);

        /**
         * Media-Item Transition
         */
        void onMediaItemTransition(MediaItem currentMediaItem, MediaInfos mediaInfos);
    }

    /**
     * Listeners kept in videoListeners; the service forwards the first rendered frame to each of
     * them.
     */
    public interface ExoVideoPlayerListener {

        /**
         * Rendered First Frame on Surface
         */
        void onRenderedFirstFrame();

        /**
         * Video Size Changed
         */
        void onVideoSizeChanged(int width, int height, int unAppliedRotationDegrees, float pixelWHRatio);
    }

    /**
     * Single analytics sink set by setAnalyticsListener; the service maps player states and errors
     * onto these events, and onDestroy clears it.
     */
    public interface PlayerAnalyticsListener {

        /**
         * Player Start <Ready and Playing> Event
         */
        void onPlayerStartEvent();

        /**
         * Player Pause <Ready, not Playing> Event
         */
        void onPlayerPauseEvent();

        /**
         * Player Stop <Idle State> Event
         */
        void onPlayerStopEvent();

        /**
         * Player Buffering <Buffering> Event
         */
        void onPlayerBufferEvent();

        /**
         * Player Error <Stopped with Error> Event
         */
        void onPlayerErrorEvent(String errorMsg);

        /**
         * Player Seek Event
         */
        void onPlayerSeekEvent();

        /**
         * Player Ended <End State Reached> Event
         */
        void onPlayerEndedEvent();

        /**
         * Player PlayItem Transition
         */
        void onPlayItemTransition(MediaItem mediaItem, MediaInfos mediaInfos);
    }

    // Player State
    private int reconnectCount;
    /**
     * True whenever the player must be prepared again (new player, stop, end, error, forced
     * replay); preparePlayerInternal calls prepare only while it is set and clears it afterwards.
     */
    private boolean needsPrepare;
    /**
     * Null until ensurePlayerCreated builds it and again after releasePlayer; most public methods
     * check for null first.
     */
    protected ExoPlayer player;
    /**
     * Last playback state passed through onPlayerStateUpdated; it starts at 0, matching no Player
     * state, so the first real state always counts as a change.
     */
    private @Player.State
    int playbackState;
    /**
     * Last playWhenReady passed through onPlayerStateUpdated, compared with new values to suppress
     * duplicate dispatches.
     */
    private boolean playWhenReady;

    // Player Listeners
    private List<ExoPlayerListener> listeners;
    /**
     * Copy-on-write so video listeners can be added or removed while onRenderedFirstFrame
     * iterates.
     */
    private CopyOnWriteArrayList<ExoVideoPlayerListener> videoListeners;
    private PlayerAnalyticsListener analyticsListener;

    // Media InfoS
    private MediaInfos currentMediaInfos;
    /**
     * Service-side mirror of the player's queue; its elements are the same MediaInfos objects used
     * as MediaItem tags, which lets getMediaInfos and removeFromPlaylist find them.
     */
    private List<MediaInfos> playlist = new ArrayList<>();
    /**
     * Infos last handed to the player for playback; set by preparePlayerInternal, playAudio and
     * transitions, cleared by stop, and compared with currentMediaInfos to detect a change of
     * media.
     */
    private MediaInfos playingMediaInfos = null; // Recent Media = Playing Media [Playlist]

    // Service <-> App Communication
    private final LocalBinder localBinder = new LocalBinder();

    // Broadcast Action :: App --> Service (Pause)
    public static final String BROADCAST_ACTION_PAUSE_PLAYER = "com.pelrivo.mediaplayer.state.pause";

    // Extra Data Keys for Meta-Broadcasts
    public static final String BROADCAST_METADATA_TITLE_KEY = "metaTitle";
    /**
     * Extra keys the metadata broadcast receiver reads for the new title, artist and cover URL.
     */
    public static final String BROADCAST_METADATA_ARTIST_KEY = "metaArtist";
    public static final String BROADCAST_METADATA_COVER_KEY = "metaCover";

    // Playlist Pending - Delivery Update
    private boolean pendingPlaylistUpdate = false;
    /**
     * Set when a unix-time seek could not be resolved yet; onTimelineChanged retries while it is
     * set.
     */
    private boolean seekPending = false;

    /**
     * Binder returned from onBind; besides the service it exposes a replaceable KonsolePlayer that
     * session callbacks, media buttons and focus changes use for play, pause, stop and seek.
     */
    public class LocalBinder extends Binder {

        private KonsolePlayer customPlayer;
        private final KonsolePlayer defaultMediaPlayer;

        /**
         * The default KonsolePlayer is created once per binder with this service and is kept for
         * the binder's lifetime.
         */
        LocalBinder () {
            this.defaultMediaPlayer = new KonsoleMediaPlayer(ExoPlayerService.this);
        }

        /**
         * Getter
         */
        public ExoPlayerService getService() {
            return ExoPlayerService.this;
        }

        /**
         * Player Reference
         */
        @NonNull
        public KonsolePlayer getPlayer() {
            // A custom player set through setPlayer takes precedence; otherwise the default player
            // answers, so the result is never null.
            if (customPlayer != null) return customPlayer;
            return defaultMediaPlayer;
        }

        public void setPlayer(KonsolePlayer customPlayer) {
            this.customPlayer = customPlayer;
        }

        /**
         * Returns control to the default player; clean does the same during onDestroy.
         */
        public void resetToDefaultPlayer() {
            this.customPlayer = null;
        }

        @NonNull
        public KonsolePlayer getDefaultPlayer() {
            return defaultMediaPlayer;
        }

        public void clean() {
            this.customPlayer = null;
        }
    }

    // Song Tag Configuration
    public static class MediaInfos {

        // Song Source Params
        private String url;
        private final String subtitleUrl;
        private final String tag;
        private final MediaDataObject mediaObject;
        /**
         * A new random id is drawn for every instance, including those made by the copy
         * constructor or a Builder copy, so a copied item gets a different id from its source.
         */
        private final String uniqueId = UUID.randomUUID().toString();

        // Song PlayProperty Params
        private final boolean needsSeek;
        /**
         * Start offset in milliseconds used when preparing or resuming; pause, seek, release and
         * HTTP errors store the current position here, narrowed to int.
         */
        private int startPosition;
        /**
         * Last known progress in milliseconds, sent to the app as playbackPos when an item
         * completes.
         */
        private long playProgressPosition;
        /**
         * Last known duration in milliseconds, sent as playbackLen on completion.
         */
        private long trackDuration;
        /**
         * Target wall-clock position for live seeking; C.TIME_UNSET means none, and
         * seekToUnixTimeStampMs resets it after a seek is resolved.
         */
        private long playPositionUnixTimestamp = C.TIME_UNSET;
        private final boolean playInBackground;
        /**
         * Per-item speed; only values above 1.0 override the service-wide speed, so 1.0 or lower
         * means use the default.
         */
        private float playbackSpeed = 1.0f;
        /**
         * Audio bitrate cap in bits per second; Integer.MIN_VALUE or any value of 0 or below means
         * no cap, and a positive cap applies only on mobile or metered networks.
         */
        private int maxBitrate = Integer.MIN_VALUE; // Allowed Bitrate

        // Song Source Type Params
        private final boolean isLocal;
        /**
         * Immutable like the other final fields; changing these needs a new instance built through
         * newBuilder.
         */
        private final boolean isAdSpot;

        // Video Property Params
        private final PlayerView videoView;

        // Notification Property Params
        private Notification customNotification;
        /**
         * When present, startForegroundNotification rebuilds customNotification from it, so the
         * foreground notification reflects the builder's latest content.
         */
        private NotificationCompat.Builder mediaNotificationBuilder;
        /**
         * Controls whether the session exposes duration, position and seeking, which is what gives
         * the system notification its seek bar.
         */
        private final boolean showNotificationSeekbar;
        /**
         * With this set, live streams offer pause in the session actions; without it they offer
         * stop instead.
         */
        private final boolean notificationPauseForLiveStreams;
        private final boolean hidePrevNextButtons;
        private final boolean hideFastForwardAndRewind;

        // Network Property Params
        private final String userAgent;

        // Metadata Property Params
        private final IcyMetaDataListener icyMetaDataListener;
        private MediaMetadata mediaMetadata;

        // Media PlayerControlView for Custom Play/Pause
        private final PlayerControlView playerControlView;

        // AnalyticsListener for PlayEvents
        private final AnalyticsListener analyticsListener;

        // Play Bundle for Controller
        private final Bundle playBundle;

        // Media Action Receiver
        private final Class mediaActionReceiver;

        /**
         * ICY handling in onMetadata is skipped for items without a listener.
         */
        public boolean isIcyMetaDataEnabled() {
            return icyMetaDataListener != null;
        }

        public boolean needsSeek() {
            return this.needsSeek;
        }

        public boolean playInBackground() {
            return this.playInBackground;
        }

        public int getStartPosition() {
            return startPosition;
        }

        public long getPlayProgressPosition() {
            return playProgressPosition;
        }

        public long getTrackDuration() {
            return trackDuration;
        }

        public long getPlayPositionUnixTimestamp() {
            return playPositionUnixTimestamp;
        }

        public float getPlaybackSpeed() {
            return playbackSpeed;
        }

        public int getMaxBitrate() {
            return maxBitrate;
        }

        public boolean isLocal() {
            return isLocal;
        }

        public boolean isAdSpot() {
            return isAdSpot;
        }

        public PlayerView getView() {
            return videoView;
        }

        public Notification getCustomNotification() {
            return customNotification;
        }

        public NotificationCompat.Builder getMediaNotificationBuilder() {
            return mediaNotificationBuilder;
        }

        public boolean showNotificationSeekbar() {
            return showNotificationSeekbar;
        }

        public String getUserAgent() {
            return userAgent;
        }

        /**
         * Nullable in annotation only; instances built through the Builder always start with a
         * non-empty URL.
         */
        @Nullable
        public String getUrl() {
            return url;
        }

        // Meta-Data Getter
        public MediaMetadata getMediaMetadata() {
            return this.mediaMetadata;
        }

        public PlayerControlView getPlayerControlView() {
            return this.playerControlView;
        }

        // Subtitle Url Getter
        public String getSubtitleUrl() {
            return this.subtitleUrl;
        }

        // Tag Getter
        public String getTag() {
            return this.tag;
        }

        // Media Object getter
        public MediaDataObject getMediaObject() {
            return this.mediaObject;
        }

        public Bundle getPlayBundle() {
            return this.playBundle;
        }

        public Class getMediaActionReceiver() {
            return this.mediaActionReceiver;
        }

        /**
         * Starts a Builder preloaded with this item's settings so a modified copy can be built;
         * the copy gets a new uniqueId.
         */
        public Builder newBuilder() {
            return new Builder(this);
        }

        /*
            MediaInfos Mutator (Setter) Methods
         */

        public void setStartPosition(int startPosition) {
            this.startPosition = startPosition;
        }

        public void setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
        }

        public void setCustomNotification(Notification customNotification) {
            this.customNotification = customNotification;
        }

        public void setMediaNotificationBuilder(NotificationCompat.Builder mediaNotificationBuilder) {
            this.mediaNotificationBuilder = mediaNotificationBuilder;
        }

        /**
         * Empty or null URLs are ignored, keeping the non-empty URL the Builder required.
         */
        public void updateUrl(String newUrl) {
            if (StringUtils.isNotEmpty(newUrl))
                this.url = newUrl;
        }

        public void setPlayPositionUnixTimestamp(long playPositionUnixTimestamp) {
            this.playPositionUnixTimestamp = playPositionUnixTimestamp;
        }

        public void setMaxBitrate(int maxBitrate) {
            this.maxBitrate = maxBitrate;
        }

        @Override
        public String toString() {
            // Used in preparation log strings; it shows only the URL and the seek flag.
            return url + " | " + needsSeek + " | ";
        }

        /**
         * Builder Pattern
         */
        public static class Builder {
            private String url;
            private String tag;
            private MediaDataObject mediaObject;
            private boolean needsSeek;
            private int startPosition;
            private boolean playInBackground;
            private PlayerView videoPlayerView;
            private Notification customNotification;
            private String subtitleUrl;
            private String userAgent;
            private IcyMetaDataListener icyMetaDataListener;
            private MediaMetadata mediaMetadata;
            private PlayerControlView playerControlView;
            private AnalyticsListener analyticsListener;
            private Bundle playBundle;
            private Class mediaActionReceiver;
            private NotificationCompat.Builder mediaNotificationBuilder;

            /**
             * PlayBack Speed
             */
            private float playbackSpeed = 1.0f;

            /**
             * Local Stream
             */
            private boolean isLocal = false;

            /**
             * Notification SeekBar
             */
            private boolean showNotificationSeekbar = true;

            /**
             * Custom PlayBackPosition
             */
            private long playPositionUnixTimestamp = C.TIME_UNSET;

            /**
             * Max Supported Bitrate
             */
            private int maxBitrate = Integer.MIN_VALUE;

            /**
             * Media Notification Views
             */
            private boolean hidePrevNextButtons = false;
            private boolean hideFastForwardAndRewind = false;
            private boolean notificationPauseForLiveStreams = false;

            /**
             * AdSpot Player View
             */
            private boolean isAdSpot = false;

            // Pass URL to the constructor
            public Builder(String url) {
                this.url = url;
            }

            // Pass URL and Subtitle to the constructor
            public Builder(String url, String subtitleUrl) {
                this.url = url;
                this.subtitleUrl = subtitleUrl;
            }

            /**
             * Copies the infos' settings so a variant can be built; the play bundle and the
             * metadata are copied into new objects, while views, listeners and the notification
             * builder stay shared with the source.
             */
            public Builder(@NonNull MediaInfos infos) {
                // Set Source Params
                this.url = infos.url;
                this.subtitleUrl = infos.subtitleUrl;
                this.mediaObject = infos.mediaObject;

                // Set Player Params
                this.needsSeek = infos.needsSeek;
                this.startPosition = infos.startPosition;
                this.playInBackground = infos.playInBackground;
                this.isLocal = infos.isLocal;
                this.playbackSpeed = infos.playbackSpeed;

                // Video LiveStreams + Play/Pause
                this.videoPlayerView = infos.videoView;
                this.customNotification = infos.customNotification;
                this.userAgent = infos.userAgent;
                this.icyMetaDataListener = infos.icyMetaDataListener;
                this.playerControlView = infos.playerControlView;

                // AnalyticsListener
                this.analyticsListener = infos.analyticsListener;

                // Set Tag
                this.tag = infos.tag;

                // Play Bundle
                this.playBundle = infos.playBundle != null ? new Bundle(infos.playBundle) : null;

                // Media Action Receiver
                this.mediaActionReceiver = infos.mediaActionReceiver;

                // Metadata
                this.mediaMetadata = new MediaMetadata(infos.mediaMetadata);

                // Media Notification Builder
                this.mediaNotificationBuilder = infos.mediaNotificationBuilder;

                // Configure Metadata Notification
                this.showNotificationSeekbar = infos.showNotificationSeekbar;

                // Play Position Unix Timestamps
                this.playPositionUnixTimestamp = infos.playPositionUnixTimestamp;

                // Max Bitrate
                this.maxBitrate = infos.maxBitrate;

                // Media Notification Views
                this.hidePrevNextButtons = infos.hidePrevNextButtons;
                this.notificationPauseForLiveStreams = infos.notificationPauseForLiveStreams;

                // AdSpot Player View
                this.isAdSpot = infos.isAdSpot;
            }

            // PlayerView
            public Builder videoPlayerView(PlayerView videoPlayerView) {
                this.videoPlayerView = videoPlayerView;
                return this;
            }

            // UserAgent
            public Builder setUserAgent(String userAgent) {
                this.userAgent = userAgent;
                return this;
            }

            public Builder customNotification(Notification customNotification) {
                this.customNotification = customNotification;
                return this;
            }

            // Media-Data Builder
            public Builder mediaObject(MediaDataObject mediaDataObject) {
                this.mediaObject = mediaDataObject;
                return this;
            }

            /**
             * Builder Part < With Default Values >
             */
            public Builder needsSeek(boolean needsSeek) {
                this.needsSeek = needsSeek;
                return this;
            }

            public Builder startPosition(int startPosition) {
                this.startPosition = startPosition;
                return this;
            }

            /**
             * Stored on the infos and exposed by playInBackground; the service methods here never
             * branch on it.
             */
            @Deprecated
            public Builder playInBackground(boolean playInBackground) {
                this.playInBackground = playInBackground;
                return this;
            }

            public Builder playbackSpeed(float playbackSpeed) {
                this.playbackSpeed = playbackSpeed;
                return this;
            }

            public Builder setIcyMetaDataListener(IcyMetaDataListener icyMetaDataListener) {
                this.icyMetaDataListener = icyMetaDataListener;
                return this;
            }

            public Builder setPlayerControlView(PlayerControlView playerControlView) {
                this.playerControlView = playerControlView;
                return this;
            }

            public Builder setAnalyticsListener(AnalyticsListener analyticsListener) {
                this.analyticsListener = analyticsListener;
                return this;
            }

            public Builder tag(String tag) {
                this.tag = tag;
                return this;
            }

            public Builder setPlayBundle(Bundle playBundle) {
                this.playBundle = playBundle;
                return this;
            }

            public Builder setMediaActionReceiver(Class mediaActionReceiver) {
                this.mediaActionReceiver = mediaActionReceiver;
                return this;
            }

            public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
                this.mediaMetadata = mediaMetadata;
                return this;
            }

            public Builder setMediaNotificationBuilder(NotificationCompat.Builder mediaNotificationBuilder) {
                this.mediaNotificationBuilder = mediaNotificationBuilder;
                return this;
            }

            public Builder setShowNotificationSeekbar(boolean shouldShow) {
                this.showNotificationSeekbar = shouldShow;
                return this;
            }

            public Builder setPlayPositionUnixTimestamp(long playPositionUnixTimestamp) {
                this.playPositionUnixTimestamp = playPositionUnixTimestamp;
                return this;
            }

            public Builder setMaxBitrate(int maxBitrate) {
                this.maxBitrate = maxBitrate;
                return this;
            }

            public Builder isLocal(boolean isLocal) {
                this.isLocal = isLocal;
                return this;
            }

            public Builder setHidePrevNextButtons(boolean hidePrevNextButtons) {
                this.hidePrevNextButtons = hidePrevNextButtons;
                return this;
            }

            public Builder setHideFastFwdAndRewindButtons(boolean hideFastForwardAndRewind) {
                this.hideFastForwardAndRewind = hideFastForwardAndRewind;
                return this;
            }

            public Builder setNotificationPauseForLiveStreams(boolean notificationPauseForLiveStreams) {
                this.notificationPauseForLiveStreams = notificationPauseForLiveStreams;
                return this;
            }

            // AdSpot Setter
            public Builder setIsAdSpot(boolean isAdSpot) {
                this.isAdSpot = isAdSpot;
                return this;
            }

            // Play Object is returned!
            public MediaInfos build() {
                // The URL is the only required setting; a null or empty one fails here instead of
                // producing an item the player could not load.
                if (StringUtils.isEmpty(this.url)) {
                    throw new IllegalStateException("Media Playback URL cannot be empty!");
                }

                return new MediaInfos(this);
            }
        }

        /**
         * Takes every setting from the builder; a null metadata is replaced by an empty
         * MediaMetadata so the rest of the service can read its fields without a null check on the
         * object.
         */
        public MediaInfos(Builder builder) {

            // Set Song URL
            this.url = builder.url;
            this.subtitleUrl = builder.subtitleUrl;
            this.mediaObject = builder.mediaObject;

            // Set Seek Param
            this.needsSeek = builder.needsSeek;
            this.startPosition = builder.startPosition;
            this.playInBackground = builder.playInBackground;
            this.playbackSpeed = builder.playbackSpeed;

            // Local Stream
            this.isLocal = builder.isLocal;

            // Assign Playback Meta Params
            this.showNotificationSeekbar = builder.showNotificationSeekbar;
            this.playPositionUnixTimestamp = builder.playPositionUnixTimestamp;
            this.maxBitrate = builder.maxBitrate;

            // AnalyticsListener
            this.analyticsListener = builder.analyticsListener;

            // Stream Play/Pause - With Metadata
            this.playerControlView = builder.playerControlView;

            // AdSpot Player View
            this.isAdSpot = builder.isAdSpot;

            // Video LiveStreams
            this.videoView = builder.videoPlayerView;
            this.customNotification = builder.customNotification;
            this.userAgent = builder.userAgent;
            this.icyMetaDataListener = builder.icyMetaDataListener;
            this.tag = builder.tag;
            this.playBundle = builder.playBundle;
            this.mediaActionReceiver = builder.mediaActionReceiver;
            // Ensures getMediaMetadata never returns null for infos created through a Builder.
            if (builder.mediaMetadata != null)
                this.mediaMetadata = builder.mediaMetadata;
            else this.mediaMetadata = new MediaMetadata();
            this.mediaNotificationBuilder = builder.mediaNotificationBuilder;

            // Notification Views
            this.hidePrevNextButtons = builder.hidePrevNextButtons;
            this.hideFastForwardAndRewind = builder.hideFastForwardAndRewind;
            this.notificationPauseForLiveStreams = builder.notificationPauseForLiveStreams;
        }

        /**
         * Copies all settings field by field but shares the metadata, bundle and notification
         * objects with the source, unlike the Builder copy; the new instance still gets its own
         * uniqueId.
         */
        public MediaInfos(@NonNull MediaInfos stagedInfo) {

            // Set Song URL
            this.url = stagedInfo.url;
            this.subtitleUrl = stagedInfo.subtitleUrl;
            this.mediaObject = stagedInfo.mediaObject;

            // Set Seek Param
            this.needsSeek = stagedInfo.needsSeek;
            this.startPosition = stagedInfo.startPosition;
            this.playInBackground = stagedInfo.playInBackground;
            this.playbackSpeed = stagedInfo.playbackSpeed;

            // Local Stream
            this.isLocal = stagedInfo.isLocal;

            // Assign Playback Meta Params
            this.showNotificationSeekbar = stagedInfo.showNotificationSeekbar;
            this.playPositionUnixTimestamp = stagedInfo.playPositionUnixTimestamp;
            this.maxBitrate = stagedInfo.maxBitrate;

            // AnalyticsListener
            this.analyticsListener = stagedInfo.analyticsListener;

            // Stream Play/Pause - With Metadata
            this.playerControlView = stagedInfo.playerControlView;

            // Video LiveStreams
            this.videoView = stagedInfo.videoView;
            this.customNotification = stagedInfo.customNotification;
            this.userAgent = stagedInfo.userAgent;
            this.icyMetaDataListener = stagedInfo.icyMetaDataListener;
            this.tag = stagedInfo.tag;
            this.playBundle = stagedInfo.playBundle;
            this.mediaActionReceiver = stagedInfo.mediaActionReceiver;
            this.mediaMetadata = stagedInfo.mediaMetadata;
            this.mediaNotificationBuilder = stagedInfo.mediaNotificationBuilder;

            // Notification Views
            this.hidePrevNextButtons = stagedInfo.hidePrevNextButtons;
            this.hideFastForwardAndRewind = stagedInfo.hideFastForwardAndRewind;
            this.notificationPauseForLiveStreams = stagedInfo.notificationPauseForLiveStreams;

            // AdSpot Player View
            this.isAdSpot = stagedInfo.isAdSpot;
        }
    }

    // Playback Speed :: Configuration
    private PlaybackSpeed playbackSpeedConfig;

    // AndroidX ExoPlayer
    private DefaultMediaSourceFactory mediaSourceFactory;
    /**
     * Built in createTrackSelector; updateBitrateLimit rewrites its parameters whenever the
     * network or the item's cap changes.
     */
    private DefaultTrackSelector trackSelector;
    private NetworkChangeReceiver networkChangeReceiver;
    protected AudioManager mAudioManager;
    /**
     * Receives wall-clock positions and seek notifications for live time shifting.
     */
    private PlayerTimelineListener timelineListener;

    // Connectivity Manager :: Bitrate Setting
    private ConnectivityManager connectivityManager = null;
    /**
     * Main-thread handler used to debounce bitrate updates after network changes; onDestroy sets
     * it to null.
     */
    private Handler mainHandler = null;

    // MediaSession Callback :: Notification & Media Button Controls
    private final MediaSessionCompat.Callback mediaSessionCallback =
            new MediaSessionCompat.Callback() {

                // Session commands go through the binder's current KonsolePlayer, so a custom
                // player set by the app also receives notification and headset commands.
                @Override
                public void onPlay() {
                    localBinder.getPlayer().play();
                    super.onPlay();
                }

                @Override
                public void onPause() {
                    localBinder.getPlayer().pause();
                    super.onPause();
                }

                @Override
                public void onSkipToNext() {
                    localBinder.getPlayer().playNext();
                    super.onSkipToNext();
                }

                @Override
                public void onSkipToPrevious() {
                    localBinder.getPlayer().playPrevious();
                    super.onSkipToPrevious();
                }

                // Leaving the foreground while paused lets the system stop the service; the
                // notification itself remains because false is passed.
                @Override
                public void onFastForward() {

                    // Stop Foreground - Play State
                    if (!isPlaying()) {
                        stopForeground(false);
                    }

                    // Relative Seek
                    int seekIncrementInMs = getResources().getInteger(R.integer.player_rel_seek_default);
                    // The step size comes from the same integer resource that ensurePlayerCreated
                    // gives ExoPlayer as its seek increment, so both paths move by the same
                    // amount.
                    if (localBinder.getPlayer().canSeek()) {
                        localBinder.getPlayer().
                                seek(true, seekIncrementInMs);
                    }
                    super.onFastForward();
                }

                @Override
                public void onRewind() {

                    // Stop Foreground - Play State
                    if (!isPlaying()) {
                        stopForeground(false);
                    }

                    // Relative Seek
                    int seekIncrementInMs = getResources().getInteger(R.integer.player_rel_seek_default);
                    if (localBinder.getPlayer().canSeek()) {
                        localBinder.getPlayer().
                                seek(true, -seekIncrementInMs);
                    }
                    super.onRewind();
                }

                // The action strings match the custom actions added in
                // updateMediaSessionPlaybackState, so the notification's rewind and forward
                // buttons land here.
                @Override
                public void onCustomAction(String action, Bundle extras) {
                    if (StringUtils.equalsIgnoreCase(action, "com.pelrivo.mediasession.action.fastfwd")) {
                        onFastForward();
                    } else if (StringUtils.equalsIgnoreCase(action, "com.pelrivo.mediasession.action.rewind")) {
                        onRewind();
                    }
                    super.onCustomAction(action, extras);
                }

                // The session position is narrowed to int, so positions must stay below
                // Integer.MAX_VALUE milliseconds, about 24.8 days, to reach the player unchanged.
                @Override
                public void onSeekTo(long pos) {
                    localBinder.getPlayer().seek(false, (int) pos);
                    super.onSeekTo(pos);
                }

                @Override
                public void onPrepare() {
                    super.onPrepare();
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    super.onPlayFromSearch(query, extras);
                }

                // Stop from the session also goes through the binder's player rather than straight
                // to ExoPlayer.
                @Override
                public void onStop() {
                    localBinder.getPlayer().stop();
                    super.onStop();
                }

                // Only reads the key code; the default implementation then turns the key event
                // into the matching callback above.
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

                    KeyEvent mediaKey = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (mediaKey != null)
                        new StringBuilder().append("Key Event Code :: ")
                                .append(mediaKey.getKeyCode()).toString();

                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
            };

    // MediaSession :: Notification Interactions + Meta-Data
    private MediaSessionCompat mediaSession;
    /**
     * Rebuilt on every session state update; applyPlaybackSpeed reads its last built state to
     * republish that state with a new speed.
     */
    private PlaybackStateCompat.Builder playbackStateBuilder;
    /**
     * Reused across updates, so keys from earlier calls remain; a later call with a null cover
     * keeps the bitmaps of the previous item in the session.
     */
    private MediaMetadataCompat.Builder metadataBuilder;
    private MediaSessionCompat.Token sessionToken;

    // Bitrate Limiter :: Allow only required bandwidth
    private final Runnable bitrateRunnable = this::updateBitrateLimit;

    // Reconnection Handler
    Handler reconnectHandler = new Handler(new Handler.Callback() {
        // Any message reprepares the player and starts playback; handleHttpError posts what=1
        // after a delay, and stop, pause and onDestroy remove it to cancel a pending reconnect.
        @Override
        public boolean handleMessage(Message msg) {
            preparePlayerInternal(true);
            return false;
        }
    });

    /**
     * Dispatches only when playWhenReady or the playback state actually changed. Example:
     * READY/true followed by READY/true does nothing, while READY/true then READY/false dispatches
     * a pause.
     */
    private void onPlayerStateUpdated(boolean playWhenReady, int playbackState) {
        // Check & Update State
        if (this.playWhenReady != playWhenReady || this.playbackState != playbackState) {

            // Set Last Playback State
            if (previousPlaybackState != this.playbackState) {
                // Before overwriting, the outgoing pair is kept so getPreviousPlaybackState can
                // report the state the player came from.
                previousPlaybackState = this.playbackState;
            }

            // Set Last Playback-Ready State
            if (previousPlayWhenReady != this.playWhenReady) {
                previousPlayWhenReady = this.playWhenReady;
            }

            // Trigger All State Events
            dispatchPlaybackState(playWhenReady, playbackState);

            // Stored after dispatching on purpose: dispatchPlaybackState compares the incoming
            // state with this.playbackState to report a stop only once when entering IDLE.
            this.playWhenReady = playWhenReady;
            this.playbackState = playbackState;
        }
    }

    /**
     * Chooses how to start playback from the player's current state; a ready player playing the
     * same seekable item is resumed in place, everything else is prepared again.
     */
    private void playAudio(boolean playWhenReady) {

        // Current State of Internal MediaPlayer
        switch (player.getPlaybackState()) {
            // From idle, preparation runs only if needsPrepare is set, which stop, errors and
            // player creation guarantee.
            case Player.STATE_IDLE:
                preparePlayerInternal(playWhenReady);
                break;

            // A buffering or ended player is forced to prepare again, which reloads the media and
            // restarts an ended item.
            case Player.STATE_BUFFERING:
            case Player.STATE_ENDED:
                // Set Flag
                needsPrepare = true;
                preparePlayerInternal(playWhenReady);
                break;

            // A ready player resumes in place only when the current item is seekable and has the
            // same URL, ignoring case, as the one already playing; otherwise it is rewound and
            // prepared again.
            case Player.STATE_READY:
                // Same Seekable Media Item as the Playing One
                if (currentMediaInfos != null && playingMediaInfos != null &&
                        currentMediaInfos.needsSeek &&
                        StringUtils.equalsIgnoreCase(currentMediaInfos.url,
                                playingMediaInfos.url)) {   // Confirm Same Media Item!

                    // Seek My Self
                    if (currentMediaInfos.startPosition != playingMediaInfos.startPosition) {
                        // Move to Persisted Playback Position
                        try {
                            // The stored start position is clamped to the known duration: duration
                            // 60,000 and start 90,000 seek to 60,000; an unknown duration
                            // (negative) leaves the start position as is.
                            long playerDuration = getDuration();
                            long persistedPosition = playerDuration > 0 ?
                                    Math.min(playerDuration, currentMediaInfos.startPosition) :
                                    currentMediaInfos.startPosition;
                            // Any failure of the seek is caught so playback can still be started
                            // below.
                            player.seekTo(persistedPosition);
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }

                    // Initiate Playback [Audio Focus >> Confirmed!]
                    if (requestAudioFocus()) {
                        // Playback starts only when audio focus is granted; on refusal the player
                        // stays paused.
                        player.setPlayWhenReady(playWhenReady);
                        // A timestamp of C.TIME_UNSET is negative, so seekToUnixTimeStampMs
                        // returns at once unless a live target was set.
                        seekToUnixTimeStampMs(currentMediaInfos.playPositionUnixTimestamp);
                        // Update Currently Playing MediaInfos
                        playingMediaInfos = currentMediaInfos;

                        // Set Current Progress Data
                        currentMediaInfos.playProgressPosition = currentMediaInfos.startPosition;

                        // Activate MediaSession for Notification
                        if (mediaSession != null) {
                            mediaSession.setActive(true);

                            // Update Metadata
                            if (currentMediaInfos.mediaMetadata != null) {
                                updateMediaSessionMetadata(currentMediaInfos.mediaMetadata.title,
                                        currentMediaInfos.mediaMetadata.artist,
                                        currentMediaInfos.mediaMetadata.albumArt,
                                        canSeek());
                            }
                        }
                    }
                } else {

                    // Seekable media is rewound before the forced re-preparation below.
                    if (currentMediaInfos != null && currentMediaInfos.needsSeek) {
                        player.seekTo(0);
                    }

                    // Set Flag
                    needsPrepare = true;
                    preparePlayerInternal(playWhenReady);
                }
                break;

            default:
                new StringBuilder().append("playInternal called in state '").append(player.getPlaybackState()).append("' => do nothing");
                break;
        }
    }

    /**
     * Creates the player when needed and, once audio focus is granted, prepares it if flagged,
     * sets playWhenReady, applies any pending live seek and the playback speed, and activates the
     * session.
     */
    private void preparePlayerInternal(boolean playWhenReady) {
        // Create Player If Needed
        ensurePlayerCreated();
        if (currentMediaInfos != null)
            new StringBuilder().append("called preparePlayer: ")
                    .append(currentMediaInfos).append(" (").append(player.getPlaybackState()).append(")");
        else new StringBuilder().append("called preparePlayer: null").append(" (").append(player.getPlaybackState()).append(")");

        // Without audio focus nothing changes, not even preparation, so a refused request leaves
        // the player exactly as it was.
        if (!requestAudioFocus()) {
            return;
        }
        if (currentMediaInfos != null) {
            // Clearing the flag only after prepare succeeds in being called means a later call
            // without new media does not reload the item.
            if (needsPrepare) {
                prepare();
                needsPrepare = false;
            }
            player.setPlayWhenReady(playWhenReady);
            seekToUnixTimeStampMs(currentMediaInfos.playPositionUnixTimestamp);
            // The item's own speed wins when above 1.0, otherwise the service-wide value: item 1.5
            // with default 1.25 plays at 1.5, item 1.0 with default 1.25 plays at 1.25.
            applyPlaybackSpeed(currentMediaInfos.playbackSpeed > 1.0f ?
                    currentMediaInfos.playbackSpeed :
                    playbackSpeedConfig.speed);
            if (mediaSession != null) {
                mediaSession.setActive(true);
            }

            // Update Currently Playing MediaInfos
            playingMediaInfos = currentMediaInfos;
        }
    }

    /**
     * Keeps the current position as start position before releasing, so a player built later can
     * resume there; the position is narrowed to int.
     */
    private void releasePlayer() {
        if (player != null) {
            // Keep the Current Position as Start Position
            if (currentMediaInfos != null)
                currentMediaInfos.setStartPosition((int) getCurrentPosition());
            player.release();
            player = null;
        }
    }

    /**
     * Turns a changed playback state into listener, analytics and session updates, and posts
     * metadata broadcasts to the main looper when an update is pending or an item ended.
     */
    private void dispatchPlaybackState(boolean playWhenReady, int playbackState) {

        List<ExoPlayerListener> localListeners = new ArrayList<>(listeners);
        switch (playbackState) {
            // Buffering only updates the session and notifies listeners; nothing about the item is
            // changed.
            case Player.STATE_BUFFERING:
                updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                for (ExoPlayerListener listener : localListeners) {
                    listener.onStreamBuffering();
                }
                if (analyticsListener != null) analyticsListener.onPlayerBufferEvent();
                break;

            // Ready and playing means streaming works again, so the HTTP reconnect counter starts
            // over; start callbacks are posted to the main looper, while pause callbacks below run
            // at once.
            case Player.STATE_READY:
                if (playWhenReady) {
                    // Reset ReconnectTryCount :: Streaming Started!
                    reconnectCount = 0;

                    // Posting defers the start callbacks until after the current player callback
                    // has returned.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            List<ExoPlayerListener> localListeners = new ArrayList<>(ExoPlayerService.this.listeners);
                            for (ExoPlayerListener listener : localListeners) {
                                listener.onStreamStart();
                            }
                            if (analyticsListener != null) analyticsListener.onPlayerStartEvent();
                        }
                    });
                } else {
                    // Ready but not set to play is reported as a pause.
                    for (ExoPlayerListener listener : localListeners) {
                        listener.onStreamPause();
                    }
                    if (analyticsListener != null) analyticsListener.onPlayerPauseEvent();
                }

                // Update MediaSession Metadata - Title, Artist
                if (currentMediaInfos.mediaMetadata != null) {

                    if (mediaSession != null) mediaSession.setActive(true);
                    updateMediaSessionMetadata(currentMediaInfos.mediaMetadata.title,
                            currentMediaInfos.mediaMetadata.artist,
                            currentMediaInfos.mediaMetadata.albumArt, canSeek());
                }

                // Update PlayPosition for MediaSession
                if (playWhenReady) updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                else updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_PAUSED);

                // Update Track Duration
                currentMediaInfos.trackDuration = getDuration();

                // Pending Playlist Update
                if (pendingPlaylistUpdate) {

                    // Disable the Flag!
                    pendingPlaylistUpdate = false;

                    // Update Track Duration
                    currentMediaInfos.trackDuration = getDuration();

                    // Broadcast
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        // The item is read when the posted runnable runs, so the broadcast names
                        // the item the player holds at that moment.
                        public void run() {
                            if (getCurrentPlaylistItem() != null) {
                                broadcastMetadataUpdate(getCurrentPlaylistItem().uniqueId);
                            } else {
                                broadcastMetadataUpdate(null);
                            }
                        }
                    });
                }

                break;

            // On end, progress and duration are stored first because sendMetadataBroadcast sends
            // these stored values when isCompleted is true.
            case Player.STATE_ENDED:
                if (currentMediaInfos != null) {
                    // Set Current Progress Data
                    currentMediaInfos.playProgressPosition = getCurrentPosition();

                    // Update Track Duration
                    currentMediaInfos.trackDuration = getDuration();
                }

                // Deactivate MediaSession Notification
                if (mediaSession != null) {
                    // Deactivating the session lets the system drop the media controls for the
                    // finished item.
                    mediaSession.setActive(false);
                }

                // Set Flag
                needsPrepare = true;

                // Inform all Player Listeners!
                for (ExoPlayerListener listener : localListeners) {
                    listener.onStreamComplete();
                }
                if (analyticsListener != null) analyticsListener.onPlayerEndedEvent();
                // Focus is kept only while a transient-loss resume is pending;
                // stopForeground(false) keeps the notification visible.
                abandonAudioFocusIfNeeded();
                stopForeground(false); // Current state is not permanent

                // Send Broadcast
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    // isCompleted is true here, so the app receives the stored progress and
                    // duration rather than the player's live values.
                    public void run() {
                        if (getCurrentPlaylistItem() != null) {
                            broadcastMetadataUpdate(true, getCurrentPlaylistItem().uniqueId);
                        } else {
                            broadcastMetadataUpdate(true, null);
                        }
                    }
                });

                // The session is marked stopped after the broadcast has been posted.
                updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                break;

            // The stop event goes to analytics only on entering IDLE, which works because
            // this.playbackState still holds the previous state at this point.
            case Player.STATE_IDLE:
                updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                if (this.playbackState != Player.STATE_IDLE) {
                    if (analyticsListener != null) analyticsListener.onPlayerStopEvent();
                }

                // Pending Playlist Update
                if (pendingPlaylistUpdate) {

                    // Disable the Flag!
                    pendingPlaylistUpdate = false;

                    // Broadcast
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (getCurrentPlaylistItem() != null) {
                                broadcastMetadataUpdate(getCurrentPlaylistItem().uniqueId);
                            } else {
                                broadcastMetadataUpdate(null);
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Debounces connectivity broadcasts: each one cancels a pending bitrate update and schedules
     * another one second later. Three changes within half a second give one update, a second after
     * the last change.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check Network Connection
            if (isNetworkConnected()) {
                // Update Bitrate Limit
                mainHandler.removeCallbacks(bitrateRunnable);
                // Ignored while the network is down, so a connection loss leaves the current cap
                // in place.
                mainHandler.postDelayed(bitrateRunnable, 1000);
            }
        }
    }

    // Network State Checks
    private boolean isMobileNetworkActive() {
        // Treats a missing ConnectivityManager, before onCreate or after onDestroy, as no mobile
        // network.
        if (connectivityManager == null)
            return false;

        // -1 matches no network type, so no active network counts as not mobile.
        int activeNetworkInfoType = -1;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null)
            activeNetworkInfoType = activeNetworkInfo.getType();

        return activeNetworkInfoType == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Connecting counts as connected, so the debounce timer starts as soon as a network begins to
     * come up.
     */
    private boolean isNetworkConnected() {
        if (connectivityManager == null)
            return false;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Progress broadcast with control updates, not completed and not caused by a playlist change.
     */
    private void broadcastMetadataUpdate(String recentMediaUniqueId) {
        broadcastMetadataUpdate(false, recentMediaUniqueId);
    }

    /**
     * Same as above but lets the caller mark completion, which switches position and duration to
     * the stored values.
     */
    private void broadcastMetadataUpdate(boolean isCompleted, String recentMediaUniqueId) {
        sendMetadataBroadcast(true, recentMediaUniqueId, false, isCompleted);
    }

    /**
     * Sends an explicit broadcast to the item's mediaActionReceiver class with position, duration,
     * live and seek flags, playback state and hints for the app's notification; nothing is sent
     * when there is no receiver class, no current infos or no player.
     */
    private void sendMetadataBroadcast(boolean addControls, String recentMediaUniqueId, boolean fromPlaylistChange, boolean isCompleted) {
        // Null Check
        if (currentMediaInfos == null || currentMediaInfos.mediaActionReceiver == null || player == null)
            return;

        try {
            // MediaInfos
            String appRecentPlayingUniqueId = recentMediaUniqueId;

            // An explicit component intent reaches only the given receiver class, so other apps do
            // not receive it.
            Intent metadataIntent = new Intent(getApplicationContext(),
                    currentMediaInfos.mediaActionReceiver);
            metadataIntent.setAction(ACTION_UPDATE_NOTIFICATION_METADATA);

            // The play bundle goes in first, so the player keys written after it overwrite any
            // same-named keys from the bundle.
            if (currentMediaInfos.playBundle != null)
                metadataIntent.putExtras(currentMediaInfos.playBundle);

            // Positions and durations are in milliseconds and come from getCurrentPosition and
            // getDuration, which account for clipped start positions.
            boolean isLiveStream = player.isCurrentMediaItemLive();
            metadataIntent.putExtra("playbackPos", getCurrentPosition()); // In Millisecond
            metadataIntent.putExtra("playbackLen", getDuration()); // In Millisecond
            metadataIntent.putExtra("isLive", isLiveStream);
            metadataIntent.putExtra("canSeek", canSeek());
            metadataIntent.putExtra("isPlaying", player.isPlaying());
            metadataIntent.putExtra("isCompleted", isCompleted);
            // hasPlaylist counts the player's items, so a single queued item reports false.
            metadataIntent.putExtra("hasPlaylist", player.getMediaItemCount() > 1);
            metadataIntent.putExtra("updateControls", addControls);

            // Support for Live Streams
            if (isLiveStream) {
                // Live streams also send wall-clock position, which is window start plus player
                // position.
                long currentPlaybackPositionUnixTimeMs = getCurrentPositionInUnixTimeMs();
                metadataIntent.putExtra("currentPosInUnixMs", currentPlaybackPositionUnixTimeMs);
            }

            // HINT for NotificationMetadata Updates
            if (updateNotiAfterAudioFocus) {
                // For Application to know --> We have just gained AudioFocus
                metadataIntent.putExtra("updateNotiAfterAudioFocus", true);

                // Disable Flag
                updateNotiAfterAudioFocus = false;
            }

            // Active State of MediaSession
            if (mediaSession != null) {
                // The flag set on audio focus gain is sent once and then cleared, so only the
                // first broadcast after regaining focus carries the hint.
                metadataIntent.putExtra("mediaSessionActive", mediaSession.isActive());
            }

            // Send Recent MediaItem-Id
            if (StringUtils.isNotEmpty(appRecentPlayingUniqueId))
                metadataIntent.putExtra("recentPlayedMediaItemId", appRecentPlayingUniqueId);

            // Playlist Change while Idle --> No Notification Refresh
            if (fromPlaylistChange && player.getPlaybackState() == Player.STATE_IDLE) {
                // Post Flag to Not update Notification Metadata
                metadataIntent.putExtra("dontUpdateProgressAndNotification", true);
            }

            // Completed :: Send Stored Progress Data
            if (isCompleted) {
                // Completion overwrites the live position and duration sent earlier with the
                // values stored when the item ended or was left.
                metadataIntent.putExtra("playbackPos", currentMediaInfos.getPlayProgressPosition());
                metadataIntent.putExtra("playbackLen", currentMediaInfos.getTrackDuration());
            }

            // Trigger Metadata Update
            sendBroadcast(metadataIntent);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    // Service Lifecycle
    @Override
    public void onCreate() {
        // Listener lists, handler, system services, the session and both receivers are created
        // here, so no other method may run before onCreate.
        listeners = new ArrayList<>();
        playlist = new ArrayList<>();
        analyticsListener = null;
        mainHandler = new Handler(Looper.getMainLooper());
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Network Change Receiver
        networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity broadcasts feed NetworkChangeReceiver, which reapplies the bitrate cap;
        // onDestroy unregisters it.
        registerReceiver(networkChangeReceiver, filter);

        videoListeners = new CopyOnWriteArrayList<>();

        // Media Session
        (mediaSession = new MediaSessionCompat(this, "ExoPlayerService")).setMediaButtonReceiver(null);
        // Passing null to setMediaButtonReceiver stops the session from using its own media button
        // receiver; button intents reach the session through onStartCommand instead.
        // setSessionToken fails on a null token.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(mediaSessionCallback);
        updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_NONE);

        // Default Playback Speed
        playbackSpeedConfig = new PlaybackSpeed.PlaybackSpeedBuilder().build();

        // Broadcast Receivers
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(metadataReceiver, new IntentFilter(BROADCAST_ACTION_UPDATE_METADATA));
        // Both app-to-service actions arrive through the local broadcast manager, so senders must
        // be in this process.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(pauseReceiver, new IntentFilter(BROADCAST_ACTION_PAUSE_PLAYER));
    }

    /**
     * The binder is always returned; the foreground start happens only when the bind intent
     * carries a Notification under the custom notification key.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Start as Foreground Service with the Passed Notification
        if (intent != null && intent.getParcelableExtra(intentCustomNotificationKey) != null
                && intent.getParcelableExtra(intentCustomNotificationKey) instanceof Notification) {
            // The extra is read again here; the checks above ensure it is a Notification before
            // the cast.
            startForeground(getCustomNotificationId(), (Notification) intent.getParcelableExtra(intentCustomNotificationKey));
        }
        return localBinder;
    }

    /**
     * Re-enters the foreground when media infos exist and hands start intents to the session,
     * which maps media button intents to the session callback; handleMediaButton is used while no
     * session exists.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (currentMediaInfos != null) {
            startForegroundNotification();
        }
        if (mediaSession != null) {
            // Non-button intents pass through without effect.
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        } else {
            handleMediaButton(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * When the app's task is removed, the notification is cancelled, the service asks to stop, and
     * the session is released and set to null.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getCustomNotificationId());
        stopSelf();

        // Media Session
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        mediaSession = null;
    }

    /**
     * Cancels a pending reconnect, detaches callbacks, stops and releases the player, unregisters
     * receivers, gives up focus and releases the session; the binder is reset last.
     */
    @Override
    public void onDestroy() {

        // Remove Reconnection Callbacks
        reconnectHandler.removeMessages(1);

        // Reset Callback
        analyticsListener = null;
        timelineListener = null;

        if (player != null) {
            if (player.isPlaying()) {
                // Stop goes through the binder's player while the ExoPlayer still exists, before
                // releasePlayer sets it to null.
                localBinder.getPlayer().stop();
            }
            // Releasing stores the current position as the item's start position first.
            releasePlayer();
        }

        // Bitrate Callback
        mainHandler.removeCallbacks(bitrateRunnable);
        // Bitrate callbacks are removed before the handler is dropped, so a pending update cannot
        // run after destruction.
        mainHandler = null;

        // Unregister Receiver
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
            networkChangeReceiver = null;
        }

        connectivityManager = null;
        trackSelector = null;
        if (mAudioManager != null)
            mAudioManager.abandonAudioFocus(this);
        mAudioManager = null;
        playbackSpeedConfig = null;
        // The service playlist is cleared; the MediaInfos objects it held stay valid for anyone
        // else holding them.
        playlist.clear();

        // Clean Broadcast Receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(metadataReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pauseReceiver);

        // Media Session
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        mediaSession = null;

        // Local-Binder Cleanup
        localBinder.clean();
    }

    /**
     * Maps audio focus changes to volume ducking, pause or stop, and resumption: transient losses
     * remember whether playback was running so a later gain can resume it.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            // Ducking lowers the system music stream by one step rather than the player volume,
            // and only while the player is ready.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player == null) return;

                // Lower the Volume while Playing
                if (player.getPlaybackState() == Player.STATE_READY) {
                    // Flags 0 means no volume UI is shown.
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    mVolumeWasLowered = true;
                }
                break;

            // A transient loss records whether playback was running, which both enables resumption
            // on gain and keeps focus held in abandonAudioFocusIfNeeded.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player == null) return;
                mWasPlayingWhenTransientLoss = player.isPlaying();

                // Pause Seekable Media, Stop Live Streams
                if (getPlayingMediaInfos() != null && getPlayingMediaInfos().needsSeek && !isLiveStream()) {
                    // Seekable non-live media is paused so it can resume in place; live streams or
                    // media without seeking are stopped instead.
                    localBinder.getPlayer().pause(false);
                } else {
                    localBinder.getPlayer().stop(false);
                }

                if (getCurrentPlaylistItem() != null) {
                    broadcastMetadataUpdate(getCurrentPlaylistItem().uniqueId);
                } else {
                    broadcastMetadataUpdate(null);
                }
                break;

            // A permanent loss does not set mWasPlayingWhenTransientLoss, so a later gain does not
            // resume playback.
            case AudioManager.AUDIOFOCUS_LOSS:
                // Pause Seekable Media, Stop Live Streams
                if (getPlayingMediaInfos() != null && getPlayingMediaInfos().needsSeek && !isLiveStream()) {
                    localBinder.getPlayer().pause();
                } else {
                    localBinder.getPlayer().stop();
                }

                if (getCurrentPlaylistItem() != null) {
                    broadcastMetadataUpdate(getCurrentPlaylistItem().uniqueId);
                } else {
                    broadcastMetadataUpdate(null);
                }
                break;

            // Gain resumes playback only if it was running at a transient loss; otherwise it
            // undoes ducking. When both flags are set, only the resume runs and the volume flag
            // stays set.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mWasPlayingWhenTransientLoss) {
                    mWasPlayingWhenTransientLoss = false;
                    localBinder.getPlayer().play();
                    updateNotiAfterAudioFocus = true;
                } else if (mVolumeWasLowered) {
                    mVolumeWasLowered = false;
                    // Raises the music stream one step, mirroring the single ADJUST_LOWER step
                    // taken on ducking.
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                }
                break;
        }
    }

    /**
     * Keeps the token returned by getMediaSessionToken; a null token fails with
     * IllegalArgumentException.
     */
    private void setSessionToken(MediaSessionCompat.Token token) {
        if (token == null) {
            throw new IllegalArgumentException("Session token may not be null.");
        }
        this.sessionToken = token;
    }

    // Media Session Metadata/PlaybackState Update
    private void updateMediaSessionMetadata(String title, String artist, Bitmap cover, boolean isSeekable) {

        // Session metadata needs current infos for the seek bar setting, so nothing is published
        // before an item is set or after the session is released.
        if (mediaSession == null || currentMediaInfos == null)
            return;

        // Create if Needed
        if (metadataBuilder == null)
            metadataBuilder = new MediaMetadataCompat.Builder();

        // Title and artist are written both as the item fields and as display fields.
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist);
        // A null cover leaves the bitmaps from the previous call in the reused builder.
        if (cover != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, cover);
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover);
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, cover);
        }

        // A duration of -1 tells the system there is no known length, which hides the seek bar for
        // live or non-seekable media.
        if (isSeekable && currentMediaInfos.showNotificationSeekbar) {
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration());
        } else {
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
        }

        mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Rebuilds the session playback state with position, speed and the allowed actions, derived
     * from whether the item is live, seekable, part of a playlist and configured to show a seek
     * bar.
     */
    private void updateMediaSessionPlaybackState(int playbackState) {

        if (mediaSession == null || currentMediaInfos == null)
            return;

        // Playback State
        long currentPlayerPosition = player != null && getDuration() >= 0 &&
                currentMediaInfos.showNotificationSeekbar ?
                getCurrentPosition() : PlaybackState.PLAYBACK_POSITION_UNKNOWN;

        // Supported Player Controls
        boolean isLiveStream = isLiveStream();
        // canSeek requires the item's needsSeek flag and a seekable current item in the player.
        boolean canSeek = canSeek();
        long supportedTogglesAndStates;
        // Live streams without notificationPauseForLiveStreams offer stop instead of pause, so the
        // notification shows stop for them.
        if (isLiveStream && !currentMediaInfos.notificationPauseForLiveStreams) {
            supportedTogglesAndStates = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE;
        } else {
            supportedTogglesAndStates = PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE;
        }

        // PlayList - Next Prev
        if (!currentMediaInfos.hidePrevNextButtons && player != null && player.getMediaItemCount() > 1) {
            // Skip actions appear only with two or more queued items and when the item does not
            // hide them.
            supportedTogglesAndStates = supportedTogglesAndStates | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }

        // Seek Action only for Seekable Media with Notification SeekBar
        if (canSeek && currentMediaInfos.needsSeek && currentMediaInfos.showNotificationSeekbar) {
            // Seeking from the notification needs a seekable item that also wants the seek bar.
            supportedTogglesAndStates = supportedTogglesAndStates | PlaybackStateCompat.ACTION_SEEK_TO;
        }

        // Create New Builder State
        playbackStateBuilder = new PlaybackStateCompat.Builder();
        // The speed reported to the session lets the system advance the displayed position at the
        // real rate.
        float playbackSpeed = player != null ? player.getPlaybackParameters().speed : 1.0f;
        playbackStateBuilder.setState(playbackState, currentPlayerPosition, playbackSpeed);

        // FastForward & Rewind for Seekable Non-Live Media
        if (canSeek && !isLiveStream) {

            // Fast forward and rewind appear as standard actions and as custom actions whose names
            // match onCustomAction.
            supportedTogglesAndStates = supportedTogglesAndStates | PlaybackStateCompat.ACTION_FAST_FORWARD;
            supportedTogglesAndStates = supportedTogglesAndStates | PlaybackStateCompat.ACTION_REWIND;

            // Add Rewind & FastForward as Custom Stuff
            playbackStateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                    "com.pelrivo.mediasession.action.rewind", "Rewind", R.drawable.ic_notification_skip_back).build());
            playbackStateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                    "com.pelrivo.mediasession.action.fastfwd", "Forward", R.drawable.ic_notification_skip_for).build());
        }

        // Finally assign Supported Action
        playbackStateBuilder.setActions(supportedTogglesAndStates);

        // Set Current State
        mediaSession.setPlaybackState(playbackStateBuilder.build());
    }

    // Player State Control :: Play/Pause/Stop
    protected void playStart(boolean playWhenReady) {
        // Without current infos and without a queued playlist there is nothing to play, so the
        // call returns before a player is built.
        if (currentMediaInfos == null && getCurrentMediaInfosList().isEmpty()) {
            return;
        }

        // The player must exist before playAudio reads its state.
        ensurePlayerCreated();
        playAudio(playWhenReady);
    }

    /**
     * The no-argument forms leave the foreground but keep the notification visible.
     */
    public void stop() {
        stop(true, false);
    }

    public void pause() {
        pause(true, false);
    }

    public void play() {
        playStart(true);
    }

    // Customizable Player Control - Exposed Program API
    public void play(boolean playWhenReady) {
        playStart(playWhenReady);
    }

    /**
     * The one-argument forms choose whether to leave the foreground; the notification is kept in
     * either case.
     */
    public void stop(boolean stopForeground) {
        stop(stopForeground, false);
    }

    public void pause(boolean stopForeground) {
        pause(stopForeground, false);
    }

    // Stop -> Player is Completely Stopped!
    public void stop(boolean stopForeground, boolean removeNotification) {

        // Remove Any Reconnection Message
        reconnectHandler.removeMessages(1);

        // Without a player there is nothing to stop, and listeners are not told.
        if (player == null) {
            return;
        }

        if (player.getPlaybackState() == Player.STATE_IDLE) {
            new StringBuilder().append("stop called in state '").append(player.getPlaybackState()).append("' => do nothing");
        }

        if (player != null) {
            // Set Current Playback Position
            if (currentMediaInfos != null) {
                // Set Current Progress Data
                currentMediaInfos.playProgressPosition = getCurrentPosition();

                // Update Track Duration
                currentMediaInfos.trackDuration = getDuration();
            }

            // The player keeps its items after stop, so needsPrepare forces preparation before the
            // next play; playingMediaInfos is cleared so playAudio does not treat the item as
            // still loaded.
            player.stop();
            needsPrepare = true;

            // Clear Playing State
            playingMediaInfos = null;

            // Inform all Player Listeners!
            List<ExoPlayerListener> localListeners = new ArrayList<>(listeners);
            for (ExoPlayerListener listener : localListeners) {
                listener.onStreamStop();
            }
            // Focus is kept only while a transient-loss resume is pending.
            abandonAudioFocusIfNeeded();
            if (stopForeground) {
                stopForeground(removeNotification);
            }
        }
    }

    // Pause the Player
    public void pause(boolean stopForeground, boolean removeNotification) {
        // Remove Any Reconnection Message
        reconnectHandler.removeMessages(1);

        // Without a player there is nothing to pause, and listeners are not told.
        if (player == null) {
            return;
        }

        if (currentMediaInfos != null)
            new StringBuilder().append("called pause: ").append(currentMediaInfos).append(" (").append(player.getPlaybackState()).append(")");
        else new StringBuilder().append("called preparePlayer: null").append(" (").append(player.getPlaybackState()).append(")");

        if (player.getPlaybackState() == Player.STATE_IDLE) {
            new StringBuilder().append("pause called in state '").append(player.getPlaybackState()).append("' => do nothing");
        }

        if (player != null) {
            // After pausing, the position is stored as start position and progress so a later play
            // or a new player resumes there; the position is narrowed to int.
            player.pause();

            if (currentMediaInfos != null) {
                // update the selected Start Position For MediaInfos
                currentMediaInfos.setStartPosition((int) getCurrentPosition());

                // Cache Current Progress Data [For Players Continue]
                currentMediaInfos.playProgressPosition = currentMediaInfos.startPosition;

                // Update Track Duration
                currentMediaInfos.trackDuration = getDuration();
            }

            // Inform All Listeners
            List<ExoPlayerListener> localListeners = new ArrayList<>(listeners);
            for (ExoPlayerListener listener : localListeners) {
                listener.onStreamPause();
            }
            // Focus is abandoned on pause too, unless a transient-loss resume is pending.
            abandonAudioFocusIfNeeded();

            if (stopForeground) {
                stopForeground(removeNotification); // Current state is not permanent
            }
        }
    }

    /**
     * Prepares the current media without starting playback.
     */
    public void preparePlayer() {
        preparePlayerInternal(false);
    }

    // Prepare -> Initiate | Init Media Player
    public void prepare() {

        // Requires current infos and an existing player; preparePlayerInternal and
        // startSpecificPlaylistItem call it after ensurePlayerCreated.
        if (currentMediaInfos == null) {
            return;
        }

        // Update Analytics Listener
        updateAnalyticsListener();

        // With a playlist the items were already given to the player by applyPlaylistToPlayer, so
        // only preparation is needed.
        if (playlist.size() > 0) {

            // Prepare Player for Playback
            player.prepare();
        } else {

            // Set Current Song to Play
            if (currentMediaInfos.startPosition > 0) {
                // Get Media Item Internal
                MediaItem mediaItem = buildMediaItemInternal(currentMediaInfos, false);

                // Null Check
                if (mediaItem != null)
                    player.setMediaItem(mediaItem, currentMediaInfos.startPosition);
            } else {
                // A start position of 0 or below is set through the item's clipping configuration.
                // With 45,000 ms the branch above instead passes 45,000 to setMediaItem and builds
                // the item without a clipping start.
                player.setMediaItem(buildMediaItem(currentMediaInfos));
            }

            // Prepare Player for Playback
            player.prepare();
        }

    }

    // Play/Pause/Prepare APIs
    public void setCurrentMediaInfos(MediaInfos mediaInfos) {
        // Replaces the playlist with an empty one, so playback uses only this item through
        // prepare.
        setCurrentMediaInfos(mediaInfos, new ArrayList<>());

        // Create Player since we Already Have MediaInfos
        ensurePlayerCreated();
    }

    /**
     * Sets the current infos and replaces the playlist; the current infos need not be part of the
     * list. The player is created if needed and receives the list.
     */
    public void setCurrentMediaInfos(MediaInfos mediaInfos, List<MediaInfos> nextPlaylistItems) {
        currentMediaInfos = mediaInfos;
        playlist.clear();
        // With an empty or null list the player keeps its earlier items until prepare sets the
        // single item.
        if (nextPlaylistItems != null && nextPlaylistItems.size() > 0) {
            this.playlist.addAll(nextPlaylistItems);
        }

        // Create Player, if needed
        ensurePlayerCreated();

        // Apply Playlist to Player if Any
        applyPlaylistToPlayer();
    }

    /**
     * Replaces only the playlist; the current infos stay as they were.
     */
    public void setCurrentMediaInfos(List<MediaInfos> nextPlaylistItems) {
        playlist.clear();
        if (nextPlaylistItems != null && nextPlaylistItems.size() > 0) {
            this.playlist.addAll(nextPlaylistItems);
        }

        // Create Player, if needed
        ensurePlayerCreated();

        // Apply Playlist to Player if Any
        applyPlaylistToPlayer();
    }

    /**
     * Returns a copy, so callers cannot change the service playlist through it.
     */
    public List<MediaInfos> getCurrentMediaInfosList() {
        return new ArrayList<>(this.playlist);
    }

    public int getCurrentMediaInfosListSize() {
        return playlist.size();
    }

    @Nullable
    public MediaInfos getCurrentMediaInfos() {
        return currentMediaInfos;
    }

    /**
     * Lets a caller choose its own notification id, unlike startForegroundNotification which
     * always uses getCustomNotificationId.
     */
    public void startForegroundWith(int notificationId, @NonNull Notification notification) {
        startForeground(notificationId, notification);
    }

    public void startPlayerForegroundService() {

        // Show Foreground Notification
        startForegroundNotification();
    }

    /**
     * Start Player Service As Foreground Service
     */
    private void startForegroundNotification() {

        // Needs current infos with a custom notification; without one the service does not enter
        // the foreground here.
        if (currentMediaInfos == null)
            return;

        // Set Notification
        if (currentMediaInfos.customNotification != null) {

            // When a builder exists the notification is rebuilt from it, so the foreground
            // notification shows the builder's latest content.
            if (currentMediaInfos.mediaNotificationBuilder != null)
                currentMediaInfos.customNotification = currentMediaInfos.mediaNotificationBuilder.build();

            startForeground(getCustomNotificationId(),
                    currentMediaInfos.customNotification);
        }
    }

    /**
     * Handle Http Source Errors :: Reconnect if Possible
     */
    private boolean handleHttpError(Exception exception) {

        // Increment Reconnect Count
        ++reconnectCount;

        // Save App/User Start Position
        if (getCurrentMediaInfos() != null && getCurrentMediaInfos().needsSeek) {
            // Every HTTP error counts toward the reconnect limit, even error types that are
            // reported normally below. For seekable items a positive current position is saved
            // first so the reconnect resumes there.
            try {
                long offset = getCurrentPosition();
                if (offset > 0 && getCurrentMediaInfos() != null) {
                    getCurrentMediaInfos().setStartPosition((int) offset);
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        // Handle Response Code
        if (exception instanceof HttpDataSource.HttpDataSourceException) {

            // Connectivity Error
            switch (((HttpDataSource.HttpDataSourceException) exception).type) {
                // Open and read errors, such as connection drops, are retried; other HTTP error
                // types return false and are reported by onPlayerError.
                case HttpDataSource.HttpDataSourceException.TYPE_OPEN:
                case HttpDataSource.HttpDataSourceException.TYPE_READ:

                    // Check if We Can Reconnect - Reconnect Count <= 10 times [Connection Drop]
                    if (reconnectCount <= 10) {

                        // Inform All Listeners to Wait!
                        List<ExoPlayerListener> localListeners = new ArrayList<>(listeners);
                        // Up to ten consecutive errors each reschedule a reconnect five seconds
                        // later, replacing any pending one; the eleventh resets the counter and
                        // reports the error. Reaching READY with playWhenReady also resets the
                        // counter.
                        for (ExoPlayerListener listener : localListeners) {
                            listener.onStreamBuffering();
                        }
                        if (analyticsListener != null) analyticsListener.onPlayerBufferEvent();

                        // Remove Any Existing Reconnect Handler Message
                        reconnectHandler.removeMessages(1);

                        // Delay Reconnection to Avoid Network Exceptions
                        reconnectHandler.sendEmptyMessageDelayed(1, 5000); // 5 Seconds Delay
                    } else {

                        // Reset Reconnect Count
                        reconnectCount = 0;

                        // Inform All Listeners of Error!
                        List<ExoPlayerListener> localListeners = new ArrayList<>(listeners);
                        for (ExoPlayerListener listener : localListeners) {
                            listener.onStreamError(exception);
                        }
                        if (analyticsListener != null) analyticsListener.onPlayerErrorEvent(exception.getMessage());
                    }
                    // True tells onPlayerError that this error has been handled, either retried or
                    // reported here.
                    return true;
            }
        }
        // Non-HTTP causes or other HTTP error types fall through to the normal error report.
        return false;
    }

    /*
        Utilities, Builder and Initializers
     */

    private void handleMediaButton(Intent intent) {
        // Fallback for media button intents while no session exists; anything other than a key
        // event with ACTION_MEDIA_BUTTON is ignored.
        if (intent == null) return;

        String intentAction = intent.getAction();
        // Both the action and the key extra must be present before the key is read.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction) || !intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
            return;
        }

        KeyEvent mediaKey = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (mediaKey == null) return;

        int keyCode = mediaKey.getKeyCode();
        int seekIncrementInMs;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                localBinder.getPlayer().play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                localBinder.getPlayer().pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                localBinder.getPlayer().stop();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // Next and previous act on ExoPlayer directly rather than through the binder's
                // player.
                player.seekToNextMediaItem();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                player.seekToPreviousMediaItem();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:

                // Stop Foreground - Play State
                if (!isPlaying()) {
                    stopForeground(false);
                }

                // Relative Seek
                seekIncrementInMs = getResources().getInteger(R.integer.player_rel_seek_default);
                // Relative seeks use the same resource step as the session's fast forward and
                // rewind.
                if (localBinder.getPlayer().canSeek()) {
                    localBinder.getPlayer().
                            seek(true, seekIncrementInMs);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                // Stop Foreground - Play State
                if (!isPlaying()) {
                    stopForeground(false);
                }

                // Relative Seek
                seekIncrementInMs = getResources().getInteger(R.integer.player_rel_seek_default);
                if (localBinder.getPlayer().canSeek()) {
                    localBinder.getPlayer().
                            seek(true, -seekIncrementInMs);
                }
                break;
        }
    }

    /**
     * Treats a missing ConnectivityManager as unmetered.
     */
    private boolean isMeteredNetwork() {
        if (connectivityManager == null)
            return false;

        return connectivityManager.isActiveNetworkMetered();
    }

    /**
     * Applies the item's audio bitrate cap on mobile or metered networks and restores default
     * track parameters otherwise; it runs when the player is created, after network changes and
     * when a live cap changes.
     */
    private void updateBitrateLimit() {

        // Needs both current infos and a player; a track selector set to null in onDestroy is
        // recreated on demand.
        if (currentMediaInfos == null || player == null)
            return;

        // Trigger TrackSelector if Needed
        if (trackSelector == null)
            createTrackSelector();

        // Confirm MaxBitrate Set Needed
        if (currentMediaInfos != null && currentMediaInfos.maxBitrate > 0
                && (isMobileNetworkActive() || isMeteredNetwork())) {

            // Valid Limit && MobileNetwork :: Active
            if (trackSelector.getParameters()
                    .maxAudioBitrate != currentMediaInfos.maxBitrate) {

                // Update Track Selector
                DefaultTrackSelector.Parameters
                        .Builder builder = trackSelector.buildUponParameters();
                // The parameters are rewritten only when the cap differs from the one already in
                // force, avoiding a needless track reselection.
                builder.setMaxAudioBitrate(currentMediaInfos.maxBitrate);
                trackSelector.setParameters(builder);
            }

        } else {
            // Use Default/No Limit :: No Mobile Network Active and No Limit Set!
            DefaultTrackSelector.Parameters.Builder builder =
                    new DefaultTrackSelector.Parameters.Builder(ExoPlayerService.this);
            // Default parameters remove the cap, and they also discard any other parameter changes
            // made to the selector. Example: a 64,000 bit/s cap applies on mobile data, while on
            // Wi-Fi this branch removes it.
            trackSelector.setParameters(builder);
        }
    }

    /**
     * Focus is kept while a transient-loss resume is pending, so the later focus gain can still
     * arrive.
     */
    private void abandonAudioFocusIfNeeded() {
        if (mWasPlayingWhenTransientLoss == false)
            mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Requests permanent focus for the music stream and reports whether it was granted; play,
     * prepare and resume paths do nothing without it.
     */
    protected boolean requestAudioFocus() {
        int status = mAudioManager.requestAudioFocus(this,
                // Use the music Stream
                AudioManager.STREAM_MUSIC,
                // Request permanent focus
                AudioManager.AUDIOFOCUS_GAIN);

        if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Picks the item's user agent or, when it is empty, the system http.agent property. The
     * factory is built only when the player is created, so items queued later reuse the first
     * item's user agent.
     */
    private void createDataSourceFactory() {
        String userAgent = currentMediaInfos != null ? currentMediaInfos.getUserAgent() : null;
        if (StringUtils.isEmpty(userAgent)) {
            userAgent = System.getProperty("http.agent");
        }

        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        httpDataSourceFactory.setUserAgent(userAgent);
        // The default data source handles local file, asset and content URIs itself and uses the
        // HTTP factory for network URLs.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);

        // Create Media Source Factory
        mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
    }

    // Media Item Builder
    private MediaItem buildMediaItem(MediaInfos mediaInfos) {
        // Queue items are built with their start position in the clipping configuration.
        return buildMediaItemInternal(mediaInfos, true);
    }

    /**
     * Wraps infos into a MediaItem tagged with the infos and keyed by its uniqueId; an empty URL
     * gives null. isHistoryItem decides whether the start position goes into the clipping
     * configuration.
     */
    private MediaItem buildMediaItemInternal(MediaInfos mediaInfos, boolean isHistoryItem) {
        // Build a MediaItem --> addMediaItem List or setMediaItem
        if (StringUtils.isEmpty(mediaInfos.url)) {
            return null;
        }
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(mediaInfos.url)
                .setTag(mediaInfos)
                .setMediaId(mediaInfos.uniqueId);

        // Play From Position
        if (mediaInfos.startPosition >= 0) {

            // Relative to the Live Window
            MediaItem.ClippingConfiguration.Builder configBuilder = new MediaItem.ClippingConfiguration.Builder();
            // The clipping configuration is set relative to the live window; its startPositionMs
            // is what getCurrentPosition and getDuration test to decide whether to translate
            // positions.
            configBuilder.setRelativeToLiveWindow(true);
            // Without the history flag the clipping start stays 0, and prepare passes the start
            // position to setMediaItem instead.
            if (isHistoryItem)
                configBuilder.setStartPositionMs(mediaInfos.startPosition);
            builder.setClippingConfiguration(configBuilder.build());
        }

        // Set Metadata Configuration
        if (mediaInfos.mediaMetadata != null) {
            // Only the title reaches the player's own metadata; artist and art go to the media
            // session instead.
            builder.setMediaMetadata(
                    new androidx.media3.common.MediaMetadata.Builder()
                            .setTitle(mediaInfos.mediaMetadata.title)
                            .build());
        }

        // Set Subtitle Configuration <If Needed>
        if (StringUtils.isNotEmpty(mediaInfos.subtitleUrl)) {
            // One sidecar subtitle track is attached when a subtitle URL is given.
            builder.setSubtitleConfigurations(Collections.singletonList(
                    buildSubtitleConfiguration(mediaInfos.subtitleUrl)
            ));
        }

        return builder.build();
    }

    /**
     * Build SubtitleConfiguration
     */
    private MediaItem.SubtitleConfiguration buildSubtitleConfiguration(String localUrl) {
        // Detect Subtitle Extension
        String subsMimeType = MimeTypes.APPLICATION_SUBRIP; // Default
        // The type is taken from the last three characters of the final path segment:
        // "subs/en.vtt" gives "vtt" and WebVTT, anything else SubRip. A URL like "en.vtt?x=1" ends
        // in "x=1" and so counts as SubRip.
        String subsExtension = localUrl.substring(localUrl.lastIndexOf('/') + 1);
        if (StringUtils.right(subsExtension, 3).equalsIgnoreCase("vtt")) {
            subsMimeType = MimeTypes.TEXT_VTT;
        }

        // Build Subs Object
        return new MediaItem.SubtitleConfiguration.Builder(Uri.parse(localUrl))
                .setMimeType(subsMimeType)
                .build();
    }


    // Initialize Track Selector
    private void createTrackSelector() {
        // Builds the selector with the bitrate cap already applied when the item asks for one and
        // the network is mobile or metered.
        trackSelector = new DefaultTrackSelector(this);
        DefaultTrackSelector.Parameters.Builder builder =
                new DefaultTrackSelector.Parameters.Builder(this);

        // Set Max Audio Bitrate if Needed
        if (currentMediaInfos != null && currentMediaInfos.maxBitrate > 0
                && (isMobileNetworkActive() || isMeteredNetwork())) {

            builder.setMaxAudioBitrate(currentMediaInfos.maxBitrate);
        }
        trackSelector.setParameters(builder);
    }

    // AnalyticsListener :: Update
    private void updateAnalyticsListener() {
        // The item's AnalyticsListener is removed before being added, so repeated preparations do
        // not register it twice.
        if (currentMediaInfos == null)
            return;

        if (currentMediaInfos.analyticsListener != null) {
            player.removeAnalyticsListener(currentMediaInfos.analyticsListener);
            player.addAnalyticsListener(currentMediaInfos.analyticsListener);
        }
    }

    // Lazy Player Initiator
    private void ensurePlayerCreated() {
        // Create Player Instance if Needed
        if (player == null) {
            // Create Data Source Factory :: Default
            createDataSourceFactory();

            // Create Track Selector
            createTrackSelector();

            // Create Player
            ExoPlayer.Builder builder = new ExoPlayer.Builder(this);

            // Seek Options
            long seekIncrement = getResources().getInteger(R.integer.player_rel_seek_default);
            // Seek increments come from the same resource as the session and media button seeks.
            builder.setSeekForwardIncrementMs(seekIncrement);
            builder.setSeekBackIncrementMs(seekIncrement);

            // Player Config
            if (mediaSourceFactory != null)
                builder.setMediaSourceFactory(mediaSourceFactory);
            if (trackSelector != null)
                builder.setTrackSelector(trackSelector);

            // Built with the media source factory and track selector created above, so user agent
            // and bitrate cap apply from the first load.
            player = builder.build();

            // Handle LifeCycle
            player.setWakeMode(C.WAKE_MODE_NETWORK);
            // Wake mode network keeps CPU and Wi-Fi awake during playback; noisy handling pauses
            // when audio output becomes noisy, which onPlayWhenReadyChanged reacts to.
            player.setHandleAudioBecomingNoisy(true);

            // Register Listener
            player.addListener(this);

            // Reset Flag
            needsPrepare = true;
        }

        // Assign PlayerView [Media UI Video]
        if (currentMediaInfos != null && currentMediaInfos.videoView != null) {
            // Views are bound even when the player already existed, so a new item's video or
            // control view is attached to the shared player.
            currentMediaInfos.videoView.setPlayer(player);
        }

        // Assign PlayerControlView
        if (currentMediaInfos != null && currentMediaInfos.playerControlView != null) {
            currentMediaInfos.playerControlView.setPlayer(player);
        }

        // Update Bitrate Limit for MobileNetwork
        if (currentMediaInfos != null && currentMediaInfos.maxBitrate > 0)
            updateBitrateLimit();
    }

    /*
        Player Listeners && Callbacks
     */

    private void applyPlaylistToPlayer() {
        // Rebuilds every MediaItem from the service playlist; an empty playlist leaves the
        // player's items unchanged.
        if (player == null || playlist == null)
            return;
        List<MediaItem> mediaItems = new ArrayList<>();
        for (MediaInfos mediaInfo : playlist) {
            // Build a MediaItem --> addMediaItem
            mediaItems.add(buildMediaItem(mediaInfo));
        }

        // Add MediaList to Player
        if (mediaItems.size() > 0) {
            // setMediaItems replaces the player's whole queue.
            player.setMediaItems(mediaItems);
        }
    }

    /**
     * Stores the outgoing item's progress and duration before skipping, so listeners and the app
     * see where it was left; without a next item only the snapshot happens.
     */
    public void playNext() {

        // Save Current State
        if (currentMediaInfos != null && player != null) {

            // Set Current Progress Data
            currentMediaInfos.playProgressPosition = getCurrentPosition();

            // Update Track Duration
            currentMediaInfos.trackDuration = getDuration();
        }

        // Go Next
        if (player != null && player.hasNextMediaItem()) {

            // Seek to Next
            player.seekToNextMediaItem();
        }
    }

    /**
     * Same as playNext, toward the previous item.
     */
    public void playPrevious() {

        // Save Current State
        if (currentMediaInfos != null && player != null) {

            // Set Current Progress Data
            currentMediaInfos.playProgressPosition = getCurrentPosition();

            // Update Track Duration
            currentMediaInfos.trackDuration = getDuration();
        }

        // Go Previous
        if (player != null && player.hasPreviousMediaItem()) {

            // Seek to Previous
            player.seekToPreviousMediaItem();
        }
    }

    /**
     * Handles app-sent metadata updates: title, artist and cover URL replace the current item's
     * metadata while keeping the existing art until a new cover arrives.
     */
    private final BroadcastReceiver metadataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) return;

            if (StringUtils.equals(ExoPlayerService.BROADCAST_ACTION_UPDATE_METADATA, intent.getAction())) {

                // Updates need a running player, a live session and current metadata; otherwise
                // the broadcast is dropped.
                if (player != null && mediaSession != null && currentMediaInfos != null &&
                        currentMediaInfos.mediaMetadata != null) {

                    // Updated Metadata
                    String title = intent.getStringExtra(BROADCAST_METADATA_TITLE_KEY);
                    String artist = intent.getStringExtra(BROADCAST_METADATA_ARTIST_KEY);
                    String targetCoverUrl = intent.getStringExtra(BROADCAST_METADATA_COVER_KEY);

                    // Get Current Covers
                    Bitmap fallbackCover = currentMediaInfos.mediaMetadata.fallbackAlbumArt;
                    // Current art is preferred, with the fallback art used when it is missing, so
                    // the session keeps showing something while a new cover loads.
                    Bitmap albumArt = currentMediaInfos.mediaMetadata.albumArt;

                    // Check cover
                    Bitmap bitmapCover = albumArt == null ? fallbackCover : albumArt;

                    // Set Updated Metadata :: Last Cover + Fallback Art + Title + Artist
                    MediaMetadata mediaMetadata = new MediaMetadata(title, artist, targetCoverUrl,
                            bitmapCover, fallbackCover, false);
                    // The metadata object is replaced, not edited, so a cover load still running
                    // for the old URL sees a different URL and is discarded.
                    currentMediaInfos.setMediaMetadata(mediaMetadata);

                    // Update MediaSession
                    updateMediaSessionMetadata(mediaMetadata.title, mediaMetadata.artist,
                            mediaMetadata.albumArt, canSeek());

                    // A cover URL starts an asynchronous load; applyAlbumArt applies the result
                    // only while this URL is still current.
                    if (StringUtils.isNotEmpty(mediaMetadata.coverURL)) {

                        // Load Album Art Async
                        new AlbumArtLoader(ExoPlayerService.this).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mediaMetadata.coverURL});

                    } else {

                        // The same object was just stored, so the equality check inside passes and
                        // only the missing-art fallback is applied.
                        updateMetadataForCurrentMediaInfos(mediaMetadata);
                    }
                }
            }
        }
    };

    /**
     * Handles app-sent pause requests; the service leaves the foreground but keeps the
     * notification.
     */
    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            if (StringUtils.equalsIgnoreCase(ExoPlayerService.BROADCAST_ACTION_PAUSE_PLAYER,
                    intent.getAction())) {
                pause(true, false);
            }
        }
    };

    // Player TimelineListener
    public void setPlayerTimelineListener(PlayerTimelineListener timelineListener) {
        this.timelineListener = timelineListener;
    }

    // AnalyticsListener Configuration :: Main User Interface
    public void setAnalyticsListener(PlayerAnalyticsListener listener) {
        this.analyticsListener = listener;
    }

    // AnalyticsListener Remove :: Main User Interface
    public void removeAnalyticsListener() {
        this.analyticsListener = null;
    }

    // Player-Timeline Remove :: Main User Interface
    public void removePlayerTimelineListener() {
        this.timelineListener = null;
    }

    /**
     * Downloads a cover on a pool thread and applies it on the main thread; the weak reference
     * lets the service be collected while a download is running.
     */
    static class AlbumArtLoader extends AsyncTask {

        /**
         * Cleared when the service is collected, in which case applyAlbumArt does nothing.
         */
        private final WeakReference servicesReference;
        private String coverUrl;

        AlbumArtLoader(ExoPlayerService outerServiceClass) {
            servicesReference = new WeakReference<>(outerServiceClass);
        }

        /**
         * Runs on the background thread; returns null for no or empty URL, on IO failure, or when
         * the data cannot be decoded.
         */
        protected Bitmap loadBitmap(String... strings) {
            if (strings.length <= 0) return null;
            coverUrl = strings[0];
            if (StringUtils.isEmpty(coverUrl)) return null;
            Bitmap bitmap = null;
            // The stream is closed by try-with-resources whether decoding succeeds or not.
            try (InputStream inputStream = new URL(coverUrl).openConnection().getInputStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Applies a downloaded cover only if it is non-null and the current item's cover URL still
         * equals the loaded URL, so a late download for an earlier item is ignored.
         */
        protected void applyAlbumArt(Bitmap bitmap) {
            ExoPlayerService outerService = (ExoPlayerService) servicesReference.get();
            if (outerService == null) {
                return;
            }

            // A cover that arrives after the item changed belongs to the earlier item.
            if (bitmap != null && outerService.currentMediaInfos != null
                    && StringUtils.equals(coverUrl, outerService.currentMediaInfos.getMediaMetadata().coverURL)) {

                // Get Metadata
                MediaMetadata metadata = new MediaMetadata(
                        outerService.currentMediaInfos.getMediaMetadata());
                // Working on a copy gives a new bitmap reference, which isEqual treats as a
                // change, so the session receives the new cover.
                metadata.albumArt = bitmap;
                metadata.isBitmapFallback = false;

                // Push to Main-Thread
                outerService.updateMetadataForCurrentMediaInfos(metadata);
            }
        }

        /**
         * The raw AsyncTask types pass an Object array, so the parameters are cast back to
         * strings.
         */
        @Override
        protected Object doInBackground(Object[] param) {
            return loadBitmap((String[]) param);
        }

        @Override
        protected void onPostExecute(Object param) {
            applyAlbumArt((Bitmap) param);
        }
    }

    // Service Interaction APIs >>>>
    public boolean canSeek() {
        // Seeking needs the item's own permission and a current item the player reports as
        // seekable.
        return currentMediaInfos != null && currentMediaInfos.needsSeek && player != null
                && player.isCurrentMediaItemSeekable();
    }

    /**
     * Clears both the player queue and the service playlist; without a player neither is touched.
     */
    public void clearPlaylistQueue() {
        if (player == null)
            return;
        player.clearMediaItems();
        playlist.clear();
    }

    /**
     * Returns -1 without current infos and 0 when idle or without timeline; otherwise it converts
     * the buffered window position into a position within the period.
     */
    @OptIn(markerClass = UnstableApi.class)
    public long getBufferedPosition() {

        if (currentMediaInfos == null)
            return -1;

        if (player == null || player.getPlaybackState() == Player.STATE_IDLE)
            return 0;

        // Current period timeline
        Timeline timeline = player.getCurrentTimeline();
        if ((timeline == null) || timeline.isEmpty())
            return 0;

        // Period and window of the current item are both needed for the window-to-period
        // conversion below.
        Timeline.Period period = timeline.getPeriod(player.getCurrentPeriodIndex(),
                new Timeline.Period());
        Timeline.Window window = timeline.getWindow(player.getCurrentMediaItemIndex(),
                new Timeline.Window());
        long bufferedPosition = player.getBufferedPosition();
        Pair<Object, Long> periodPosition = timeline.getPeriodPositionUs(window, period,
                player.getCurrentMediaItemIndex(), Util.msToUs(bufferedPosition));

        return periodPosition != null ? Util.usToMs(periodPosition.second) : 0;
    }

    // Returns Position within the Window
    private long getPositionInWindowMs() {

        // Offset of the current period's start relative to its window; 0 when idle, without
        // timeline, or for items without a clipping start.
        if ((currentMediaInfos == null) || player == null || player.getPlaybackState() == Player.STATE_IDLE)
            return 0;

        // Timeline Check
        Timeline currentTimeline = player.getCurrentTimeline();
        if (currentTimeline == null || currentTimeline.isEmpty())
            return 0;

        // True Position for the Player
        MediaItem currentMediaItem = player.getCurrentMediaItem();
        // Unclipped items need no offset, so their positions are used as the player reports them.
        if (currentMediaItem != null && currentMediaItem.clippingConfiguration.startPositionMs <= 0) {
            return 0;
        }

        // This offset is added to absolute targets in seek, so absolute positions are measured in
        // the period's time base.
        Timeline.Period timelinePeriod = currentTimeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
        return timelinePeriod.getPositionInWindowMs();
    }

    /**
     * Returns the position within the current item in milliseconds; clipped items are translated
     * into the period's time base, and idle or empty states give 0.
     */
    @OptIn(markerClass = UnstableApi.class)
    public long getCurrentPosition() {

        if ((currentMediaInfos == null) || player == null || player.getPlaybackState() == Player.STATE_IDLE)
            return 0;

        // Timeline Check
        Timeline currentTimeline = player.getCurrentTimeline();
        if (currentTimeline == null || currentTimeline.isEmpty())
            return 0;

        // True Position for the Player
        MediaItem currentMediaItem = player.getCurrentMediaItem();
        // For items without a clipping start the player's own position is already correct.
        if (currentMediaItem != null && currentMediaItem.clippingConfiguration.startPositionMs <= 0) {
            return player.getCurrentPosition();
        }

        Timeline.Period period = currentTimeline.getPeriod(
                player.getCurrentPeriodIndex(), new Timeline.Period());
        Timeline.Window window = currentTimeline.getWindow(
                player.getCurrentMediaItemIndex(), new Timeline.Window());
        long position = player.getCurrentPosition();
        // The window position is mapped into the period: a window starting 10,000 ms into its
        // period with player position 5,000 ms gives 15,000 ms.
        Pair<Object, Long> periodPosition = currentTimeline.getPeriodPositionUs(window, period,
                player.getCurrentMediaItemIndex(), Util.msToUs(position));

        return periodPosition != null ? Util.usToMs(periodPosition.second) : 0;
    }

    // Returns the Position with time relative to startTime for LiveStreams
    public long getCurrentPositionInUnixTimeMs() {

        // -1 marks no player or no timeline.
        if (player == null)
            return -1;

        Timeline currentTimeline = player.getCurrentTimeline();
        if (currentTimeline != null && !currentTimeline.isEmpty()) {
            Timeline.Window currentWindow = currentTimeline.getWindow(
                    player.getCurrentMediaItemIndex(), new Timeline.Window());
            // Wall-clock position is the window's start time plus the player position within the
            // window.
            long windowStartPosition = currentWindow.windowStartTimeMs;
            return windowStartPosition +
                    player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Distance from the live edge as reported by ExoPlayer, or -1 without a player.
     */
    public long getCurrentLiveOffset() {

        if (player == null)
            return -1;

        return player.getCurrentLiveOffset();
    }

    /**
     * Current wall-clock time of the stream according to the window, or -1 when no player or
     * timeline exists.
     */
    public long getCurrentStreamUnixTimeMs() {

        if (player == null)
            return -1;

        Timeline currentTimeline = player.getCurrentTimeline();
        if (currentTimeline != null && !currentTimeline.isEmpty()) {
            Timeline.Window currentWindow = currentTimeline.getWindow(
                    player.getCurrentMediaItemIndex(), new Timeline.Window());
            // getCurrentUnixTimeMs uses the window's clock reference, so it follows the stream's
            // clock rather than the position being played.
            return currentWindow.getCurrentUnixTimeMs();
        }
        return -1;
    }

    /**
     * Returns stream time and played wall-clock position from one window read, so both values
     * refer to the same timeline; -1 for both otherwise.
     */
    public Pair<Long, Long> getCurrentStreamAndPositionUnixTimeMs() {

        if (player == null)
            return new Pair<>(-1L, -1L);

        Timeline currentTimeline = player.getCurrentTimeline();
        if (currentTimeline != null && !currentTimeline.isEmpty()) {
            Timeline.Window currentWindow = currentTimeline.getWindow(
                    player.getCurrentMediaItemIndex(), new Timeline.Window());

            long currentStreamUnixTimeMS = currentWindow.getCurrentUnixTimeMs();
            long currentStreamAndPositionUnixTimeMS = currentWindow.windowStartTimeMs +
                    player.getCurrentPosition();

            return new Pair<>(currentStreamUnixTimeMS,
                    currentStreamAndPositionUnixTimeMS);
        }
        return new Pair<>(-1L, -1L);
    }

    /**
     * Collects all live offsets and times from one window read into a LiveStreamData.
     */
    public LiveStreamData getCurrentLiveStreamData() {

        if (player == null) {
            return new LiveStreamData(-1L, -1L,
                    -1L, -1L,
                    -1L);
        }

        Timeline currentTimeline = player.getCurrentTimeline();
        if (currentTimeline != null && !currentTimeline.isEmpty()) {

            Timeline.Window currentWindow = currentTimeline.getWindow(
                    player.getCurrentMediaItemIndex(), new Timeline.Window());

            long windowStartTimeMS = currentWindow.windowStartTimeMs;
            long defaultPositionMs = currentWindow.getDefaultPositionMs();

            long currentStreamRealUnixTimeMs = currentWindow.getCurrentUnixTimeMs();
            long currentPositionInUnixTimeMs = player.getCurrentPosition() + windowStartTimeMS;
            // Live edge in wall-clock time: window start 1,000,000 ms plus default position 20,000
            // ms gives 1,020,000 ms.
            long defaultLivePositionUnixTimeMs = windowStartTimeMS + defaultPositionMs; // Live Edge
            return new LiveStreamData(player.getCurrentLiveOffset(),
                    defaultPositionMs, currentStreamRealUnixTimeMs,
                    currentPositionInUnixTimeMs,
                    defaultLivePositionUnixTimeMs);
        } else {
            return new LiveStreamData(-1L, -1L,
                    -1L, -1L,
                    -1L);
        }
    }

    /**
     * Default position of the current window in milliseconds, which for live streams is the
     * playback position at the live edge.
     */
    public long getDefaultLivePosition() {

        if (player == null)
            return -1;

        Timeline currentTimeline = player.getCurrentTimeline();
        if (currentTimeline != null && !currentTimeline.isEmpty()) {

            Timeline.Window currentWindow = currentTimeline.getWindow(
                    player.getCurrentMediaItemIndex(), new Timeline.Window());

            return currentWindow.getDefaultPositionMs();

        } else return -1;
    }

    /**
     * The same live edge expressed in wall-clock milliseconds.
     */
    public long getDefaultLivePositionUnixTimeMs() {

        if (player == null)
            return -1;

        Timeline currentTimeline = player.getCurrentTimeline();
        if (currentTimeline != null && !currentTimeline.isEmpty()) {

            Timeline.Window currentWindow = currentTimeline.getWindow(
                    player.getCurrentMediaItemIndex(), new Timeline.Window());

            return currentWindow.windowStartTimeMs + // Window Start UnixTime
                    currentWindow.getDefaultPositionMs(); // Live Edge

        } else return -1;
    }

    /**
     * Returns the current item's duration in milliseconds: 0 when idle or without timeline, the
     * player's duration for unclipped items or windows starting at their period start, otherwise
     * the whole period's duration.
     */
    public long getDuration() {

        if ((currentMediaInfos == null) || player == null || player.getPlaybackState() == Player.STATE_IDLE)
            return 0;

        // Timeline Check
        Timeline currentTimeline = player.getCurrentTimeline();
        if (currentTimeline == null || currentTimeline.isEmpty())
            return 0;

        // True Position for the Player
        MediaItem currentMediaItem = player.getCurrentMediaItem();
        // Unclipped items report the player's own duration.
        if (currentMediaItem != null && currentMediaItem.clippingConfiguration.startPositionMs <= 0) {
            return player.getDuration();
        }

        // For Live Duration Check
        Timeline.Period timelinePeriod = currentTimeline.getPeriod(
                player.getCurrentPeriodIndex(), new Timeline.Period());

        // Media Durations are in micro secs
        Timeline.Window timelineWindow = currentTimeline.getWindow(
                player.getCurrentMediaItemIndex(), new Timeline.Window());

        // A window that starts at or before its period's start spans the period, so the player's
        // duration applies.
        if (timelineWindow.getPositionInFirstPeriodUs() <= 0) {
            return player.getDuration();
        }

        // Otherwise the period duration covers the full media, not just the part in the window.
        return timelinePeriod != null ? timelinePeriod.getDurationMs() : 0;
    }

    /**
     * Total buffered time ahead of the position in milliseconds, or -1 without a player.
     */
    public long getBufferedDuration() {
        if (player != null) {
            return player.getTotalBufferedDuration();
        }
        return -1;
    }

    public MediaInfos getPlayingMediaInfos() {
        return playingMediaInfos;
    }

    /**
     * The token is returned only while the session exists, so callers get null after release.
     */
    public MediaSessionCompat.Token getMediaSessionToken() {
        if (mediaSession == null) return null;
        return sessionToken;
    }

    @NonNull
    public KonsolePlayer getKonsolePlayer() {
        return localBinder.getPlayer();
    }

    @NonNull
    public KonsolePlayer getDefaultPlayer() {
        return localBinder.getDefaultPlayer();
    }

    /**
     * C.INDEX_UNSET is -1, which matches no Player state, marking that no player exists.
     */
    public int getPlaybackState() {
        if (player == null)
            return C.INDEX_UNSET;
        return player.getPlaybackState();
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Reads the infos from the tag of the item the player currently holds; null without player,
     * item or local configuration.
     */
    public MediaInfos getCurrentPlaylistItem() {
        if (player == null)
            return null;

        MediaItem currentMediaItem = player.getCurrentMediaItem();
        if (currentMediaItem == null)
            return null;
        if (currentMediaItem.localConfiguration == null)
            return null;

        return (MediaInfos) currentMediaItem.localConfiguration.tag;
    }

    /**
     * Looks up the service playlist, not the player queue, by unique id; a null id gives null.
     */
    public MediaInfos getMediaInfos(String uniqueId) {
        if (uniqueId == null)
            return null;

        for (MediaInfos infos : playlist) {
            if (StringUtils.equals(infos.uniqueId, uniqueId)) {
                return infos;
            }
        }
        return null;
    }

    public boolean getPlayWhenReady() {
        return player != null && player.getPlayWhenReady();
    }

    public float getVolume() {
        if (player != null)
            return player.getVolume();
        return 1.0f;
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public boolean hasNext() {
        if (player != null && player.hasNextMediaItem()) {
            return true;
        }
        return false;
    }

    public boolean hasPrevious() {
        if (player != null && player.hasPreviousMediaItem()) {
            return true;
        }
        return false;
    }

    public int getCurrentPlaylistIndex() {
        if (player == null) return C.INDEX_UNSET;
        return player.getCurrentMediaItemIndex();
    }

    public int getPlaylistCount() {
        if (player == null)
            return 0;
        return player.getMediaItemCount();
    }

    /**
     * A scheduled reconnect counts as buffering, so the UI keeps showing buffering during the
     * five-second reconnect wait.
     */
    public boolean isBuffering() {
        return player != null && (player.getPlaybackState() == Player.STATE_BUFFERING ||
                reconnectHandler.hasMessages(1));
    }

    /**
     * Reflects the player's current item; false without a player.
     */
    public boolean isLiveStream() {
        return player != null && player.isCurrentMediaItemLive();
    }

    public boolean isLoading() {
        return player != null && player.isLoading();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Valid indexes run from 0 to count minus one, and the item there must carry MediaInfos as its
     * tag.
     */
    public boolean isStartPlaylistItemPossible(int itemIndex) {
        if (player == null || itemIndex < 0 ||
                itemIndex > player.getMediaItemCount() - 1)
            return false;

        // Get Media Item at Index
        MediaItem mediaItem = player.getMediaItemAt(itemIndex);
        if (mediaItem == null)
            return false;
        if (mediaItem.localConfiguration == null)
            return false;

        // Get MediaInfos
        MediaInfos infos = mediaItem.localConfiguration.tag instanceof MediaInfos ?
                (MediaInfos) mediaItem.localConfiguration.tag : null;
        if (infos == null)
            return false;

        return true;
    }

    /**
     * Jumps to a queue index with prepared state and starts playback; invalid indexes or items
     * without infos are ignored.
     */
    public void startSpecificPlaylistItem(int itemIndex) {
        if (player == null || itemIndex < 0 ||
                itemIndex > player.getMediaItemCount() - 1)
            return;

        // Get Media Item at Index
        MediaItem mediaItem = player.getMediaItemAt(itemIndex);
        if (mediaItem == null)
            return;
        if (mediaItem.localConfiguration == null)
            return;

        // Get MediaInfos
        MediaInfos infos = (MediaInfos) mediaItem.localConfiguration.tag;
        if (infos == null)
            return;

        // Current State Before Transition
        boolean playWhenReady = player.isPlaying();
        // playWhenReady here holds whether playback is running; only then is the outgoing item's
        // progress stored. After preparing and jumping to the index, play is called only when it
        // was not already running.
        if (playWhenReady && currentMediaInfos != null) {
            // Set Current Progress Data
            currentMediaInfos.playProgressPosition = getCurrentPosition();

            // Update Track Duration
            currentMediaInfos.trackDuration = getDuration();
        }

        // Set Current Position of MediaItem
        infos.playProgressPosition = infos.startPosition;

        // Assign currentMediaInfos
        if (currentMediaInfos == null) currentMediaInfos = infos;

        // Media Item :: Apply All Playlist Configs
        prepare();

        // Prepared Already
        needsPrepare = false;

        // Seek to item index
        player.seekToDefaultPosition(itemIndex);

        // Trigger Play Direction
        if (!playWhenReady)
            player.play();

        // Apply PlaybackSpeed
        applyPlaybackSpeed(infos.playbackSpeed > 1.0f ?
                infos.playbackSpeed :
                playbackSpeedConfig.speed);
        // The session is activated so the notification and media buttons control the new item.
        if (mediaSession != null) {
            mediaSession.setActive(true);
        }
    }

    /**
     * The default position of a live window is the live edge, so this returns to live; the
     * timeline listener is told a seek happened.
     */
    public void goLive() {
        if (player != null) {
            player.seekToDefaultPosition();
            notifyPlayerSeek();
        }
    }

    /**
     * The listener is attached to the current player only; a player built later does not receive
     * it.
     */
    public void addPlayerListener(Player.Listener playerListener) {
        if (playerListener != null)
            new StringBuilder().append("addPlayerListener :: ").append(playerListener).toString();
        if (player != null)
            player.addListener(playerListener);
    }

    /**
     * Without a player the item becomes the current infos and the whole playlist, which also
     * creates the player; otherwise it is appended to both playlist and queue.
     */
    public void addToPlaylistQueue(MediaInfos mediaInfos) {
        if (mediaInfos == null)
            return;

        if (player == null) {
            List<MediaInfos> list = new ArrayList<>();
            list.add(mediaInfos);

            // Auto Create the Player Here if Not Ready
            setCurrentMediaInfos(mediaInfos, list);
        } else {
            // Just Add the Item
            playlist.add(mediaInfos);

            // Add to queue
            MediaItem mediaItem = buildMediaItem(mediaInfos);
            // The queue and the service playlist stay in the same order because both were
            // appended.
            player.addMediaItem(mediaItem);
        }
    }

    /**
     * Inserts at an index inside the playlist; an index at or beyond the playlist size, or no
     * player, replaces the queue with this one item. Example: with three items, index 3 replaces
     * and index 2 inserts.
     */
    public void addToPlaylistQueue(int index, MediaInfos mediaInfos) {

        if (mediaInfos == null)
            return;
        if (index < 0)
            return;

        // Negative indexes were rejected above.
        if (player == null || index > playlist.size() - 1) {
            List<MediaInfos> list = new ArrayList<>();
            list.add(mediaInfos);

            // Auto Create the Player Here if Not Ready
            setCurrentMediaInfos(mediaInfos, list);
        } else {
            // Just Add the Item
            playlist.add(index, mediaInfos);

            // Add to Queue at Index
            MediaItem mediaItem = buildMediaItem(mediaInfos);
            player.addMediaItem(index, mediaItem);
        }
    }

    /**
     * Without a player the first item becomes current and the list becomes the playlist; otherwise
     * all items are appended to both playlist and queue.
     */
    public void addToPlaylistQueue(List<MediaInfos> mediaInfos) {
        if (mediaInfos == null || mediaInfos.size() == 0)
            return;

        if (player == null) {
            List<MediaInfos> newMediaInfos = new ArrayList<>(mediaInfos);
            // Auto Create the Player Here if Not Ready
            setCurrentMediaInfos(mediaInfos.get(0), newMediaInfos);
        } else {
            // Just Add the Item
            playlist.addAll(mediaInfos);

            // Add to Queue End
            List<MediaItem> allMediaItems = new ArrayList<>();
            MediaItem mediaItem;
            for (MediaInfos infos : mediaInfos) {
                mediaItem = buildMediaItem(infos);
                allMediaItems.add(mediaItem);
            }

            // Add Media Items to PlayerQueue
            player.addMediaItems(allMediaItems);
        }
    }

    /**
     * Like the list form above, but inserting at index, where an index equal to the size appends.
     */
    public void addToPlaylistQueue(int index, List<MediaInfos> mediaInfos) {

        if (mediaInfos == null || mediaInfos.size() == 0)
            return;

        // An index past the end replaces the queue; an index equal to the size appends.
        if (player == null || index > playlist.size()) {
            // The list is copied so later changes by the caller do not affect the playlist.
            List<MediaInfos> newMediaInfos = new ArrayList<>(mediaInfos);
            // Auto Create the Player Here if Not Ready
            setCurrentMediaInfos(mediaInfos.get(0), newMediaInfos);
        } else {
            // Just Add the Item
            playlist.addAll(index, mediaInfos);

            // Add to Queue at Index
            List<MediaItem> allMediaItems = new ArrayList<>();
            MediaItem mediaItem;
            for (MediaInfos infos : mediaInfos) {
                mediaItem = buildMediaItem(infos);
                allMediaItems.add(mediaItem);
            }

            // Add Media Items to PlayerQueue
            player.addMediaItems(index, allMediaItems);
        }
    }

    public void enableDisableSubtitle(boolean enable) {
    }

    /**
     * Moves an item in the player's queue only; the service playlist keeps its earlier order.
     */
    public void movePlaylistItem(int fromIndex, int toIndex) {
        if (fromIndex == toIndex)
            return;
        if (player == null)
            return;
        int mediaItemCount = player.getMediaItemCount();
        if (fromIndex >= mediaItemCount || toIndex >= mediaItemCount)
            return;
        // moveMediaItem shifts the items in between by one position.
        player.moveMediaItem(fromIndex, toIndex);
    }

    /**
     * Removes the item at a queue index from both the player and the service playlist; invalid
     * indexes or untagged items are ignored.
     */
    public void removeFromPlaylist(int index) {
        if (player == null)
            return;

        if (index < 0 || index >= player.getMediaItemCount())
            return;

        // Media Item
        MediaItem mediaItem = player.getMediaItemAt(index);
        if (mediaItem == null)
            return;

        // Check Local Configuration
        if (mediaItem.localConfiguration == null)
            return;

        // Get MediaInfos
        MediaInfos infos = (MediaInfos) mediaItem.localConfiguration.tag;
        // The list removes by equals, which for MediaInfos is identity, so exactly the tagged
        // object is removed.
        playlist.remove(infos);

        // Remove from current player items as well
        player.removeMediaItem(index);
    }

    public void removePlayerListener(Player.Listener playerListener) {
        if (playerListener != null)
            new StringBuilder().append("removePlayerListener :: ").append(playerListener).toString();
        if (player != null)
            player.removeListener(playerListener);
    }

    // Starts Playback and Seeks to the Position in Milliseconds
    @Deprecated
    public void seekTo(long positionMs) {
        // Starts playback first and then seeks to the absolute position.
        play(); // For Auto-Play
        player.seekTo(positionMs);
    }

    /**
     * Seeks relative to the position or to an absolute position, clamped to a known duration;
     * while not playing the new position is stored as start and progress. Items without needsSeek
     * are not sought.
     */
    public void seek(boolean relative, int milliPosition) {

        // Only for Seekable Media
        if (currentMediaInfos != null &&
                !currentMediaInfos.needsSeek) {
            return;
        }

        // A negative or unknown duration, as for live streams, takes the unclamped path below.
        long duration = player.getDuration();
        if (duration > 0) {

            // Relative seeks add to the player position; absolute seeks add the window offset.
            // Example: duration 60,000, position 55,000 and +10,000 gives min(65,000, 60,000) =
            // 60,000.
            long playerOffset = player.getCurrentPosition();
            long streamOffset = getPositionInWindowMs();

            // Valid Duration Set :: Seek Within Valid Range
            player.seekTo(Math.min(relative ? playerOffset + milliPosition :
                    milliPosition + streamOffset, duration));

            // update the selected Start Position For MediaInfos
            if (currentMediaInfos != null && !isPlaying()) {
                currentMediaInfos.setStartPosition((int) getCurrentPosition());

                // Cache Current Progress Data [For Players Continue]
                currentMediaInfos.playProgressPosition = currentMediaInfos.startPosition;

                // Update Track Duration
                currentMediaInfos.trackDuration = duration;
            }

        } else {
            // Without a known duration the target is not clamped, and a seek that throws stops the
            // player.
            try {
                long offset = player.getCurrentPosition();
                long streamOffset = getPositionInWindowMs();

                // Invalid Duration :: Ignore it
                player.seekTo(relative ? offset + milliPosition : milliPosition + streamOffset);

                // update the selected Start Position For MediaInfos
                if (currentMediaInfos != null && !isPlaying()) {
                    currentMediaInfos.setStartPosition((int) getCurrentPosition());

                    // Cache Current Progress Data [For Players Continue]
                    currentMediaInfos.playProgressPosition = currentMediaInfos.startPosition;

                    // Update Track Duration
                    currentMediaInfos.trackDuration = duration;
                }
            } catch (Exception ex) {
                // Seek Failed :: Stop the Player
                player.stop();
            }
        }

        // Seek Complete :: Fire Player Seek Listener
        notifyPlayerSeek();
    }

    /**
     * Seeks to a wall-clock time within the current window; when timeline or window start is not
     * known yet, the seek is deferred and retried from onTimelineChanged.
     */
    @OptIn(markerClass = UnstableApi.class)
    public void seekToUnixTimeStampMs(long realUnixTimeStampMs) {

        if (player == null || currentMediaInfos == null) return;

        // Only for Seekable Media
        if (!currentMediaInfos.needsSeek) {
            // Non-seekable items drop any pending unix-time seek.
            seekPending = false;
            return;
        }

        // Invalid Real-Time
        if (realUnixTimeStampMs < 0) {
            // Negative timestamps, including C.TIME_UNSET, mean no target, so any pending seek is
            // dropped.
            seekPending = false;
            return;
        }

        // Get Stream Position
        Timeline currentTimeline = player.getCurrentTimeline();

        // Timeline Ready Check!
        if (currentTimeline == null || currentTimeline.isEmpty()) {

            // An empty timeline cannot be mapped to wall-clock time yet; onTimelineChanged
            // retries.
            seekPending = true;

        } else {

            // Calculate SeekTo Position for LiveStream
            Timeline.Window timelineWindow = currentTimeline.getWindow(
                    player.getCurrentMediaItemIndex(), new Timeline.Window());

            // The window start time in milliseconds maps wall-clock time to player position.
            long streamRealTimeMs = timelineWindow.windowStartTimeMs;

            if (streamRealTimeMs == C.TIME_UNSET) {

                // Stream-TimeStamp Not Retrieved Yet
                seekPending = true;

            } else {

                // TimeStamp Retrieved --> Calculate Seek
                long seekPositionInUnixMs = realUnixTimeStampMs - streamRealTimeMs;

                // Only targets inside the window are used: window start 1,000,000 and target
                // 1,045,000 seek to 45,000 if the window lasts at least 45,000 ms; targets outside
                // are skipped but still cleared below.
                if (seekPositionInUnixMs >= 0 && seekPositionInUnixMs <= Util.usToMs(timelineWindow.durationUs)) {
                    player.seekTo(seekPositionInUnixMs);
                }

                // The target is consumed whether or not the seek happened, so it is not retried
                // later.
                seekPending = false;

                // Reset the Play Position Timestamp
                currentMediaInfos.setPlayPositionUnixTimestamp(C.TIME_UNSET);

                // Notify TimeShift Sync!
                notifyPlayerSeek();
            }
        }
    }
    // Service Interaction APIs <<<<

    // Notify Player SeekTo
    private void notifyPlayerSeek() {
        // Tells the timeline listener a seek happened and whether the item is live.
        if (timelineListener != null) {
            timelineListener.onPlayerSeek(isLiveStream());
        }
    }

    // Register Listener <Visibility To UI>
    public void registerVideoListener(ExoVideoPlayerListener playerListener) {
        if (playerListener != null)
            new StringBuilder().append("registerListener: ").append(playerListener).toString();
        // Duplicates are allowed; a listener added twice is called twice.
        videoListeners.add(playerListener);
    }

    public void unregisterVideoListener(ExoVideoPlayerListener playerListener) {
        if (playerListener != null)
            new StringBuilder().append("unregisterListener ").append(playerListener).toString();
        videoListeners.remove(playerListener);
    }

    /**
     * Must run after onCreate, which creates the list; duplicates are allowed here too.
     */
    public void registerListener(ExoPlayerListener playerListener) {
        if (playerListener != null)
            new StringBuilder().append("registerListener: ").append(playerListener).toString();
        listeners.add(playerListener);
    }

    public void unregisterListener(ExoPlayerListener playerListener) {
        if (playerListener != null)
            new StringBuilder().append("unregisterListener ").append(playerListener).toString();
        listeners.remove(playerListener);
    }

    // CallBack :: Player Seek Listener
    public interface PlayerTimelineListener {
        /**
         * onPlayerSeek follows seeks from seek, goLive and resolved unix-time seeks; the position
         * callback follows timeline changes.
         */
        void onPlayerSeek(boolean isLive);
        void onPlayerPositionInUnixTimeMs(long streamPositionInUnixTimeMs);
    }

    /**
     * Receives ICY stream titles and headers parsed by ExoPlayer for the current item.
     */
    public interface IcyMetaDataListener {
        void onIcyMetaDataReceived(String streamTitle, String streamUrl, HashMap<String, String> otherMetaData);
        void onIcyHeadersReceived(int bitrate, String genre, String name, String url, boolean isPublic);
    }

    /**
     * Updates the service-wide default speed, which build floors at 1.0; an item with its own
     * speed above 1.0 keeps that speed, and the result tells whether the player's speed was set.
     */
    public boolean setPlaybackSpeed(float speed) {

        // Update Configuration
        playbackSpeedConfig = new PlaybackSpeed.PlaybackSpeedBuilder()
                .setSpeed(speed).build();

        // Current playing MediaInfos :: Special PlaybackSpeed
        if (currentMediaInfos != null && currentMediaInfos.playbackSpeed > 1.0f) {
            // Apply this for now
            PlaybackParameters parameters = getPlaybackParameters();
            // With an item speed of 1.5, setPlaybackSpeed(2.0) still plays 1.5 and returns false
            // when 1.5 is already in effect.
            if (parameters != null &&
                    parameters.speed != currentMediaInfos.playbackSpeed) {
                return applyPlaybackSpeed(currentMediaInfos.playbackSpeed);
            }
            return false;
        }
        // The requested speed goes to the player as given while the stored default is floored: 0.5
        // plays at 0.5, but later items fall back to 1.0.
        return applyPlaybackSpeed(speed);
    }

    /**
     * Changes pitch while keeping the current speed; false without a player.
     */
    public boolean setPlaybackPitch(float pitch) {
        if (player != null) {
            PlaybackParameters parameters = player.getPlaybackParameters();
            player.setPlaybackParameters(new PlaybackParameters(parameters.speed, pitch));
            return true;
        }
        return false;
    }

    @Nullable
    public PlaybackParameters getPlaybackParameters() {
        if (player != null)
            return player.getPlaybackParameters();
        return null;
    }

    /**
     * Rejects speeds of 0 or below, sets the speed while keeping pitch, and republishes the last
     * session state so the system's position display uses the new rate.
     */
    private boolean applyPlaybackSpeed(float speed) {
        if (speed <= 0) return false;
        if (player != null) {
            PlaybackParameters parameters = player.getPlaybackParameters();
            player.setPlaybackParameters(new PlaybackParameters(speed,
                    parameters.pitch));

            // Update MediaSession Playback State
            if (mediaSession != null && playbackStateBuilder != null) {

                // Get Internal PlaybackState Object
                PlaybackStateCompat playbackStateCompat = playbackStateBuilder.build();

                // Notify System about state Change
                if (playbackStateCompat.getPlaybackState() instanceof PlaybackState) {
                    // On platforms where the compat object wraps a framework PlaybackState, its
                    // state code is reused so only the speed changes.
                    updateMediaSessionPlaybackState(((PlaybackState)
                            playbackStateCompat.getPlaybackState()).getState());
                }
            }
            return true;
        }

        return false;
    }

    // Resume -> Resume Paused Track
    public void resume() {
        play(true);
    }

    /**
     * Pair of the playback state and playWhenReady in force before the latest change.
     */
    public Pair<Integer, Boolean> getPreviousPlaybackState() {
        return new Pair<>(previousPlaybackState,
                previousPlayWhenReady);
    }

    @NonNull
    public LocalBinder getServiceBinder() {
        return this.localBinder;
    }

    public PlayerTimelineListener getPlayerTimelineListener() {
        return this.timelineListener;
    }

    /**
     * Stores new metadata for the current item, filling missing art with the fallback art, and
     * updates the session only when the metadata differs from what was stored.
     */
    public void updateMetadataForCurrentMediaInfos(MediaMetadata metadata) {

        if (player == null || currentMediaInfos == null || metadata == null)
            return;

        MediaMetadata recentMetadata = currentMediaInfos.getMediaMetadata();

        // The fallback substitution happens before the comparison, so it is part of what gets
        // compared.
        if (metadata.albumArt == null)
            metadata.albumArt = metadata.fallbackAlbumArt;

        // Both branches store the metadata; only a difference triggers the session update.
        if (recentMetadata != null && recentMetadata.isEqual(metadata)) {
            currentMediaInfos.setMediaMetadata(metadata);
        } else {
            currentMediaInfos.setMediaMetadata(metadata);

            // Update MediaSession Cover Also
            updateMediaSessionMetadata(metadata.title, metadata.artist, metadata.albumArt,
                    canSeek());
        }
    }

    public void updateNotificationForCurrentMediaInfos(Notification notification) {
        if (currentMediaInfos != null)
            currentMediaInfos.setCustomNotification(notification);
    }

    /**
     * Stores the builder for later rebuilds and creates a first notification from it when none
     * exists.
     */
    public void updateNotificationBuilderForCurrentMediaInfos(NotificationCompat.Builder builder) {

        if (currentMediaInfos == null)
            return;

        // Build Notification if None
        if (currentMediaInfos.customNotification == null) {
            // An existing custom notification is kept; startForegroundNotification rebuilds it
            // from the builder later.
            currentMediaInfos.setCustomNotification(builder.build());
        }

        currentMediaInfos.setMediaNotificationBuilder(builder);
    }

    /**
     * Returns the queue in the player's order, which can differ from the service playlist after
     * moves; null without a player.
     */
    public List<MediaInfos> getPlaylistQueue() {
        if (player == null) return null;
        int mediaItemCount = player.getMediaItemCount();
        MediaItem mediaItem;
        MediaInfos infos;
        List<MediaInfos> mediaInfos = new ArrayList<>();
        for (int i = 0; i <= mediaItemCount - 1; i++) {

            // Get Media Item
            mediaItem = player.getMediaItemAt(i);
            if (mediaItem == null)
                continue;
            if (mediaItem.localConfiguration == null)
                continue;

            // Get MediaInfos in Item
            infos = (MediaInfos) mediaItem.localConfiguration.tag;

            // Add
            mediaInfos.add(infos);
        }
        return mediaInfos;
    }

    /**
     * Returns the infos at a queue index, or null for an invalid index or an item without a local
     * configuration.
     */
    public MediaInfos getPlaylistItemAt(int index) {

        // Query Invalid
        if (player == null || index < 0 || index >= player.getMediaItemCount())
            return null;

        MediaInfos mediaInfos = null;
        MediaItem item = player.getMediaItemAt(index);
        if (item != null && item.localConfiguration != null) {
            // Get MediaInfos
            mediaInfos = (MediaInfos) item.localConfiguration.tag;

            // Return Infos
            return mediaInfos;
        }

        return null;
    }

    public void setNewCustomPlayer(KonsolePlayer player) {
        this.localBinder.setPlayer(player);
    }

    public void resetToDefaultPlayer() {
        this.localBinder.resetToDefaultPlayer();
    }

    /**
     * Applies only to a live current item; 0 or a negative value becomes Integer.MIN_VALUE, which
     * removes the cap. Example: 48,000 caps audio at 48,000 bit/s on mobile networks, 0 lifts the
     * cap.
     */
    public void setMaxBitrateForCurrentStream(int maxBitrate) {

        // Valid Live-Stream ? --> Set Values and Update!
        if (currentMediaInfos != null && player != null &&
                isLiveStream()) {

            // Set Target Mobile-Network Bitrate value !
            maxBitrate = maxBitrate <= 0 ? Integer.MIN_VALUE :
                    maxBitrate;
            currentMediaInfos.setMaxBitrate(maxBitrate);

            // Apply Target-MAX-Bitrate Limiter!
            updateBitrateLimit();
        }
    }
}
