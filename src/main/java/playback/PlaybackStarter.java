/*
 * Starts playback by calling play(true) on the given KonsolePlayer.
 */
package playback;

import com.pelrivo.media.library.service.abstraction.KonsolePlayer;

public abstract class PlaybackStarter {
    public static void startPlayback(KonsolePlayer player) {
        player.play(true);
    }
}
