/*
 * Static hooks for reporting position and play-when-ready changes to a PlayerTimelineListener;
 * both bodies are empty, so calls have no effect.
 */
package com.pelrivo.media.library.service;

public abstract class PlayerTimelineNotifier {

    public static void notifyPositionChanged(final ExoPlayerService.PlayerTimelineListener playerTimelineListener,
                                             long newPositionFromEvent) {
    }

    public static void notifyPlayWhenReadyChanged(final ExoPlayerService.PlayerTimelineListener playerTimelineListener,
                                                  boolean playWhenReady) {
    }
}
