package appstate;

import de.pelrivo.webapp.library.interfaces.advertising.AdswizzInterface;

/**
 * Default foreground/background handling of an AdswizzInterface.
 */
public abstract class AppStateCallbacks {
    /**
     * A module without an ad session has nothing to pause when the app goes to the background.
     */
    public static void onAppEnteredBackground(AdswizzInterface adswizz){
        // Nothing to pause.
    }

    public static void onAppEnteredForeground(AdswizzInterface adswizz){
        // Nothing to resume.
    }
}
