/*
 * Handles media-button broadcasts and a custom metadata-update broadcast for the player. Key
 * events go first to the androidx MediaButtonReceiver base, and then to this class. Pause and stop
 * shut down the player's metadata handler and its periodic state saving. Play turns both back on.
 * A metadata update takes the flag extras off the bundle, hands the remaining metadata to Player,
 * and, while no service is bound, reports start, stop or completion to the tracking back ends. All
 * work runs inside one try block, so any exception is printed and the broadcast is dropped.
 */
package de.pelrivo.webapp.library.player.notification.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.player.notification.MediaNotification;

import org.apache.commons.lang3.StringUtils;

public class MediaActionReceiver extends MediaButtonReceiver {

    public static final String TAG = "MediaActionReceiver";
    public static final String ACTION_UPDATE_METADATA = "com.pelrivo.mediaplayer.update.METADATA";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The base class runs first, for every intent, even before the null check. Anything it
            // throws ends up in the catch at the end.
            super.onReceive(context, intent);
            if (intent == null) {
                return;
            }

            // Only these two actions get past here. Every other action is left to the base class
            // alone.
            if (StringUtils.equalsAny(intent.getAction(), Intent.ACTION_MEDIA_BUTTON, ACTION_UPDATE_METADATA)) {
                if (StringUtils.equals(intent.getAction(), Intent.ACTION_MEDIA_BUTTON)) {
                    if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (event == null) {
                            return;
                        }
                        int keycode = event.getKeyCode();

                        // Only pause, stop and play are handled. Other key codes, such as a
                        // play/pause toggle, fall through the switch without any effect here.
                        switch (keycode) {
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                Player.getInstance().stopMetaDataHandler();
                                PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context.getApplicationContext());

                                // The no-argument Handler binds to the looper of the calling
                                // thread. A receiver's onReceive runs on the main thread, so the
                                // notification update runs there after this method returns.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaNotification.getInstance().updateForNotificationPlayStop(false);
                                    }
                                });
                                break;

                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                // Here the notification is switched to its playing state
                                // synchronously, before the metadata handler and state saving
                                // start.
                                MediaNotification.getInstance().updateForNotificationPlayStop(true);
                                Player.getInstance().startMetaDataHandler();
                                // State saving is keyed by the urlHash of the player's current
                                // metadata. That metadata must already be set, or the resulting
                                // exception is caught below.
                                PlayerSaveStateHelper.getInstance().startPlayerStateUpdate(context.getApplicationContext(), Player.getInstance().getMetaData().urlHash);
                                break;
                        }

                    }
                } else if (StringUtils.equals(intent.getAction(), ACTION_UPDATE_METADATA)) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // Missing numeric extras come back as -1. Missing boolean extras come back
                        // as false.
                        long playbackPos = intent.getLongExtra("playbackPos", -1);
                        long playbackLen = intent.getLongExtra("playbackLen", -1);
                        boolean isCompleted = intent.getBooleanExtra("isCompleted", false);
                        long currentPosInUnixMs = intent.getLongExtra("currentPosInUnixMs", -1);
                        boolean isLive = intent.getBooleanExtra("isLive", false);
                        boolean canSeek = intent.getBooleanExtra("canSeek", false);
                        boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                        boolean hasPlaylist = intent.getBooleanExtra("hasPlaylist", false);
                        // This one defaults to true, unlike the other flags. A sender that leaves
                        // it out still gets its controls updated.
                        boolean updateControls = intent.getBooleanExtra("updateControls", true);
                        boolean updateNotiAfterAudioFocus = intent.getBooleanExtra("updateNotiAfterAudioFocus", false);
                        boolean hasMediaSessionActive = intent.getBooleanExtra("mediaSessionActive", false);
                        boolean dontUpdateProgressAndNotification = intent.getBooleanExtra("dontUpdateProgressAndNotification", false);
                        String recentPlayedMediaItemId = intent.getStringExtra("recentPlayedMediaItemId");

                        // The flags are stripped so that the bundle handed to Player holds only
                        // the metadata entries, such as "url".
                        bundle.remove("playbackPos");
                        bundle.remove("playbackLen");
                        bundle.remove("currentPosInUnixMs");
                        bundle.remove("isCompleted");
                        bundle.remove("isLive");
                        bundle.remove("canSeek");
                        bundle.remove("isPlaying");
                        bundle.remove("hasPlaylist");
                        bundle.remove("updateControls");
                        bundle.remove("mediaSessionActive");
                        bundle.remove("recentPlayedMediaItemId");
                        bundle.remove("dontUpdateProgressAndNotification");
                        bundle.remove("updateNotiAfterAudioFocus");

                        Player.getInstance().updatePlayerMetadataAndNotification(context.getApplicationContext(), bundle, isPlaying, isLive, canSeek, hasPlaylist, updateControls, dontUpdateProgressAndNotification, recentPlayedMediaItemId, updateNotiAfterAudioFocus);

                        // The url is read after Player has received the bundle. If the entry is
                        // missing, it falls back to "".
                        String url = bundle.getString("url", "");

                        // Start, stop and completion are reported only while Player reports no
                        // bound service.
                        if (!Player.getInstance().isServiceBound()) {
                            // The branches are tried in order. Playing and not completed counts as
                            // a start. Not playing with updateControls set counts as a stop.
                            // Completed counts as a completion. For example, isPlaying=false,
                            // updateControls=false, isCompleted=false reports nothing.
                            if (isPlaying && !isCompleted) {
                                if (isLive) {
                                    // update last playerposition
                                    if (canSeek && currentPosInUnixMs > 0) {
                                        // The last position is passed on only for seekable live
                                        // streams that carry a positive timestamp.
                                        Player.getInstance().maybeUpdateLastPlayerPositionInUnixMs(currentPosInUnixMs);
                                    }

                                    Player.getInstance().startMetaDataHandler(100);
                                }

                                // adswizz
                                if (Player.getInstance().isAdswizzEnabled()) {
                                    Application.getInstance().getAdswizz().onPlayerStarted(url);
                                }

                                Player.getInstance().sendQuantyooPlayStartEvent(context.getApplicationContext(), playbackPos, playbackLen);

                                // Firebase
                                Application.getInstance().getFirebaseTracker().onStreamStart(Player.getInstance().getCurrentTrackingData().getFirebaseTitle());
                            } else if (updateControls && !isCompleted) {
                                if (Player.getInstance().isAdswizzEnabled()) {
                                    Application.getInstance().getAdswizz().onPlayerStopped(url);
                                }

                                Player.getInstance().sendQuantyooPlayStopEvent(context.getApplicationContext(), playbackPos, playbackLen);

                                // Firebase
                                Application.getInstance().getFirebaseTracker().onStreamStop(Player.getInstance().getCurrentTrackingData().getFirebaseTitle());
                            } else if (isCompleted) {
                                if (Player.getInstance().isAdswizzEnabled()) {
                                    Application.getInstance().getAdswizz().onPlayerStopped(url);
                                }

                                Player.getInstance().sendQuantyooPlayCompleteEvent(context.getApplicationContext(), playbackPos, playbackLen);

                                // Firebase
                                Application.getInstance().getFirebaseTracker().onStreamStop(Player.getInstance().getCurrentTrackingData().getFirebaseTitle());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the steps above is printed here and the broadcast is dropped.
            e.printStackTrace();
        }
    }
}
