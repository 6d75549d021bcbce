/*
 * Records 8 kHz mono 16-bit PCM from AudioRecord on a background thread and passes each filled
 * buffer, stamped in microseconds, to the attached MirrorControlAudioSource. Calls are expected in
 * the order setAudioSource, prepare, begin, end, dispose. begin can follow end again because end
 * drops the thread reference. The thread loop ends on interrupt or once audioRecord is null.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirrorcontrol.MirrorControlAudioSource;

import encoder.AudioEncoderConfig;

public class CallAudioRecorder {
    public AudioRecord audioRecord;
    public MirrorControlAudioSource audioSource;
    public   RecordThread recordThread;
    /**
     * Checked after each read; while false, chunks are read but not forwarded.
     */
    public boolean recording;
    public int bufferSize;
    public final AudioEncoderConfig config;

    public CallAudioRecorder(AudioEncoderConfig config) {
        this.config = config;
    }

    private int getBufferSize(){
        return bufferSize;
    }
    private boolean isRecording(){
        return recording;
    }
    /**
     * Bytes for 20 ms: 8000 samples/s × 20 / 1000 = 160 samples, × 2 bytes per 16-bit sample =
     * 320.
     */
    public  static int defaultBufferSize(){
        return 8000 * 20 * 2 / 1000;
    }

    public class RecordThread extends Thread{
        public final AudioTimestamp touch = new AudioTimestamp();
        public RecordThread(String tag) {
            super(tag);
        }
        @Override
        public void run() {
            // Read once per thread, so createAudioRecord must set the size before begin starts the
            // thread.
            int bufLen = getBufferSize();
            byte[] buffer = new byte[bufLen];

            // 持续录音直到线程被中断
            while (!isInterrupted()) {
                AudioRecord record = audioRecord;
                if (record == null) {
                    break;
                }
                try {
                    // The timestamp is taken before the blocking read; its nanoTime divided by
                    // 1000 gives the microseconds sent with the chunk.
                    record.getTimestamp(touch, AudioTimestamp.TIMEBASE_MONOTONIC);
                    int bytesRead = record.read(buffer, 0, bufLen, AudioRecord.READ_BLOCKING);
                    if (bytesRead > 0 && isRecording()) {
                        audioSource.WriteStream(false, buffer, touch.nanoTime / 1000);
                    }
                } catch (Exception e) {
                    // A failure is logged and the loop runs again, so only an interrupt or a null
                    // audioRecord ends it.
                    MirrorLogger.error3("RecordError", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
    public void setAudioSource(MirrorControlAudioSource audioSource) {
        this.audioSource = audioSource;
    }
    public void createAudioRecord() {
        // Voice-communication input by default. While the local terminal reports a call, downlink
        // voice is recorded instead.
        int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

        if (ConnectionManagerImpl.getInstance()
                .getLocalTerminal().isInCall()) {
            audioSource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
        }
        this.bufferSize = defaultBufferSize();
        MirrorLogger.debug3("AudioHardEncoder","record buffer size: " + this.bufferSize);
        // 创建音频格式
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(8000)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();

        // 创建AudioRecord
        this.audioRecord = new AudioRecord.Builder()
                .setAudioFormat(audioFormat)
                .setAudioSource(audioSource)
                .build();
    }


    /**
     * A running loop rereads audioRecord on each pass, so nulling it makes the loop break.
     */
    public void releaseAudioRecord() {
        if(audioRecord != null){
            audioRecord.release();
        }
        audioRecord = null;
        recordThread = null;
    }
    /**
     * Needs prepare first, because audioRecord is used without a null check. An existing thread is
     * kept rather than a second one started.
     */
    public void startRecording() {
        recording = true;
        audioRecord.startRecording();
        if(recordThread == null) {
            recordThread = new RecordThread("CallRecordThread");
            recordThread.start();
        }
    }

    public void stopRecording() {
        recording = false;
        if(audioRecord != null) {
            MirrorLogger.debug3("AudioHardEncoder", "AudioRecord stop");
            audioRecord.stop();
        }
        // The interrupt ends the read loop. The reference is cleared so the next start creates a new thread.
        if(recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }
    }

    public void prepare() {
        createAudioRecord();
    }

    public void dispose() {
        releaseAudioRecord();
    }

    public void begin() {
        startRecording();
    }

    public void end() {
        stopRecording();
    }
}
