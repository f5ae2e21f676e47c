package de.pelrivo.webapp.start;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Robolectric's MediaRecorder writes nothing; this one records as a device's microphone and
 * encoder do in a silent room: at stop the output file holds the time recorded at the encoder's
 * bit rate (silence), and MediaPlayer knows its duration, so a player plays it for that time.
 */
@Implements(MediaRecorder.class)
public class MicrophoneShadow extends ShadowMediaRecorder {

    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.nanoTime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long millis = (System.nanoTime() - startedAt) / 1_000_000L;
        try (RandomAccessFile recording = new RandomAccessFile(getOutputPath(), "rw")) {
            recording.setLength(getAudioEncodingBitRate() / 8 * millis / 1000);
        } catch (IOException e) {
            throw new IllegalStateException(e); // as the device's stop fails
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo((int) millis, 0));
    }
}
