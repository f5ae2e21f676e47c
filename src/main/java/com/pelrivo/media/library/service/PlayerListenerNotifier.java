/*
 * Static hook for reporting a media item and its MediaInfos to an ExoPlayerListener; its body is
 * empty.
 */
package com.pelrivo.media.library.service;

import androidx.media3.common.MediaItem;

public abstract class PlayerListenerNotifier {
    public static void notifyMediaItem(final ExoPlayerService.ExoPlayerListener exoPlayerListener,
                                       final MediaItem mediaItem, final ExoPlayerService.MediaInfos mediaInfos) {
    }
}
