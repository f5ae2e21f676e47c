package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * INFOnline (IVW) measurement. Implemented by the app's Application subclass when the app uses it;
 * callers check with instanceof and initialise it lazily.
 */
public interface INFOnlineModuleInterface {

    boolean isINFOnlineInitialized();

    void initINFOnlineModule(Context context);

    void infonlineTrackView(String category, String comment);

    void infonlineStartTrackAudio(String category, String comment);

    void infonlineStartTrackVideo(String category, String comment);

    void infonlineStopTrackAudio();

    void infonlineStopTrackVideo();

    void infonlineOnActivityStart();

    void infonlineOnActivityStop();
}
