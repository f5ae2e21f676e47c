package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.Locale;

/**
 * This class observe the system settings and react on app relevant changes.
 */

//todo: implement a handler which can stop playback during cellular call and resume after call

public class SystemSettingsObserver extends ContentObserver {

    private final Context context;
    private AudioManager audioManager;
    /**
     * MIN_VALUE makes the first onChange always report, because no real volume equals it.
     */
    private int lastVolume = Integer.MIN_VALUE;

    public SystemSettingsObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Changes made through this observer itself are not delivered.
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (audioManager != null) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // onChange fires for any observed change, so only a real volume change is reported.
            if (currentVolume != lastVolume) {
                lastVolume = currentVolume;

                // For example, 7 of 15 gives 0.4667, which is passed to the tracker as "0.47". The
                // %.2f format uses Locale.US, so the decimal separator is always a dot.
                double percent = (double) currentVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                JavaScriptDispatcher.getInstance().dispatchStreamVolumeChanged(percent);

                // The ad SDK and the tracker are told only while playing; JavaScript is always
                // told.
                if (Player.getInstance().isPlaying()) {
                    Application.getInstance().getAdswizzSDK().onVolumeChanged(percent);

                    String streamId = Player.getInstance().getQuantyooStreamIdentifier();
                    Application.getInstance().getQuantyooTracker().fireStreamSettingEvent(context, streamId, String.format(Locale.US, "%.2f", percent));
                }
            }
        }
    }
}
