// Stand-in for the OS vendor framework's playback capture recorder (miui.media.MiDynamicAudioRecord).
// No audio mixer here: it captures silence, paced as a real recorder at its sample rate; timestamps
// count the frames handed out.
package miui.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.os.SystemClock;

public class MiDynamicAudioRecord extends AudioRecord {
    private final int sampleRate;
    private final int channelMask;
    private final int frameBytes;
    private volatile int state = RECORDSTATE_STOPPED;
    private long framesRead;
    private long startNanos;

    public MiDynamicAudioRecord(int sampleRate, int channelMask, int encoding, int bufferSize) {
        super(MediaRecorder.AudioSource.DEFAULT, sampleRate, channelMask, encoding, bufferSize);
        this.sampleRate = sampleRate;
        this.channelMask = channelMask;
        int channels = Integer.bitCount(channelMask) == 0 ? 1 : Integer.bitCount(channelMask);
        int sampleBytes = encoding == AudioFormat.ENCODING_PCM_FLOAT || encoding == AudioFormat.ENCODING_PCM_32BIT ? 4
                : encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        this.frameBytes = channels * sampleBytes;
    }

    @Override
    public void startRecording() {
        state = RECORDSTATE_RECORDING;
        startNanos = SystemClock.elapsedRealtimeNanos();
    }

    @Override
    public void stop() {
        state = RECORDSTATE_STOPPED;
    }

    @Override
    public void release() {
        state = RECORDSTATE_STOPPED;
    }

    @Override
    public int getRecordingState() {
        return state;
    }

    /** Reads one chunk of the given duration (or the buffer size if smaller), waiting for its time. */
    public MiDynamicFormat readTime(byte[] buffer, int durationMs) {
        if (state != RECORDSTATE_RECORDING) {
            return null;
        }
        int want = Math.min(buffer.length, Math.max(frameBytes, sampleRate * durationMs / 1000 * frameBytes));
        want -= want % frameBytes;
        long due = startNanos + (framesRead + want / frameBytes) * 1_000_000_000L / sampleRate;
        long wait = (due - SystemClock.elapsedRealtimeNanos()) / 1_000_000L;
        if (wait > 0) {
            SystemClock.sleep(wait);
        }
        java.util.Arrays.fill(buffer, 0, want, (byte) 0);
        framesRead += want / frameBytes;
        return new MiDynamicFormat(want, channelMask);
    }

    @Override
    public int getTimestamp(AudioTimestamp timestamp, int timebase) {
        if (state != RECORDSTATE_RECORDING) {
            return ERROR_INVALID_OPERATION;
        }
        timestamp.framePosition = framesRead;
        timestamp.nanoTime = startNanos + framesRead * 1_000_000_000L / sampleRate;
        return SUCCESS;
    }
}
