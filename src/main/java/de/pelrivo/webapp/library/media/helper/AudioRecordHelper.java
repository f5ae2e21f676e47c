/*
 * Records microphone audio to one file path and plays it back. It tracks the state, the start
 * times and the length of the last recording, and tells each registered AudioRecordListener when
 * recording or playback starts and stops. The path is a static field, so the String constructor
 * sets it for every instance, and deleteFile clears it for all of them. A caller sets the path,
 * calls startRecording and then stopRecording, and may then call startPlaying; each start replaces
 * any recorder or player already running. Recorder start and stop are serialized on a private
 * lock, while the playback methods take no lock.
 */
package de.pelrivo.webapp.library.media.helper;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AudioRecordHelper implements MediaPlayer.OnCompletionListener, MediaRecorder.OnErrorListener {

    /**
     * Pattern for the timestamp in generated file names: date digits, an underscore, then 24-hour
     * time to the second, so names sort by creation time.
     */
    public static final String DateFormat = "yyyyMMdd_HHmmss";

    //region Public Enumerations

    public static enum AudioState {
        /**
         * Starting playback or recording overwrites the state, and every stop path resets it to
         * None.
         */
        None, Recording, Playing
    }
    ;

    //endregion

    //region Public Static Methods

    public static File createAudioFileName(String directoryName, String prefix) {
        // With prefix "memo" the stem becomes "memo_" plus the timestamp; a null or empty prefix
        // leaves the bare timestamp.
        String timeStamp = new SimpleDateFormat(DateFormat).format(new Date());
        if (prefix != null && !prefix.isEmpty()) {
            timeStamp = prefix + "_" + timeStamp;
        }

        File dir = createStorageDirectory(directoryName);
        if (dir != null) {
            try {
                // createTempFile puts a unique part between the stem and the suffix and creates
                // the empty file on disk; any failure is swallowed and the method returns null.
                File image = File.createTempFile(timeStamp, ".mpg4", dir);
                return image;
            }
            catch (Exception ignored) {
            }
        }

        return null;
    }

    public static String getFormattedTime(long time) {
        // Counts whole seconds only, padded to two digits: 4500 ms gives "04 Sek" and 125000 ms
        // gives "125 Sek", while the -1 that the time getters return when idle gives "00 Sek".
        return time < 0 ? "00 Sek" : String.format("%02d Sek", TimeUnit.MILLISECONDS.toSeconds(time));
    }

    public static String getTestAudioFileName(Context context) {
        File cacheDir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable; the empty string
        // returned then makes startRecording and startPlaying return at once if it is used as the
        // file name.
        return cacheDir != null ? cacheDir.getAbsolutePath() + "/audiorecordtest.3gp" : "";
    }

    //endregion

    //region Private Static Methods

    private static File createStorageDirectory(String directoryName) {
        File publicDirectory;
        // Uses the shared Music folder when external storage is mounted, otherwise the device data
        // directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        }
        else {
            publicDirectory = Environment.getDataDirectory().getAbsoluteFile();
        }

        // The subfolder is created together with any missing parents, and an existing folder is
        // reused.
        final File dir = new File(publicDirectory.getAbsolutePath() + "/" + directoryName);
        dir.mkdirs();

        return dir;
    }

    //endregion

    //region Private Fields

    private static String fileName;
    /**
     * Raw list of AudioRecordListener objects whose entries each notify loop casts back.
     * Duplicates are allowed, so a listener added twice is called twice.
     */
    private final List listeners = new ArrayList();
    /**
     * Guards recorder creation and teardown, so startRecording, stopRecording and the recorder's
     * error callback do not interleave.
     */
    private final Object lock = new Object();
    private MediaPlayer player = null;
    private MediaRecorder recorder = null;
    /**
     * -1 marks that no playback or recording is running, and the elapsed-time getters pass it
     * through as -1.
     */
    private long playStartTime = -1;
    private long recordStartTime = -1;
    /**
     * Length in ms of the last finished recording, -1 until the first stopRecording.
     */
    private long audioDuration = -1;
    private AudioState state = AudioState.None;

    //endregion

    //region Constructors

    public AudioRecordHelper() {}

    /**
     * Writes the static path, which also changes the file used by every existing instance.
     */
    public AudioRecordHelper(String fileName) {
        AudioRecordHelper.fileName = fileName;
    }

    //endregion

    //region Getters / Setters

    public long getAudioDuration() {
        return audioDuration;
    }

    public AudioState getAudioState() {
        return state;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        // Gives the size only while idle; it returns -1 while recording or playing or when no path
        // is set, and File.length gives 0 for a missing file.
        return state == AudioState.None && StringUtils.isNotEmpty(fileName) ? new File(fileName).length() : -1;
    }

    public long getPlayingTime() {
        // Milliseconds since playback started: a start at 10000 read at 12500 gives 2500.
        return playStartTime == -1 ? -1 : System.currentTimeMillis() - playStartTime;
    }
    public long getRecordingTime() {
        return recordStartTime == -1 ? -1 : System.currentTimeMillis() - recordStartTime;
    }

    //endregion

    //region Public Methods

    public void addListener(AudioRecordListener listener) {
        if (listener != null) listeners.add(listener);
    }

    /**
     * Refuses while recording or playing. On success the path is cleared, and both start methods
     * then return at once until a new path is set through the constructor.
     */
    public boolean deleteFile() {
        boolean result = false;
        if (state == AudioState.None && StringUtils.isNotEmpty(fileName)) {
            result = new File(fileName).delete();
            if (result) {
                fileName = null;
            }
        }

        return result;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        notifyPlayerStopped();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        stopRecording();
    }

    public void removeListener(AudioRecordListener listener) {
        if (listener == null) return;
        listeners.remove(listener);
    }

    public void removeListeners() {
        listeners.clear();
    }

    public void startPlaying() {
        if (StringUtils.isEmpty(fileName)) return;

        // first stop any current play back
        if (player != null) {
            // stop applies only to a playing player, but release runs either way so the old
            // instance frees its resources.
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }

        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(fileName);
            player.prepare();
        }
        catch (IOException ignored) {
            // If the file cannot be opened or prepared, the new player is dropped and listeners
            // get onPlayerStopped without any onPlayerStarted before it.
            player.release();
            player = null;
            notifyPlayerStopped();
            return;
        }
        player.setOnCompletionListener(this);
        player.start();
        // The play clock starts only after start has succeeded.
        playStartTime = System.currentTimeMillis();

        // update state
        state = AudioState.Playing;

        // notify listeners
        for (final Object listener1 : listeners) {
            ((AudioRecordListener) listener1).onPlayerStarted();
        }
    }

    public void startRecording() {
        synchronized (lock) {
            if (StringUtils.isEmpty(fileName)) return;

            // A running recording is stopped first, which also sends its duration to listeners;
            // the nested lock does not block because Java monitors are reentrant.
            if (recorder != null) stopRecording();

            recorder = new MediaRecorder();
            recorder.setOnErrorListener(this);
            // MediaRecorder requires this order: source, output format, encoder and its settings,
            // output file, then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // AAC at 96 kbit/s.
            recorder.setAudioEncodingBitRate(96000);
            recorder.setAudioSamplingRate(44100); // 44.1KHz
            recorder.setOutputFile(fileName);
            try {
                recorder.prepare();
                recorder.start();
                // The timing and the state change only after start succeeds.
                recordStartTime = System.currentTimeMillis();

                // update state
                state = AudioState.Recording;

                // notify listeners
                for (final Object listener1 : listeners) {
                    ((AudioRecordListener) listener1).onRecorderStarted();
                }
            }
            catch (IOException | RuntimeException ignored) {
                // On failure the recorder is released, the state and listeners are left as they
                // were, and no error reaches the caller.
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Releases the player without stopping it first, then resets the state and notifies listeners;
     * does nothing when there is no player.
     */
    public void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
            notifyPlayerStopped();
        }
    }

    public long stopRecording() {
        synchronized (lock) {
            if (recorder != null) {
                try {
                    // stop throws when no valid audio was captured, for example right after start.
                    // The exception is only logged, so the release below still runs.
                    recorder.stop();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                final long end = System.currentTimeMillis();
                recorder.release();
                recorder = null;

                // update state
                state = AudioState.None;
                // Duration is wall-clock time from start to stop: a start at 1000 and a stop at
                // 6500 gives 5500 ms.
                audioDuration = end - recordStartTime;
                recordStartTime = -1;

                // notify listeners
                for (final Object listener : listeners) {
                    ((AudioRecordListener) listener).onRecorderStopped(audioDuration);
                }

                return audioDuration;
            }

            // 0 means no recorder was active, and audioDuration keeps its previous value.
            return 0;
        }
    }

    //endregion

    //region Private Methods

    private void notifyPlayerStopped() {
        // Playback completion, a failed start and stopPlaying all come through here, so each
        // leaves the state at None and the play clock at -1.
        playStartTime = -1;

        // update state
        state = AudioState.None;

        // notify listeners (a copy: a listener may remove itself)
        for (final Object listener : new ArrayList(listeners)) {
            ((AudioRecordListener) listener).onPlayerStopped();
        }
    }

    //endregion
}
