/*
 * Adapts an ExoPlayerService to the KonsolePlayer interface by forwarding nearly every call to the
 * one service given at construction. Arguments and return values pass through unchanged. The
 * wrapper holds no other state, so playlist, position, listeners and playback state all live in
 * the service. The exceptions to pure forwarding are the no-argument play(), which goes through
 * PlaybackStarter with this wrapper, and getName and getVersion, which return fixed strings.
 * Several methods reach service methods with different names, among them the playlist index, item
 * start, prepare, removal and bitrate calls.
 */
package com.pelrivo.media.library.service.abstraction;

import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;

import com.pelrivo.media.library.service.ExoPlayerService;
import com.pelrivo.media.library.service.ExoPlayerService.ExoPlayerListener;
import com.pelrivo.media.library.service.ExoPlayerService.ExoVideoPlayerListener;
import com.pelrivo.media.library.service.ExoPlayerService.LiveStreamData;
import com.pelrivo.media.library.service.ExoPlayerService.MediaInfos;
import com.pelrivo.media.library.service.ExoPlayerService.PlayerAnalyticsListener;
import com.pelrivo.media.library.service.ExoPlayerService.PlayerTimelineListener;

import java.util.List;

import playback.PlaybackStarter;

public class KonsoleMediaPlayer implements KonsolePlayer {

    /**
     * The only field, set once in the constructor and final, so every forwarded call reaches the
     * same service for this wrapper's lifetime.
     */
    private final ExoPlayerService playerService;

    public KonsoleMediaPlayer(@NonNull final ExoPlayerService exoPlayerService) {
        playerService = exoPlayerService;
    }

    @Override
    @NonNull
    public ExoPlayerService getService() {
        // Returns the same instance that was passed to the constructor.
        return playerService;
    }

    @Override
    public void addItemToPlaylist(final MediaInfos mediaInfos) {
        playerService.addToPlaylistQueue(mediaInfos);
    }

    /**
     * The indexed overloads pass the position on with no range check here; the unindexed ones
     * leave placement to the service.
     */
    @Override
    public void addItemToPlaylist(int index, MediaInfos info) {
        playerService.addToPlaylistQueue(index, info);
    }
    
    @Override
    public void addItemsToPlaylist(final List<MediaInfos> mediaInfos) {
        playerService.addToPlaylistQueue(mediaInfos);
    }

    @Override
    public void addItemsToPlaylist(final int idx, final List<MediaInfos> mediaInfos) {
        playerService.addToPlaylistQueue(idx, mediaInfos);
    }

    @Override
    public void addPlayerListener(Player.Listener listener) {
        playerService.addPlayerListener(listener);
    }

    @Override
    public boolean canSeek() {
        return playerService.canSeek();
    }

    @Override
    public void clearPlaylistQueue() {
        playerService.clearPlaylistQueue();
    }

    @Override
    public long getBufferedDuration() {
        return playerService.getBufferedDuration();
    }

    @Override
    public long getBufferedPosition() {
        return playerService.getBufferedPosition();
    }

    @Override
    public long getCurrentLiveOffset() {
        return playerService.getCurrentLiveOffset();
    }

    @Override
    public LiveStreamData getCurrentLiveStreamData() {
        return playerService.getCurrentLiveStreamData();
    }

    @Override
    @Nullable
    public MediaInfos getCurrentMediaInfos() {
        // @Nullable: the service's value is passed back as is, so callers must handle null.
        return playerService.getCurrentMediaInfos();
    }
    
    @Override
    public List<MediaInfos> getCurrentMediaInfosList() {
        return playerService.getCurrentMediaInfosList();
    }

    @Override
    public MediaInfos getCurrentPlaylistItem() {
        return playerService.getCurrentPlaylistItem();
    }

    @Override
    public int getCurrentPlaylistItemPosition() {
        // The interface name differs from the service's getCurrentPlaylistIndex; the index is
        // returned without translation.
        return playerService.getCurrentPlaylistIndex();
    }

    @Override
    public long getCurrentPosition() {
        return playerService.getCurrentPosition();
    }

    @Override
    public long getCurrentPositionInUnixTimeMs() {
        return playerService.getCurrentPositionInUnixTimeMs();
    }

    @Override
    public Pair<Long, Long> getCurrentStreamAndPositionUnixTimeMs() {
        return playerService.getCurrentStreamAndPositionUnixTimeMs();
    }

    @Override
    public long getCurrentStreamUnixTimeMs() {
        return playerService.getCurrentStreamUnixTimeMs();
    }

    @Override
    public long getDefaultLivePosition() {
        return playerService.getDefaultLivePosition();
    }

    @Override
    public long getDefaultLivePositionUnixTimeMs() {
        return playerService.getDefaultLivePositionUnixTimeMs();
    }

    @Override
    public long getDuration() {
        return playerService.getDuration();
    }

    @Override
    public String getName() {
        // Fixed identifier for this implementation, not obtained from the service.
        return "KonsoleMediaPlayer";
    }

    @Override
    public MediaInfos getMediaInfos(String uniqueId) {
        return playerService.getMediaInfos(uniqueId);
    }

    @Override
    public MediaSessionCompat.Token getMediaSessionToken() {
        return playerService.getMediaSessionToken();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playerService.getPlayWhenReady();
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playerService.getPlaybackParameters();
    }

    @Override
    public int getPlaybackState() {
        return playerService.getPlaybackState();
    }

    @Override
    public PlayerTimelineListener getPlayerTimelineListener() {
        return playerService.getPlayerTimelineListener();
    }

    @Override
    public MediaInfos getPlaylistItemAt(final int index) {
        return playerService.getPlaylistItemAt(index);
    }
    
    @Override
    public List<MediaInfos> getPlaylistItems() {
        // Forwards to getPlaylistQueue; this method makes no copy of its own of the returned list.
        return playerService.getPlaylistQueue();
    }

    @Override
    public int getPlaylistItemsCount() {
        return playerService.getPlaylistCount();
    }

    @Override
    public Pair<Integer, Boolean> getPreviousPlaybackState() {
        return playerService.getPreviousPlaybackState();
    }

    @Override
    public float getVolume() {
        return playerService.getVolume();
    }

    @Override
    public void goLive() {
        playerService.goLive();
    }

    @Override
    public boolean hasNext() {
        return playerService.hasNext();
    }

    @Override
    public boolean hasPrevious() {
        return playerService.hasPrevious();
    }

    @Override
    public boolean isBuffering() {
        return playerService.isBuffering();
    }

    @Override
    public boolean isLiveStream() {
        return playerService.isLiveStream();
    }

    @Override
    public boolean isLoading() {
        return playerService.isLoading();
    }

    @Override
    public boolean isPlaying() {
        return playerService.isPlaying();
    }

    @Override
    public boolean isPlaylistItemAvailable(final int index) {
        // Maps to isStartPlaylistItemPossible, so "available" means whatever the service accepts
        // as startable at that index.
        return playerService.isStartPlaylistItemPossible(index);
    }

    @Override
    public void movePlaylistItem(final int fromIndex, final int toIndex) {
        playerService.movePlaylistItem(fromIndex, toIndex);
    }

    @Override
    public void pause() {
        // pause() and pause(boolean) call separate service overloads; the no-argument form does
        // not supply a default flag itself.
        playerService.pause();
    }

    @Override
    public void pause(final boolean empty) {
        playerService.pause(empty);
    }

    @Override
    public void play(boolean fromNotification) {
        // Unlike play(), this overload goes straight to the service with the notification flag.
        playerService.play(fromNotification);
    }

    @Override
    public void play() {
        // Hands this wrapper, not the service, to PlaybackStarter.startPlayback, so how playback
        // starts is decided there rather than by a direct service call in this method.
        PlaybackStarter.startPlayback(this);
    }

    @Override
    public void playNext() {
        playerService.playNext();
    }

    @Override
    public void playPrevious() {
        playerService.playPrevious();
    }

    @Override
    public void prepare() {
        // Named prepare here but preparePlayer on the service.
        playerService.preparePlayer();
    }

    @Override
    public void registerListener(ExoPlayerListener listener) {
        playerService.registerListener(listener);
    }

    @Override
    public void registerVideoListener(ExoVideoPlayerListener listener) {
        playerService.registerVideoListener(listener);
    }

    @Override
    public void removeAnalyticsListener() {
        playerService.removeAnalyticsListener();
    }

    @Override
    public void removePlayerListener(Player.Listener listener) {
        playerService.removePlayerListener(listener);
    }

    @Override
    public void removePlayerTimelineListener() {
        playerService.removePlayerTimelineListener();
    }

    @Override
    public void removePlaylistItem(final int index) {
        // Forwards to removeFromPlaylist with the index unchecked.
        playerService.removeFromPlaylist(index);
    }

    @Override
    public void resetToDefaultPlayer() {
        playerService.resetToDefaultPlayer();
    }

    @Override
    public void resume() {
        playerService.resume();
    }

    @Override
    public void seek(boolean forward, final int sec) {
        // The direction flag and a step in whole seconds go to the service unchanged; no
        // conversion to milliseconds happens here.
        playerService.seek(forward, sec);
    }

    @Override
    public void seekToUnixTimeStampMs(final long tsms) {
        // Takes an absolute Unix timestamp in milliseconds, unlike seek's relative step in
        // seconds.
        playerService.seekToUnixTimeStampMs(tsms);
    }

    @Override
    public void setAnalyticsListener(PlayerAnalyticsListener listener) {
        playerService.setAnalyticsListener(listener);
    }

    @Override
    public void setCurrentMediaInfos(MediaInfos mediaInfos) {
        // The three setCurrentMediaInfos overloads (single item, list, item plus list) each map to
        // the matching service overload.
        playerService.setCurrentMediaInfos(mediaInfos);
    }

    @Override
    public void setCurrentMediaInfos(List<MediaInfos> list) {
        playerService.setCurrentMediaInfos(list);
    }

    @Override
    public void setCurrentMediaInfos(MediaInfos mediaInfos, List<MediaInfos> info) {
        playerService.setCurrentMediaInfos(mediaInfos, info);
    }

    @Override
    public void setMaxBitrate(final int bitrate) {
        // Forwards to setMaxBitrateForCurrentStream; the value is passed without scaling.
        playerService.setMaxBitrateForCurrentStream(bitrate);
    }

    @Override
    public void setNewCustomPlayer(@NonNull KonsolePlayer player) {
        // Passes another KonsolePlayer to the service; this wrapper keeps forwarding to the same
        // service afterwards.
        playerService.setNewCustomPlayer(player);
    }

    @Override
    public boolean setPlaybackPitch(final float pitch) {
        // The service's boolean result is returned unchanged, as in setPlaybackSpeed.
        return playerService.setPlaybackPitch(pitch);
    }

    @Override
    public boolean setPlaybackSpeed(final float speed) {
        return playerService.setPlaybackSpeed(speed);
    }
    @Override
    public void setPlayerTimelineListener(PlayerTimelineListener listener) {
        playerService.setPlayerTimelineListener(listener);
    }

    @Override
    public void setVolume(final float volume) {
        playerService.setVolume(volume);
    }

    @Override
    public void startForegroundService() {
        // Forwards to the service's startPlayerForegroundService.
        playerService.startPlayerForegroundService();
    }

    @Override
    public void startPlaylistItemAt(final int index) {
        // Forwards to startSpecificPlaylistItem; isPlaylistItemAvailable can check the same index
        // first.
        playerService.startSpecificPlaylistItem(index);
    }

    @Override
    public void stop() {
        playerService.stop();
    }

    /**
     * Like pause, stop() and stop(boolean) reach separate service overloads.
     */
    @Override
    public void stop(final boolean empty) {
        playerService.stop(empty);
    }

    @Override
    public void unregisterListener(ExoPlayerListener listener) {
        playerService.unregisterListener(listener);
    }

    @Override
    public void unregisterVideoListener(ExoVideoPlayerListener listener) {
        playerService.unregisterVideoListener(listener);
    }

    @Override
    @OptIn(markerClass = UnstableApi.class)
    public String getVersion() {
        // Fixed version string, returned as is and not read from the service.
        return "1.1.1";
    }
}
