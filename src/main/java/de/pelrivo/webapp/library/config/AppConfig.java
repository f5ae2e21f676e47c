package de.pelrivo.webapp.library.config;

import android.content.Context;

import de.pelrivo.webapp.library.R;

/**
 * App-wide switches for the media notification. They are read once from bool resources, so an app
 * changes them by overriding those resources.
 */
public class AppConfig {

    private final boolean notificationPauseForLiveStreams;
    private final boolean notificationFastFwdAndRewindForSeekableLiveStreams;
    private final boolean stopIconForLiveStreamsWithPauseAction;

    public AppConfig(Context context) {
        notificationPauseForLiveStreams = context.getResources()
                .getBoolean(R.bool.notification_pause_for_live_streams);
        notificationFastFwdAndRewindForSeekableLiveStreams = context.getResources()
                .getBoolean(R.bool.notification_ffwd_and_rewind_for_seekable_live_streams);
        stopIconForLiveStreamsWithPauseAction = context.getResources()
                .getBoolean(R.bool.notification_stop_icon_for_live_streams_with_pause);
    }

    /**
     * true: a playing live stream gets a pause action; false: it gets a stop action.
     */
    public boolean showNotificationPauseForLiveStreams() {
        return notificationPauseForLiveStreams;
    }

    public boolean showNotificationFastFwdAndRewindActionsForSeekableLiveStreams() {
        return notificationFastFwdAndRewindForSeekableLiveStreams;
    }

    /**
     * Only used when the pause action is shown for live streams: draw it with the stop icon.
     */
    public boolean showStopIconForLiveStreamsWithPauseAction() {
        return stopIconForLiveStreamsWithPauseAction;
    }
}
