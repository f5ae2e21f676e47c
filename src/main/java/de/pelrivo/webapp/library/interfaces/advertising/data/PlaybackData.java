package de.pelrivo.webapp.library.interfaces.advertising.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrivo.media.library.service.ExoPlayerService;

import java.util.List;

import de.pelrivo.webapp.library.player.Player;

/**
 * The content to start once the client-side ad spots are done: the main item, the playlist it was
 * set up with (main item first, null without a playlist) and the Adswizz config of the request.
 */
public class PlaybackData {

    @NonNull
    public final ExoPlayerService.MediaInfos mediaInfos;
    @Nullable
    public final List<ExoPlayerService.MediaInfos> playlist;
    @NonNull
    public final Player.AdswizzConfig adswizzConfig;

    public PlaybackData(@NonNull ExoPlayerService.MediaInfos mediaInfos,
                        @Nullable List<ExoPlayerService.MediaInfos> playlist,
                        @NonNull Player.AdswizzConfig adswizzConfig) {
        this.mediaInfos = mediaInfos;
        this.playlist = playlist;
        this.adswizzConfig = adswizzConfig;
    }
}
