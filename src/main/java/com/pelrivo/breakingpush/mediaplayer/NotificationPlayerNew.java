/*
 * Plays one audio or video stream at a time through a single lazily built ExoPlayer shared by the
 * app via a static instance, and relays its state to one registered PlayerListener. A call to
 * play() stops what is current, builds a MediaInfos for the URL and runs playStart, playAudio and
 * preparePlayer, which create the player when absent, take audio focus and prepare the media item.
 * Player.Listener callbacks funnel through maybeReportPlayerState into listener events, while HTTP
 * open or read errors are retried through a delayed handler message. Audio focus changes pause,
 * stop, duck or resume playback, and notification alerts can set the music volume to match the
 * notification volume until restoreVolume() puts it back. init() or initialize() must run first,
 * since every focus request and volume change uses the AudioManager they set.
 */
package com.pelrivo.breakingpush.mediaplayer;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Listens to its own player and to audio focus changes; all state lives in instance fields of the
 * one shared object, so every caller shares the same playback state and current listener.
 */
public class NotificationPlayerNew implements Player.Listener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = NotificationPlayerNew.class.getSimpleName();

    /**
     * Once this many retries in a row have been scheduled, the next HTTP failure goes to the
     * listener instead; with the 5000 ms delay below, the retries wait about 50 seconds in total.
     */
    private static final int MAX_RECONNECT_TRY_COUNT = 10;
    private static final int RECONNECT_TRY_DELAY = 5000;

    // stores the player's last state
    private boolean lastReportedPlayWhenReady;
    /**
     * Starts at 0, which matches none of ExoPlayer's playback states, so the first state change
     * this instance sees is always reported.
     */
    private int lastReportedPlaybackState;

    /**
     * The one listener that receives stream events; play() and registerListener() replace it, and
     * stopNoEvent() and unregisterListener() clear it.
     */
    private PlayerListener currentNotification;

    /**
     * Null until createExoPlayer() runs and again after releasePlayer(), so the public getters
     * check it before use.
     */
    private ExoPlayer player;

    /**
     * mCurrentMediaInfos is the stream most recently requested; mPlayingMediaInfos is set only
     * once a stream has been started with audio focus, and stop() clears it, so the two can differ
     * when focus was refused.
     */
    private MediaInfos mCurrentMediaInfos;
    private MediaInfos mPlayingMediaInfos = null;

    /**
     * mVolumeWasLowered records a duck so the next focus gain raises the volume one step;
     * mWasPlayingWhenTransientLoss records that a transient loss hit a READY player, so the gain
     * restarts it and stop() keeps focus in between.
     */
    private boolean mVolumeWasLowered;
    private boolean mWasPlayingWhenTransientLoss;
    /**
     * Set after creation, errors, stop and end of stream; preparePlayer() clears it once it has
     * called prepare().
     */
    private boolean playerNeedsPrepare;

    /**
     * Set by init() or initialize(); null before either has run.
     */
    private AudioManager mAudioManager;

    /**
     * The HTTP factory wrapped in DefaultDataSource, which also serves local file, asset and
     * content URIs besides HTTP ones.
     */
    private DataSource.Factory mediaDataSourceFactory;

    /**
     * Created when the class loads; getInstance() returns this same object whatever context it is
     * given.
     */
    private static NotificationPlayerNew instance = new NotificationPlayerNew();
    /**
     * Reconnect attempts in the current failure streak; reset when playback reaches READY with
     * playWhenReady set, or when the limit is passed.
     */
    private int reconnectTryCount;

    /**
     * A message with what 1 marks a pending reconnect: tryReconnect() posts it, isBuffering()
     * checks for it, stop() removes it, and handling it calls preparePlayer(true), which
     * re-prepares because onPlayerError() set playerNeedsPrepare.
     */
    private Handler retryHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            preparePlayer(true);
            return false;
        }
    });

    // music stream volume saved before it is synced to the notification volume
    private int volumeBeforeNotificationSync;
    /**
     * True while the current stream is a notification alert whose music volume follows the
     * notification volume; restoreVolume() clears it.
     */
    private boolean syncNotificationVolume;
    // true while volumeBeforeNotificationSync holds a volume not yet put back
    private boolean volumeSynced;

    /**
     * Returns null for an empty URL, which prepare() treats as nothing to load. The MediaInfos
     * itself becomes the tag and its random id the media id.
     */
    private MediaItem buildMediaItem(MediaInfos mediaInfos) {
        if (StringUtils.isEmpty(mediaInfos.url)) return null;

        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(mediaInfos.url)
                .setTag(mediaInfos)
                .setMediaId(mediaInfos.mediaInfoId);

        // A negative startPosition skips clipping. The default 0 clips from the start, and a
        // position saved by pause(), releasePlayer() or tryReconnect() makes the next prepare
        // begin there, e.g. 42000 starts 42 seconds in.
        if (mediaInfos.startPosition >= 0) {
            MediaItem.ClippingConfiguration clippingConfiguration = new MediaItem.ClippingConfiguration.Builder().setStartPositionMs(mediaInfos.startPosition).build();
            builder.setClippingConfiguration(clippingConfiguration);
        }

        return builder.build();
    }

    /**
     * Builds the player only once; later calls keep the existing one and only attach it to the
     * current MediaInfos' PlayerView, if there is one.
     */
    private void createExoPlayer() {
        if (player == null) {
            // 1. Create the data source factories
            Context context = BreakingPush.getInstance().getContext();
            // The user agent built from the app name is sent with each request made by the HTTP
            // source.
            String userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));

            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
            dataSourceFactory.setUserAgent(userAgent);

            mediaDataSourceFactory = new DefaultDataSource.Factory(context, dataSourceFactory);

            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(mediaDataSourceFactory);
            // 2. Create the player
            player = new ExoPlayer.Builder(BreakingPush.getInstance().getContext())
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build();
            // Holds a wake lock and a Wi-Fi lock while playing, so network streaming continues
            // with the screen off.
            player.setWakeMode(C.WAKE_MODE_NETWORK);
            player.addListener(this);
            // A fresh player has no media item, so the next preparePlayer() must call prepare().
            playerNeedsPrepare = true;
        }

        // Attach this intialized exoplayer to video player view UI
        if (mCurrentMediaInfos != null && mCurrentMediaInfos.playerView != null) {
            mCurrentMediaInfos.playerView.setPlayer(player);
        }
    }

    private MediaInfos getCurrentMediaInfos() {
        return mCurrentMediaInfos;
    }

    public static NotificationPlayerNew getInstance(Context context) {
        return instance;
    }

    private MediaInfos getPlayingMediaInfos() {
        return mPlayingMediaInfos;
    }

    private boolean isBuffering() {
        // Counts a scheduled reconnect as buffering, so play() stops a stream waiting between
        // retries just as it stops one that is loading.
        return player != null && (
                player.getPlaybackState() == Player.STATE_BUFFERING
                        || retryHandler.hasMessages(1)
        );
    }

    // Player.Listener implementation.
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Each callback carries only one half of the state, so the other half is read from the
        // player before the pair is compared with the last report.
        maybeReportPlayerState(playWhenReady, getPlaybackState());
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        maybeReportPlayerState(getPlayWhenReady(), playbackState);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        playerNeedsPrepare = true;

        if (error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
            if (tryReconnect((Exception)error.getCause())) {
                return;
            }
        }
        if (currentNotification != null) {
            currentNotification.onStreamError(error);
        }
    }

    /**
     * Stores the player's last reported state in instance variables, and reports the new state to
     * the current listener.
     */
    private void maybeReportPlayerState(boolean playWhenReady, int playbackState) {
        // Reports only when the pair changed, so repeated callbacks with the same values produce
        // no duplicate listener events.
        if (lastReportedPlayWhenReady != playWhenReady
                || lastReportedPlaybackState != playbackState) {
            reportPlayerStateChange(playWhenReady, playbackState);

            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
        }
    }

    /**
     * Pauses without releasing, saving the position into the current MediaInfos so a later
     * re-prepare resumes there, then tells the listener; without a player it does nothing.
     */
    private void pause() {
        if (player == null) return;

        if (mCurrentMediaInfos != null) {
        } else {
        }

        if (player.getPlaybackState() == Player.STATE_IDLE) {
        }

        if (player != null) {
            player.pause();
            if (mCurrentMediaInfos != null) {
                mCurrentMediaInfos.startPosition = (int) player.getCurrentPosition();
            }
            if (currentNotification != null) {
                currentNotification.onStreamPause();
            }
        }
    }

    /**
     * Needs a non-null player, which playStart() ensures by calling createExoPlayer() first. The
     * playback state decides between preparing, re-preparing and resuming in place.
     */
    private void playAudio(boolean playWhenReady) {
        switch (player.getPlaybackState()) {
            // An idle player is prepared only if playerNeedsPrepare is already set, as after
            // creation, an error or stop().
            case Player.STATE_IDLE:
                preparePlayer(playWhenReady);
                break;
            case Player.STATE_BUFFERING:
            case Player.STATE_ENDED:
                // if called stop before, we must prepare again.
                playerNeedsPrepare = true;
                preparePlayer(playWhenReady);
                break;
            case Player.STATE_READY:
                // Resuming in place is taken only for a seekable stream whose URL matches the one
                // already playing, ignoring case; it keeps the loaded media and position and only
                // needs focus.
                if (mCurrentMediaInfos != null
                        && mPlayingMediaInfos != null
                        && mCurrentMediaInfos.needsSeek
                        && mCurrentMediaInfos.url.equalsIgnoreCase(mPlayingMediaInfos.url)) {
                    if (requestAudioFocus()) {
                        player.setPlayWhenReady(playWhenReady);
                        mPlayingMediaInfos = mCurrentMediaInfos;
                    }
                } else {
                    // Every other READY case loads the item from scratch; a seekable stream is
                    // first rewound to 0.
                    if (mCurrentMediaInfos != null && mCurrentMediaInfos.needsSeek) {
                        player.seekTo(0);
                    }
                    playerNeedsPrepare = true;
                    preparePlayer(playWhenReady);
                }
                break;
            default:
                break;
        }
    }

    private void playStart(boolean playWhenReady) {
        if (mCurrentMediaInfos == null) return;

        createExoPlayer();

        playAudio(playWhenReady);
        if (syncNotificationVolume) {
            // The music volume is saved here and put back by restoreVolume(). Only the first sync
            // saves it, so a later sync keeps the original volume.
            if (!volumeSynced) {
                volumeBeforeNotificationSync = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                volumeSynced = true;
            }
            // Scales the notification level onto the music range with integer division, e.g.
            // notification 5 of 7 with a music maximum of 15 gives 5 * 15 / 7 = 10. Flags 0 shows
            // no volume UI.
            mAudioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) * mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                    0
            );
        }
    }

    /**
     * Loads the current stream into the player; does nothing without a player, a MediaInfos or a
     * URL.
     */
    private void prepare() {
        if (mCurrentMediaInfos != null && player != null) {
            MediaItem mediaItem = buildMediaItem(mCurrentMediaInfos);
            if (mediaItem == null) return;

            player.setMediaItem(mediaItem);
            player.prepare();
        }
    }

    /**
     * Readies the player for the current stream, creating it first if needed. Without audio focus
     * it returns early, leaving playWhenReady, playerNeedsPrepare and mPlayingMediaInfos
     * untouched.
     */
    private void preparePlayer(boolean playWhenReady) {
        createExoPlayer();

        if (mCurrentMediaInfos != null) {

        } else {
        }

        if (!requestAudioFocus()) return;

        if (mCurrentMediaInfos != null) {
            if (playerNeedsPrepare) {
                prepare();
                playerNeedsPrepare = false;
            }

            // Re-preparation happens only when flagged, so a plain resume keeps the loaded media
            // and position.
            player.setPlayWhenReady(playWhenReady);

            // Marks the stream as playing; playAudio() compares URLs against it and focus loss
            // consults it to choose pause or stop.
            mPlayingMediaInfos = mCurrentMediaInfos;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Saves the position before release so the next prepare of this MediaInfos starts
            // there rather than at 0.
            if (mCurrentMediaInfos != null) mCurrentMediaInfos.startPosition = (int) player.getCurrentPosition();

            player.release();
            player = null;
        }
    }


    /**
     * Reports player state changes to the current listener
     */
    private void reportPlayerStateChange(boolean playWhenReady, int playbackState) {
        // BUFFERING maps to onStreamBuffering, READY to start or pause depending on playWhenReady,
        // ENDED to a full teardown plus onStreamComplete; IDLE and other values report nothing.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                if (currentNotification != null) {
                    currentNotification.onStreamBuffering();
                }
                break;
            case Player.STATE_READY:
                if (playWhenReady) {
                    // Reaching playback clears the retry count, so a later failure streak gets the
                    // full ten attempts.
                    reconnectTryCount = 0;
                    // onStreamStart is delivered by posting to the main thread, unlike the other
                    // listener calls, which run on the thread that invoked this method.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentNotification != null) {
                                currentNotification.onStreamStart();
                            }
                        }
                    });
                } else if (currentNotification != null) {
                    currentNotification.onStreamPause();
                }
                break;
            case Player.STATE_ENDED:
                // we have to stop the playback here, so we can prepare it again
                player.stop();

                // so we have to release the player
                destroy();

                // and we know a new start implies preparePlayer before
                playerNeedsPrepare = true;

                if (currentNotification != null) {
                    currentNotification.onStreamComplete();
                }
                break;
            default:
                // new or idle
                break;
        }
    }

    private boolean requestAudioFocus() {
        // Registers this object as the focus listener for the music stream, so
        // onAudioFocusChange() receives later losses and gains; callers skip starting playback
        // when focus is refused.
        int focusResult = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false;
        }
        return true;
    }

    private void stop() {
        // Stops without a listener check, so whatever is loaded stops.
        stop(null);
    }

    /**
     * Tries to reconnect to the current media stream.
     *
     * @return whether a reconnect will be tried
     */
    private boolean tryReconnect(Exception e) {
        // Counted before the limit check: the first failure makes it 1, the tenth still schedules
        // a retry, and the eleventh reports the error and resets it.
        reconnectTryCount++;

        // For seekable streams the position reached so far becomes the start position, so the
        // retry's new media item clips from there instead of replaying from the beginning.
        if (getCurrentMediaInfos() != null && getCurrentMediaInfos().needsSeek) {
            try {
                long currentPos = player.getCurrentPosition();
                if (currentPos > 0 && getCurrentMediaInfos() != null) {
                    getCurrentMediaInfos().setStartPosition((int) currentPos);
                }
            } catch (Exception exception) {
                exception.getMessage();
            }
        }

        boolean hasRetry = false;
        if (e instanceof HttpDataSource.HttpDataSourceException) {
            int type = ((HttpDataSource.HttpDataSourceException)e).type;
            // Only failures opening or reading the connection are retried; other HTTP errors
            // return false, and onPlayerError() reports them at once.
            hasRetry = type == HttpDataSource.HttpDataSourceException.TYPE_OPEN ||
                    type == HttpDataSource.HttpDataSourceException.TYPE_READ;
            if (hasRetry) {
                // 10 tries, each 5 seconds
                if (reconnectTryCount <= MAX_RECONNECT_TRY_COUNT) {
                    if (currentNotification != null) {
                        currentNotification.onStreamBuffering();
                    }
                    // Waits 5 seconds and then re-prepares through retryHandler; meanwhile the
                    // listener sees buffering and isBuffering() is true.
                    retryHandler.sendEmptyMessageDelayed(1, RECONNECT_TRY_DELAY);
                } else {
                    // Past the limit the listener gets the error here and true is still returned,
                    // so onPlayerError() does not report it a second time.
                    reconnectTryCount = 0;
                    if (currentNotification != null) {
                        currentNotification.onStreamError(e);
                    }
                }
            }
        }

        return hasRetry;
    }

    public void clean() {
        destroy();
    }

    /**
     * Stops first only when READY, which also notifies the listener, then releases the player and
     * gives up focus; with no player it does nothing.
     */
    public void destroy() {
        PushLog.d(TAG, "enter destroy()");
        if (player != null) {
            if (player.getPlaybackState() == Player.STATE_READY) {
                stop();
            }
            releasePlayer();
            mAudioManager.abandonAudioFocus(this);
        }
    }

    /**
     * @return the current player position of the current stream in milliseconds
     */
    public long getCurrentPosition() {
        // Reports 0 while idle or without a player or stream, rather than the player's own value.
        if (mCurrentMediaInfos != null && player != null && player.getPlaybackState() != Player.STATE_IDLE) {
            return player.getCurrentPosition();
        }

        return 0;
    }

    /**
     * @return the duration of the current stream in milliseconds
     */
    public long getDuration() {
        if (mCurrentMediaInfos != null && player != null && player.getPlaybackState() != Player.STATE_IDLE) {
            // An unknown duration comes back from ExoPlayer as C.TIME_UNSET, a negative value, and
            // is reported as 0, as are the idle and missing cases.
            return Math.max(0, player.getDuration());
        }

        return 0;
    }

    public boolean getPlayWhenReady() {
        return player != null && player.getPlayWhenReady();
    }

    /**
     * @return the current state of the player, or -1 if there is no player
     */
    public int getPlaybackState() {
        // -1 lies outside ExoPlayer's state constants, which run from 1 to 4, so callers can tell
        // a missing player apart.
        if (player == null) {
            return -1;
        } else {
            return player.getPlaybackState();
        }
    }

    /**
     * Sets the AudioManager and builds the player on the calling thread; initialize() does the
     * same work on the main thread.
     */
    public void init(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        createExoPlayer();
    }

    public void initialize(final Context context) {
        PushLog.d(TAG, "Player created");

       if (Looper.getMainLooper() == null) return;

        // The work is posted, so the AudioManager and player exist only after the main thread has
        // run the task, not when this returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                createExoPlayer();
            }
        });
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Plays the given audio stream without syncing the volume to the notification volume.
     */
    public void play(String url, PlayerListener notification) {
        play(url, notification, false);
    }

    /**
     * Tells the outgoing listener, even if it is the same object, that its stream stopped, while
     * playback itself continues for the new listener.
     */
    public void registerListener(PlayerListener playerNotification) {
        if (currentNotification != null) {
            currentNotification.onStreamStop();
        }
        currentNotification = playerNotification;
    }

    /**
     * Puts back the music volume saved by playStart() and clears both flags, so the next alert
     * saves afresh; without an active sync the volume is left alone.
     */
    public void restoreVolume() {
        if (syncNotificationVolume) {
            mAudioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    volumeBeforeNotificationSync,
                    0
            );
            syncNotificationVolume = false;
            volumeSynced = false;
        }
    }

    /**
     * @param deltaOrAbsoluteSecond distance or absolute position in milliseconds to seek
     * @param relative              whether the value is interpreted relatively to the current stream position
     */
    public void seek(boolean relative, int deltaOrAbsoluteSecond) {
        // Throws for a current MediaInfos without needsSeek; otherwise the call does nothing
        // unless the player is playing.
        if (mCurrentMediaInfos != null && !mCurrentMediaInfos.needsSeek)
            throw new IllegalStateException("seek is only supported, if 'needsSeek' in media infos is set to true");

        if (!isPlaying()) return;

        long seek = deltaOrAbsoluteSecond;

        // With a known duration the target is capped at the end, e.g. position 30000 plus 10000
        // against a 35000 duration seeks to 35000. Both modes take milliseconds.
        if (getDuration() > 0) {
            if (relative) {
                seek = player.getCurrentPosition() + deltaOrAbsoluteSecond;
            } else {
            }
            player.seekTo(Math.min(seek, getDuration()));
        } else {
            // Without a known duration the target is used uncapped, and if seeking throws, the
            // player is stopped.
            try {
                if (relative) {
                    seek = player.getCurrentPosition() + deltaOrAbsoluteSecond;
                }

                player.seekTo(seek);
            } catch (Exception e) {
                player.stop();
            }
        }
    }

    /**
     * Stops the playback without notifying the current listener.
     */
    public void stopNoEvent(PlayerListener notification) {
        // Acts only when this listener owns the playing stream; clearing it before stop() means
        // the onStreamStop inside stop() reaches nobody.
        if (isPlaying(notification)) {

            currentNotification = null;

            stop();
        }
    }

    public void unregisterListener(PlayerListener playerNotification) {
        // Clears the listener only when it equals the given one, so a replaced listener cannot
        // remove its successor.
        if (currentNotification != null && playerNotification != null && currentNotification.equals(playerNotification)) {
            currentNotification = null;
        }
    }

    public boolean isPlaying(PlayerListener notification) {
        // True only when the player is playing and the given listener, compared with equals(), is
        // the current one.
        return isPlaying() && notification != null && notification.equals(currentNotification);
    }

    // Handle the any Audio Focus changes
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Transient losses and ducks are undone on the next GAIN; resuming takes precedence over
        // raising the volume, and each flag is cleared once acted on.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mWasPlayingWhenTransientLoss) {
                    mWasPlayingWhenTransientLoss = false;
                    // Re-prepares if stop() ran during the loss, or resumes in place for a paused
                    // seekable stream whose URL still matches.
                    playStart(true);
                } else if (mVolumeWasLowered) {
                    mVolumeWasLowered = false;
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // stop and release playback
                if (getPlayingMediaInfos() != null && getPlayingMediaInfos().needsSeek) {
                    // Seekable streams are paused to keep their position; others are stopped,
                    // which also abandons focus unless a transient loss is still waiting to
                    // resume.
                    pause();
                } else {
                    stop();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player == null) break;

                // Set before pausing or stopping so stop() sees it and keeps the focus
                // registration the later GAIN needs; a player that was only buffering is not
                // resumed.
                mWasPlayingWhenTransientLoss = (player.getPlaybackState() == Player.STATE_READY);
                // pause playback
                if (getPlayingMediaInfos() != null && getPlayingMediaInfos().needsSeek) {
                    pause();
                } else {
                    stop();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player == null) break;

                // Lowers the music stream one step only when READY; the GAIN case raises it one
                // step again.
                if (player.getPlaybackState() == Player.STATE_READY) {
                    // lower volume
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    mVolumeWasLowered = true;
                }
                break;
        }
    }

    /**
     * The notification flag marks an alert: alerts skip the extra onStreamStop below and get their
     * music volume synced to the notification volume.
     */
    public void play(String streamURL, PlayerListener playerNotification, boolean notification) {
        PushLog.d(TAG, "Play - url:" + streamURL + " isNotificationAlert:" + notification);

        if (StringUtils.isNotEmpty(streamURL)) {


            // Stop if any media is already preparing or playing
            if (isBuffering() || isPlaying()) {
                PushLog.d(TAG, "Play - isPreparing() || isPlaying()");
                // stop() only reaches the listener when something is playing.
                boolean stopNotifies = isPlaying();
                stop(currentNotification);
                // Tells the previous listener its stream ended when stop() did not, but only for
                // ordinary streams; an alert replaces it without that event.
                if (!notification && !stopNotifies && currentNotification != null) {
                    currentNotification.onStreamStop();
                }
            }

            // Each call builds a new MediaInfos with default settings, not seekable and starting
            // at 0, so a position saved for the previous stream is not carried over.
            mCurrentMediaInfos = new MediaInfos.Builder(streamURL).build();

            currentNotification = playerNotification;

            // restoreVolume() must run before the flag is overwritten, since it acts only while
            // the previous stream's sync flag is set; back-to-back alerts skip it and keep the
            // first saved volume.
            if (!notification) {
                restoreVolume();
            }
            syncNotificationVolume = notification;

            // Play
            PushLog.d(TAG, "Play - play Internal");
            play(true);
        } else {
            PushLog.w(TAG, "Play called with an empty URL");
        }
    }

    /**
     * Stops the current/last played stream.
     */
    public void stop(PlayerListener notification) {
        // Does nothing without a player, or when a listener is given that does not own the playing
        // stream; a null listener stops unconditionally and also cancels any pending reconnect.
        if (player == null) return;


        // if request is notification specific but current notification is differnt
        if (notification != null && !isPlaying(notification))
            return;

        if (mCurrentMediaInfos != null) {

        } else {
        }

        // remove all retry handlers
        retryHandler.removeMessages(1);

        if (player.getPlaybackState() == Player.STATE_IDLE) {

        }

        if (player != null) {
            // Stopping returns the player to idle but keeps the instance, unlike releasePlayer().
            player.stop();

            // Focus is kept through a transient loss, so the later gain can resume playback.
            if (!mWasPlayingWhenTransientLoss) {
                mAudioManager.abandonAudioFocus(this);
            }

            // Forces the next start to prepare again; clearing mPlayingMediaInfos keeps
            // playAudio() from treating the next stream as a resume of this one.
            playerNeedsPrepare = true;

            mPlayingMediaInfos = null;

            if (currentNotification != null) {
                currentNotification.onStreamStop();
            }
        }
    }

    private void play(boolean playWhenReady) {
        playStart(playWhenReady);
    }


    // Media Infos builder
    public static class MediaInfos {
        /**
         * Random per instance, so two MediaInfos for the same URL still get different media ids.
         */
        private final String mediaInfoId = UUID.randomUUID().toString();

        /**
         * The URL to access the mediastream
         */
        private String url;

        /**
         * When set to true, seeking is supported and the position in the mediastream is kept for a reconnect.
         */
        private boolean needsSeek;
        /**
         * A position in the mediastream to start with
         */
        private int startPosition;
        /**
         * The config for the notification.
         */
        private NotifactionInfos notifactionInfos;

        private boolean playInBackground;
        private boolean isLocal;

        // Media view (audio/video)
        private PlayerView playerView;
        private String adsURL;
        private ViewGroup companionView;
        private Notification customNotification;


        /**
         * Copies every Builder setting; only the URL is checked, by build().
         */
        public MediaInfos(Builder builder) {
            this.url = builder.url;
            this.needsSeek = builder.needsSeek;
            this.startPosition = builder.startPosition;
            this.notifactionInfos = builder.notifactionInfos;
            this.playInBackground = builder.playInBackground;
            this.isLocal = builder.isLocal;
            this.playerView = builder.playerView;
            this.companionView = builder.companionView;
            this.customNotification = builder.customNotification;
            this.adsURL = builder.adsURL;
        }

        public String getAdsURL() {
            return adsURL;
        }

        public ViewGroup getCompanionView() {
            return companionView;
        }

        public Notification getCustomNotification() {
            return customNotification;
        }

        public boolean playInBackground() {
            return playInBackground;
        }

        public NotifactionInfos getNotifactionInfos() {
            return notifactionInfos;
        }

        public int getStartPosition() {
            return startPosition;
        }

        /**
         * Written back on pause, release and reconnect, so it holds the resume point for the next
         * prepare.
         */
        public void setStartPosition(int startPosition) {
            this.startPosition = startPosition;
        }

        public String getUrl() {
            return url;
        }

        public boolean isLocal() {
            return isLocal;
        }

        public boolean needsSeek() {
            return needsSeek;
        }

        /**
         * sets the custom notification.
         */
        public void setCustomNotification(Notification customNotification) {
            this.customNotification = customNotification;
        }

        public PlayerView getView() {
            return playerView;
        }

        @Override
        public String toString() {
            return url + " | " +
                    needsSeek + " | ";
        }

        /**
         * Collects options for a MediaInfos; unset values keep Java defaults, so needsSeek is
         * false and startPosition is 0.
         */
        public static class Builder {
            private String url;
            private boolean needsSeek;
            private int startPosition;
            private NotifactionInfos notifactionInfos;
            private boolean playInBackground;
            private boolean isLocal = false;
            private Notification customNotification;
            private PlayerView playerView;
            private String adsURL;
            private ViewGroup companionView;

            public Builder(String url) {
                this.url = url;
            }

            public MediaInfos build() {
                // An empty or null URL throws IllegalStateException here, so every built
                // MediaInfos has a URL.
                if (StringUtils.isEmpty(url))
                    throw new IllegalStateException("url must be set");

                return new MediaInfos(this);
            }

            public Builder customNotification(Notification customNotification) {
                this.customNotification = customNotification;
                return this;
            }

            public Builder videoPlayerView(PlayerView playerView) {
                this.playerView = playerView;
                return this;
            }

            public Builder isLocal(boolean local) {
                isLocal = local;
                return this;
            }

            public Builder needsSeek(boolean needsSeek) {
                this.needsSeek = needsSeek;
                return this;
            }

            public Builder startPosition(int startPosition) {
                this.startPosition = startPosition;
                return this;
            }

            @Deprecated
            public Builder playInBackground(boolean playInBackground) {
                this.playInBackground = playInBackground;
                return this;
            }

            public Builder notifactionInfos(NotifactionInfos notifactionInfos) {
                this.notifactionInfos = notifactionInfos;
                return this;
            }

            public Builder adsURL(String adsURL) {
                this.adsURL = adsURL;
                return this;
            }

            public Builder companionAdView(ViewGroup companionView) {
                this.companionView = companionView;
                return this;
            }
        }
    }

    // notification infos
    public static class NotifactionInfos<T extends Activity> {
        /**
         * Holds the title, text, icons and target activity class for a notification, stored as
         * given without checks.
         */
        private String title;
        private String text;
        private int smallIcon;
        private Bitmap largeIcon;
        private Class<T> targetIntentClass;

        public NotifactionInfos(int smallIcon, String title, String text, Class targetIntentClass) {
            // Same as the five-argument constructor with no large icon.
            this(smallIcon, null, title, text, targetIntentClass);
        }

        public NotifactionInfos(int smallIcon, Bitmap largeIcon, String title, String text, Class targetIntentClass) {
            this.smallIcon = smallIcon;
            this.largeIcon = largeIcon;
            this.title = title;
            this.text = text;
            this.targetIntentClass = targetIntentClass;
        }

        public NotifactionInfos(Builder builder) {
            this.title = builder.title;
            this.text = builder.text;
            this.smallIcon = builder.smallIcon;
            this.largeIcon = builder.largeIcon;
            this.targetIntentClass = builder.targetIntentClass;
        }

        /**
         * Takes title and text up front; the small icon defaults to 0 and the others to null, and
         * build() performs no validation.
         */
        public static class Builder<T extends Activity> {
            private String title;
            private String text;
            private int smallIcon;
            private Bitmap largeIcon;
            private Class targetIntentClass;

            public Builder(String title, String text) {
                this.title = title;
                this.text = text;
            }

            public NotifactionInfos build() {

                return new NotifactionInfos(this);
            }

            public Builder smallIcon(int smallIcon) {
                this.smallIcon = smallIcon;
                return this;
            }

            public Builder largeIcon(Bitmap largeIcon) {
                this.largeIcon = largeIcon;
                return this;
            }

            public Builder targetIntentClass(Class<T> targetIntentClass) {
                this.targetIntentClass = targetIntentClass;
                return this;
            }
        }
    }

    /**
     * Receives stream events from the player; onStreamStart arrives on the main thread, the other
     * calls on the thread that triggered them.
     */
    public interface PlayerListener {
        void onStreamBuffering();

        void onAudioTrackCreated(AudioTrack playerAudioTrack);

        void onStreamError(Exception e);

        void onStreamStart();

        void onStreamPause();

        void onStreamStop();

        void onStreamComplete();

        void onMetaDataUpdate(String key, String value);
    }

}
