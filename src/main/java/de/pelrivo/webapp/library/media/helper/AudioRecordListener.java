package de.pelrivo.webapp.library.media.helper;

/**
 * Hears the state changes of an AudioRecordHelper. All calls come from the thread that started or
 * stopped the recording or playback, or from the MediaPlayer completion callback.
 */
public interface AudioRecordListener {

    void onRecorderStarted();

    /**
     * @param duration length of the recording in milliseconds
     */
    void onRecorderStopped(long duration);

    void onPlayerStarted();

    void onPlayerStopped();
}
