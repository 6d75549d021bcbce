/*
 * Captures call audio with an AudioRecord and streams raw PCM chunks to a MirrorControlAudioSource
 * from a background thread. The owner must call attachMirrorControl and prepare before start,
 * because start uses the record that prepare builds. stop halts recording and interrupts the
 * thread. release frees the record and drops the thread, so the next start creates a new one.
 * mStarted is volatile because the thread reads it while other methods set it.
 */
package com.xiaomi.mirror.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.encode.AudioEncodeConfig;
import com.xiaomi.mirrorcontrol.MirrorControlAudioSource;

public class CallAudioHardEncoder {
    public static final String TAG = "AudioHardEncoder";
    public static final int SAMPLE_COUNT = 256;
    public final AudioEncodeConfig mConfig;
    public int mBufferSize;
    public MirrorControlAudioSource mMirrorSourceControl;
    public AudioRecord mRecord;
    public RecordThread mRecordThread;
    public volatile boolean mStarted;

    public CallAudioHardEncoder(AudioEncodeConfig audioConfig) {
        mConfig = audioConfig;
    }

    /**
     * 320 bytes of 8000 Hz mono 16-bit PCM (16000 bytes per second) is 160 samples, or 20 ms per
     * read.
     */
    public static int getMinBufferSize() {
        return 320;
    }

    public void attachMirrorControl(MirrorControlAudioSource mirrorControl) {
        mMirrorSourceControl = mirrorControl;
    }

    @SuppressLint({"WrongConstant", "MissingPermission"})
    public void onPrepare() {
        // A phone terminal records the call's downlink voice; any other terminal records the
        // communication source.
        int audioSource = ConnectionManagerImpl.get().myTerminal().isPhone() ? MediaRecorder.AudioSource.VOICE_DOWNLINK :
                MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        mBufferSize = getMinBufferSize();
        Logs.d(TAG, "record buffer size: " + mBufferSize);
        mRecord = new AudioRecord.Builder()
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(8000)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setAudioSource(audioSource)
                .build();
    }

    public void onRelease() {
        if (mRecord != null)
            mRecord.release();

        mRecord = null;
        mRecordThread = null;
    }

    public void onStart() {
        // mStarted is set before recording and the thread begin, so the first chunk read is
        // forwarded.
        mStarted = true;
        mRecord.startRecording();

        if (mRecordThread == null) {
            mRecordThread = new RecordThread("CallRecordThread");
            mRecordThread.start();
        }
    }

    public void onStop() {
        mStarted = false;

        if (mRecord != null)
            mRecord.stop();

        if (mRecordThread != null)
            mRecordThread.interrupt();
    }

    public void prepare() {
        onPrepare();
    }

    public void release() {
        onRelease();
    }

    public void start() {
        onStart();
    }

    public void stop() {
        onStop();
    }

    public class RecordThread extends Thread {
        public final AudioTimestamp mTimestamp = new AudioTimestamp();

        public RecordThread(String name) {
            super(name);
        }

        public void run() {
            // One buffer is reused on every pass. Mode 0 is AudioRecord.READ_BLOCKING, so read
            // waits until the chunk is filled or an error is returned.
            byte[] data = new byte[mBufferSize];
            while (!isInterrupted()) {

                // mRecord is copied into a local on each pass, so the thread ends once release
                // sets the field to null and one pass keeps using the same object.
                AudioRecord record = mRecord;
                if (record == null)
                    return;
                try {
                    record.getTimestamp(mTimestamp, AudioTimestamp.TIMEBASE_MONOTONIC);

                    int ret = record.read(data, 0, data.length, 0);
                    // Chunks read after stop clears mStarted are dropped. The timestamp goes from
                    // nanoseconds to microseconds; for example, 5,000,000,000 ns becomes 5,000,000
                    // µs.
                    if (ret > 0 && mStarted) {
                        mMirrorSourceControl.WriteStream(false, data, mTimestamp.nanoTime / 1000);
                    }
                } catch (Exception e) {
                    Logs.e("RecordError", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
}
