/*
 * Keeps one sleep timer per manager. setPlayerTimer schedules a task on a background Timer thread
 * and stores the end time and an "ELAPSING" state through SettingsHelper. When the task fires it
 * posts to a main-thread handler, and onTimerElapsed informs the web page, clears the stored timer
 * and pauses playback. init must run before getInstance, and clean stops the thread and drops the
 * instance.
 */
package de.pelrivo.webapp.library.timer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class TimerManager {

    /**
     * Preference key holding the absolute end time in epoch milliseconds.
     */
    public static final String SLEEP_TIMER_KEY = "player.sleep.time";
    /**
     * Preference key holding "ELAPSING" while a timer runs and "NO_TIMER" once it is removed or
     * has elapsed.
     */
    public static final String SLEEP_TIMER_STATE = "player.sleep.timer.state";

    private final Context context;

    private final Timer timer;

    private final Handler handler;

    private static TimerManager instance;

    private TimerTask sleepTimerTask;

    private TimerManager(@NonNull Context context) {
        this.sleepTimerTask = null;

        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        this.timer = new Timer("player-timer");
    }

    /**
     * A cancelled Timer cannot schedule again, so the instance is discarded with it.
     */
    public static void clean() {
        if (instance != null) {
            instance.handler.removeCallbacksAndMessages(null);

            if (instance.timer != null) {
                instance.timer.cancel();
            }

            instance = null;
        }
    }

    public static TimerManager getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("TimerManager is not initialized");
        }

        return instance;
    }

    public static void init(@NonNull Context context) {
        instance = new TimerManager(context);

        // Clears an end time stored by an earlier run.
        instance.removeTimerFromSharedPrefs(context);
    }

    public long getTimerFromSharedPrefs(@NonNull Context context) {
        return SettingsHelper.getLong(context, SLEEP_TIMER_KEY);
    }

    /**
     * Both conditions must hold. An end time 30 s ahead with state "ELAPSING" gives true, but the
     * same time with "NO_TIMER", or a past end time, gives false.
     */
    public boolean isPlayerTimerActive(@NonNull Context context) {
        long time = SettingsHelper.getLong(context, SLEEP_TIMER_KEY) - System.currentTimeMillis();
        boolean hasTime = time > 0;

        String state = SettingsHelper.getString(context, SLEEP_TIMER_STATE, "NO_TIMER");
        boolean isActive = (StringUtils.equalsIgnoreCase(state, "ELAPSING"));
        return hasTime && isActive;
    }

    /**
     * Checks only that an end time is stored, not whether it still lies ahead.
     */
    public boolean isTimerSet(@NonNull Context context) {
        boolean timer = SettingsHelper.contains(context, SLEEP_TIMER_KEY);

        return timer;
    }

    private void onTimerElapsed() {
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerSleepTimerMessage("ELAPSED", 0);
        }

        removePlayerTimer(context);
        // A bound player service is paused directly, and only while it is playing. Otherwise a
        // package-restricted local broadcast requests the pause, and metadata, state updates and
        // the notification are stopped here.
        if (Player.getInstance().isServiceBound()) {
            if (Player.getInstance().isPlaying()) {
                Player.getInstance().pauseStream();
            }
        } else {
            Intent intent = new Intent("com.pelrivo.mediaplayer.state.pause");
            intent.setPackage(context.getPackageName());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            Player.getInstance().stopMetaDataHandler();
            PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context);
            MediaNotification.getInstance().updateForNotificationPlayStop(false);
        }
    }

    public void removePlayerTimer(@NonNull Context context) {
        if (this.sleepTimerTask != null) {
            this.sleepTimerTask.cancel();
        }

        this.removeTimerFromSharedPrefs(context);

        SettingsHelper.set(context, SLEEP_TIMER_STATE, "NO_TIMER");

    }

    public void removeTimerFromSharedPrefs(@NonNull Context context) {
        SettingsHelper.delete(context, SLEEP_TIMER_KEY);
    }

    public void setPlayerTimer(@NonNull Context context, final int seconds) {
        // Non-positive values are ignored and leave any running timer untouched.
        if (seconds <= 0) {
            return;
        }

        // A cancelled TimerTask cannot be rescheduled, so the old one is cancelled and a new one
        // is built each time.
        if (sleepTimerTask != null) {
            sleepTimerTask.cancel();
        }

        this.sleepTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Drops an elapse post still pending on this handler, so only one elapse runs.
                TimerManager.this.handler.removeCallbacksAndMessages(null);

                // hand the elapsed event over to the main thread
                TimerManager.this.handler.post(() -> {
                    elapseTimer();
                });
            }

            private void elapseTimer() {
                TimerManager.this.onTimerElapsed();
            }
        };

        // The long multiplier keeps large values from overflowing int; for 90 seconds the end time
        // is now plus 90000 ms.
        final long millis = System.currentTimeMillis() + seconds * 1000L;
        Date date = new Date(millis);

        this.timer.schedule(this.sleepTimerTask, date);
        this.setTimerInSharePrefs(context, millis);

        SettingsHelper.set(context, SLEEP_TIMER_STATE, "ELAPSING");
    }

    public void setTimerInSharePrefs(@NonNull Context context, long millis) {
        SettingsHelper.set(context, SLEEP_TIMER_KEY, millis);
    }
}
