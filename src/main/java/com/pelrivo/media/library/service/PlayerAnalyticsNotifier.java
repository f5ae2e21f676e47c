/*
 * Static entry points for reporting player events such as item transitions, readiness, idling,
 * errors, seeking, buffering, pausing and playback end to a PlayerAnalyticsListener. Every method
 * body here is empty, so each call returns without reading its arguments, even a null listener.
 */
package com.pelrivo.media.library.service;

import androidx.media3.common.MediaItem;

public abstract class PlayerAnalyticsNotifier {

    public static void notifyMediaItemTransition(
            final ExoPlayerService.PlayerAnalyticsListener analyticsListener,
            final MediaItem mediaItem, final ExoPlayerService.MediaInfos mediaInfos) {
    }

    public static void notifyPlayerReady(final ExoPlayerService.PlayerAnalyticsListener analyticsListener) {
    }

    public static void notifyPlayerIdle(final ExoPlayerService.PlayerAnalyticsListener analyticsListener) {
    }

    /**
     * The error arrives as a String, not an exception object.
     */
    public static void notifyError(final ExoPlayerService.PlayerAnalyticsListener analyticsListener,
                                   final String error) {
    }

    public static void notifySeekStarted(final ExoPlayerService.PlayerAnalyticsListener analyticsListener) {
    }

    public static void notifyBuffering(final ExoPlayerService.PlayerAnalyticsListener analyticsListener) {
    }

    public static void notifyPlaybackEnded(final ExoPlayerService.PlayerAnalyticsListener analyticsListener) {
    }

    public static void notifyPlaybackPaused(final ExoPlayerService.PlayerAnalyticsListener analyticsListener) {
    }

}
