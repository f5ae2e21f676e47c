/*
 * Reads and writes the app-wide do-not-track choice and passes a new choice on to each tracker the
 * application offers.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;

public class AnalyticsHelper {

    /**
     * Three states: no stored key gives NOT_SET, a stored true gives DO_NOT_TRACK, and a stored
     * false gives DO_TRACK.
     */
    public static TrackingState getGlobalDoNotTrack(Context context) {
        if (!SettingsHelper.contains(context, "do_not_track")) {
            return TrackingState.NOT_SET;
        } else if (SettingsHelper.getBoolean(context, "do_not_track")) {
            return TrackingState.DO_NOT_TRACK;
        } else {
            return TrackingState.DO_TRACK;
        }
    }

    public static void setDoNotTrack(boolean doNotTrack, Application application, Context applicationContext) {
        SettingsHelper.set(application.getApplicationContext(), "do_not_track", doNotTrack);
        // The stored flag is written first; the interface-based module is initialized on demand
        // before it receives the flag.
        if (application instanceof ATInternetModuleInterface) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            ((ATInternetModuleInterface) Application.getInstance()).setDoNotTrack(applicationContext, doNotTrack);
        }
        Application.getInstance().getFirebaseTracker().setFirebaseDoNotTrack(applicationContext, doNotTrack);
        // This tracker takes a track status, so the flag is inverted: doNotTrack true sends false.
        Application.getInstance().getMatomoTracker().onTrackStatus(application.getApplicationContext(), !doNotTrack);
    }

    public enum TrackingState {
        NOT_SET, DO_NOT_TRACK, DO_TRACK;
    }
}
