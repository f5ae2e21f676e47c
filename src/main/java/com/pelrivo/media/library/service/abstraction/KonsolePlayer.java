package com.pelrivo.media.library.service.abstraction;

import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import com.pelrivo.media.library.service.ExoPlayerService;
import com.pelrivo.media.library.service.ExoPlayerService.ExoPlayerListener;
import com.pelrivo.media.library.service.ExoPlayerService.ExoVideoPlayerListener;
import com.pelrivo.media.library.service.ExoPlayerService.LiveStreamData;
import com.pelrivo.media.library.service.ExoPlayerService.MediaInfos;
import com.pelrivo.media.library.service.ExoPlayerService.PlayerAnalyticsListener;
import com.pelrivo.media.library.service.ExoPlayerService.PlayerTimelineListener;

import java.util.List;

import playback.PlaybackStarter;

/**
 * The player the app talks to. ExoPlayerService hands out its default KonsoleMediaPlayer or a
 * custom one (e.g. an ad player); media session and notification commands go to it as well.
 */
public interface KonsolePlayer {

    @NonNull
    ExoPlayerService getService();

    String getName();

    String getVersion();

    // Playlist

    void addItemToPlaylist(MediaInfos mediaInfos);

    void addItemToPlaylist(int index, MediaInfos mediaInfos);

    void addItemsToPlaylist(List<MediaInfos> mediaInfos);

    void addItemsToPlaylist(int index, List<MediaInfos> mediaInfos);

    void clearPlaylistQueue();

    void movePlaylistItem(int fromIndex, int toIndex);

    void removePlaylistItem(int index);

    void startPlaylistItemAt(int index);

    boolean isPlaylistItemAvailable(int index);

    MediaInfos getCurrentPlaylistItem();

    int getCurrentPlaylistItemPosition();

    MediaInfos getPlaylistItemAt(int index);

    /**
     * Null while no player exists.
     */
    @Nullable
    List<MediaInfos> getPlaylistItems();

    int getPlaylistItemsCount();

    boolean hasNext();

    boolean hasPrevious();

    void playNext();

    void playPrevious();

    // Current media

    @Nullable
    MediaInfos getCurrentMediaInfos();

    List<MediaInfos> getCurrentMediaInfosList();

    MediaInfos getMediaInfos(String uniqueId);

    void setCurrentMediaInfos(MediaInfos mediaInfos);

    void setCurrentMediaInfos(List<MediaInfos> mediaInfos);

    /**
     * @param playlist further items, may be null
     */
    void setCurrentMediaInfos(MediaInfos mediaInfos, @Nullable List<MediaInfos> playlist);

    // Playback control

    void prepare();

    /**
     * Starts playback through PlaybackStarter, i.e. play(true).
     */
    default void play() {
        PlaybackStarter.startPlayback(this);
    }

    void play(boolean playWhenReady);

    void pause();

    void pause(boolean stopForeground);

    void resume();

    void stop();

    void stop(boolean stopForeground);

    /**
     * @param relative     true: move by positionMs from the current position, false: go to positionMs
     * @param positionMs   milliseconds
     */
    void seek(boolean relative, int positionMs);

    void seekToUnixTimeStampMs(long unixTimeStampMs);

    void goLive();

    boolean canSeek();

    /**
     * @param bitsPerSecond max audio bitrate for live items
     */
    void setMaxBitrate(int bitsPerSecond);

    boolean setPlaybackSpeed(float speed);

    boolean setPlaybackPitch(float pitch);

    @Nullable
    PlaybackParameters getPlaybackParameters();

    float getVolume();

    void setVolume(float volume);

    void startForegroundService();

    void setNewCustomPlayer(@NonNull KonsolePlayer player);

    void resetToDefaultPlayer();

    // State

    boolean getPlayWhenReady();

    /**
     * A media3 Player.STATE_* value, C.INDEX_UNSET without a player.
     */
    int getPlaybackState();

    /**
     * The previous playback state and its playWhenReady.
     */
    Pair<Integer, Boolean> getPreviousPlaybackState();

    boolean isBuffering();

    boolean isLiveStream();

    boolean isLoading();

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();

    long getBufferedDuration();

    long getBufferedPosition();

    long getCurrentLiveOffset();

    LiveStreamData getCurrentLiveStreamData();

    long getCurrentPositionInUnixTimeMs();

    /**
     * The stream's and the position's wall-clock time in milliseconds.
     */
    Pair<Long, Long> getCurrentStreamAndPositionUnixTimeMs();

    long getCurrentStreamUnixTimeMs();

    long getDefaultLivePosition();

    long getDefaultLivePositionUnixTimeMs();

    MediaSessionCompat.Token getMediaSessionToken();

    // Listeners

    void addPlayerListener(Player.Listener listener);

    void removePlayerListener(Player.Listener listener);

    void registerListener(ExoPlayerListener listener);

    void unregisterListener(ExoPlayerListener listener);

    void registerVideoListener(ExoVideoPlayerListener listener);

    void unregisterVideoListener(ExoVideoPlayerListener listener);

    void setAnalyticsListener(PlayerAnalyticsListener listener);

    void removeAnalyticsListener();

    PlayerTimelineListener getPlayerTimelineListener();

    void setPlayerTimelineListener(PlayerTimelineListener listener);

    void removePlayerTimelineListener();
}
