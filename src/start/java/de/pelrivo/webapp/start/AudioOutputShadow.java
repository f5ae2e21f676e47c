package de.pelrivo.webapp.start;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * Robolectric's AudioTrack shadow takes any amount of PCM at once and counts it as played; this
 * one plays it as a device's audio output does: it takes no more than its buffer holds, and the
 * playback head moves at the track's sample rate while the track plays (paused it stands, after
 * stop it plays out what it holds). Add it next to PageShadow where a test plays sound.
 */
@Implements(AudioTrack.class)
public class AudioOutputShadow extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    private long writtenFrames;
    private long playedFrames;
    /** System.nanoTime() up to which playedFrames counts, or -1 while paused. */
    private long playedUntil = -1;

    private synchronized long head() {
        if (playedUntil >= 0) {
            long now = System.nanoTime();
            long frames = (now - playedUntil) * track.getSampleRate() / 1_000_000_000L;
            if (playedFrames + frames >= writtenFrames) {
                playedFrames = writtenFrames;
                playedUntil = now;
            } else {
                playedFrames += frames;
                playedUntil += frames * 1_000_000_000L / track.getSampleRate();
            }
        }
        return playedFrames;
    }

    private int frameSize() {
        return track.getChannelCount() * AudioFormat.getBytesPerSample(track.getAudioFormat());
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        int frameSize = frameSize();
        long room = track.getBufferSizeInFrames() - (writtenFrames - head());
        int bytes = (int) Math.max(0, Math.min(size, room * frameSize));
        int result = super.native_write_native_bytes(data, position, bytes, format, blocking);
        if (result > 0) {
            synchronized (this) {
                writtenFrames += result / frameSize;
            }
        }
        return result;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        synchronized (this) {
            if (playedUntil < 0) {
                playedUntil = System.nanoTime();
            }
        }
    }

    @Implementation
    protected void native_pause() {
        head();
        synchronized (this) {
            playedUntil = -1;
        }
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        synchronized (this) {
            writtenFrames = 0;
            playedFrames = 0;
        }
    }
}
