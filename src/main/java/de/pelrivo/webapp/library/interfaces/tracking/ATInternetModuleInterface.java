package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.HashMap;

/**
 * AT Internet tracking. Implemented by the app's Application subclass when the app uses it;
 * callers check with instanceof and initialise it lazily.
 */
public interface ATInternetModuleInterface {

    boolean isATInternetInitialized();

    void initATInternetModule();

    /**
     * chapter2 and chapter3 are "" when not given; customVars are keyed by index.
     */
    void atinternetTrackView(String page, String chapter1, String chapter2, String chapter3, HashMap<Integer, String> customVars);

    /**
     * duration in ms, 0 for a live stream.
     */
    void atinternetStartTrackAudio(String title, int duration);

    void atinternetStartTrackVideo(String title, int duration);

    void atinternetStopTrackAudio();

    void atinternetStopTrackVideo();

    void setDoNotTrack(Context context, boolean doNotTrack);
}
