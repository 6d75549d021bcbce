/*
 * Captures 16-bit PCM with an AudioRecord and delivers it to an attached mirror source. One route
 * is a codec callback that fills codec input buffers from the recorder and prefixes each encoded
 * output frame with a 7-byte ADTS header. When the config's source type is 2, a RecordThread also
 * exists that writes raw PCM buffers directly. Both track silence the same way and post
 * silent/sound changes to the EventListener on the main thread through one shared EncodeState. The
 * lifecycle hooks set the order: onPrepared builds the recorder and optional thread, onStarted
 * starts both, onStopped stops recording, and onReleased ends the thread before releasing the
 * recorder.
 */
package encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;

import app.audio.AudioCarReporter;
import app.audio.AudioChannelManager;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirrorcontrol.MirrorControlAudioSource;
import com.xiaomi.mirrorcontrol.MirrorControlSource;

import mirror.display.DisplayManagerImpl;

import settings.LogTags;

import java.nio.ByteBuffer;
import java.util.Set;

public class AudioHardEncoder extends MediaEncoder {

    /**
     * One mutable snapshot handed to every onPacket call; in this class only setListener replaces
     * it, so a listener that keeps it must copy the values.
     */
    public static class EncodeState {

        public boolean silent;

        /**
         * Milliseconds of the recorder's audio clock (AudioTimestamp.nanoTime / 1000000) at the
         * buffer where silence changed.
         */
        public long timestamp;

        public void setState(long timestamp, boolean silent) {
            this.timestamp = timestamp;
            this.silent = silent;
        }
    }

    /**
     * Codec-driven capture: each codec input request triggers one blocking read straight into that
     * input buffer, and each encoded output is framed and forwarded.
     */
    public class CodecCallback extends MediaEncoder.EncoderCallback {

        // whether the "recording..." state has been reported
        public boolean wasRecording = false;

        /**
         * Filled in place by getTimestamp after each read; nanoTime / 1000 becomes the input
         * presentation time in microseconds.
         */
        public final AudioTimestamp audioTimestamp = new AudioTimestamp();

        /**
         * True once all-zero buffers have lasted longer than config.silenceTimeoutMs; the first
         * buffer with any nonzero byte clears it.
         */
        public boolean silent;

        // last time (ms) a non-silent buffer was read
        public long lastSoundTime;

        public CodecCallback() {
        }

        @Override // encoder.MediaEncoder.EncoderCallback
        public void onError(MediaEncoder encoder, Exception exception) {
            // Errors are only logged; nothing here stops or restarts the codec.
            if (exception != null)
                MirrorLogger.error2("AudioHardEncoder", "onError", exception);
        }

        @Override // encoder.MediaEncoder.EncoderCallback
        public void onInputBufferAvailable(MediaEncoder encoder, int index) {
            // Copied once so every check and the read below use the same recorder even if the
            // volatile field is replaced or cleared meanwhile.
            AudioRecord ar = audioRecord;
            // When not recording, the input buffer is still queued empty so the codec gets it back
            // and keeps calling.
            if (ar == null || ar.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                if (this.wasRecording) {
                    this.wasRecording = false;
                    MirrorLogger.info3("AudioHardEncoder", "not recording");
                }
                queueInputBuffer(index, 0, 0, 0, 0);
            } else {
                if (!this.wasRecording) {
                    this.wasRecording = true;
                    MirrorLogger.info3("AudioHardEncoder", "recording...");
                    // Resetting lastSoundTime to 0 means the first all-zero buffer after recording
                    // starts already exceeds the timeout (current time minus 0 is huge), so
                    // silence is reported at once.
                    this.silent = false;
                    this.lastSoundTime = 0;
                }
                if (index >= 0) {
                    ByteBuffer byteBuffer = getInputBuffer(index);
                    if (byteBuffer != null) {
                        int position = byteBuffer.position();
                        int limit = byteBuffer.limit();

                        // Sized to the codec buffer's limit, so one read never produces more than
                        // one input buffer can hold.
                        byte[] buffer = new byte[limit];
                        long start = System.currentTimeMillis();
                        int read = ar.read(buffer, 0, limit);
                        final long readTime = System.currentTimeMillis() - start;
                        // Slow reads over 60 ms are logged, but the data is still used.
                        if (readTime > 60L) {
                            MirrorLogger.error3("AUDIO_SLOW_READ", "delta time: " + readTime);
                        }
                        // Recording state is checked again after the blocking read, since the
                        // recorder may have stopped during it; then an empty buffer with time 0 is
                        // queued.
                        if (read > 0 && ar.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            ar.getTimestamp(this.audioTimestamp, 0);
                            boolean silence = AudioHardEncoder.isSilent(buffer);
                            // Captured now so the posted main-thread task reports the time of this
                            // buffer, not of a later one.
                            final long nanoTime = this.audioTimestamp.nanoTime / 1000000;
                            boolean prevSilent = this.silent;
                            if (silence) {
                                long now = System.currentTimeMillis();
                                // Example with silenceTimeoutMs 2000 and last sound at 10000 ms:
                                // zero buffers at 11500 ms leave silent false, one at 12001 ms
                                // sets it.
                                if (now - this.lastSoundTime > config.silenceTimeoutMs) {
                                    this.silent = true;
                                }
                            } else {
                                this.lastSoundTime = System.currentTimeMillis();
                                this.silent = false;
                            }
                            // Only transitions are posted, so the listener gets one packet per
                            // change rather than one per buffer.
                            if (prevSilent != this.silent && AudioHardEncoder.this.listener != null) {
                                final boolean nowSilent = this.silent;
                                Mirror.runOnMainThread(() -> {
                                    if (AudioHardEncoder.this.listener != null) {
                                        // This uses the silent value taken when the task was
                                        // posted.
                                        AudioHardEncoder.getEncodeState(AudioHardEncoder.this).setState(nanoTime, nowSilent);
                                        AudioHardEncoder.this.listener.onPacket(AudioHardEncoder.getEncodeState(AudioHardEncoder.this));
                                    }
                                });
                            }
                            // Gain is applied only to buffers with sound; a zero buffer would stay
                            // zero anyway.
                            if (!silence) {
                                float gain = config.gain;
                                if (1.0F != gain) {
                                    // applyGain treats the bytes as 16-bit little-endian samples
                                    // and writes read bytes into this separate array.
                                    byte[] gainedBuffer = new byte[read];
                                    AudioHardEncoder.applyGain(buffer, read, gainedBuffer, 16, gain);
                                    writeInput(byteBuffer, gainedBuffer, position, read);
                                } else {
                                    writeInput(byteBuffer, buffer, position, read);
                                }
                            } else if (!silent || config.keepSilence) {
                                writeInput(byteBuffer, buffer, position, read);
                            } else {
                                read = 0;
                            }
                            // Presentation time is the recorder's nanoseconds divided by 1000,
                            // i.e. microseconds.
                            queueInputBuffer(index, position, read, this.audioTimestamp.nanoTime / 1000, 1);
                        } else {
                            queueInputBuffer(index, 0, 0, 0, 0);
                        }
                    }
                }
            }
        }

        @Override // encoder.MediaEncoder.EncoderCallback
        public void onOutputBufferAvailable(MediaEncoder encoder, int index, MediaCodec.BufferInfo bufferInfo) {
            // Output is fetched and forwarded only while a mirror source is attached.
            if (mirrorSource != null) {
                ByteBuffer byteBuffer = getOutputBuffer(index);
                if (byteBuffer != null) {
                    try {
                        byteBuffer.position(bufferInfo.offset);
                        byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        // The first 7 bytes take the ADTS header, whose length counts header plus
                        // payload: a 371-byte AAC frame becomes a 378-byte packet.
                        byte[] bytes = new byte[bufferInfo.size + 7];
                        AudioHardEncoder.writeAdtsHeader(bytes, bufferInfo.size + 7);
                        byteBuffer.get(bytes, 7, bufferInfo.size);
                        // Codec-config buffers, output while paused2 is set, and output while
                        // recording is false are dropped; finally still returns the buffer to the
                        // codec in every case.
                        if (recording && !AudioHardEncoder.isPaused(AudioHardEncoder.this)
                                && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                            writeToMirrorSource(bytes, bufferInfo.presentationTimeUs);
                    } finally {
                        releaseOutputBuffer(index);
                    }
                }
            }
        }

        @Override // encoder.MediaEncoder.EncoderCallback
        public void onOutputFormatChanged(MediaEncoder encoder, MediaFormat mediaFormat) {
        }

        /**
         * Copies len bytes starting at offset in the source array into the codec buffer at its
         * current position; a failure is logged and not rethrown, so the caller still queues the
         * buffer.
         */
        public void writeInput(ByteBuffer byteBuffer, byte[] buffer, int offset, int len) {
            try {
                byteBuffer.put(buffer, offset, len);
            } catch (Exception exception) {
                MirrorLogger.warn4(LogTags.LogCategory.AUDIO_ENCODER, "AudioHardEncoder", "onInputBufferAvailable putInputBuffer", exception);
            }
        }
    }

    /**
     * onPacket runs from tasks posted to the main thread; the other four are called directly from
     * the lifecycle hooks.
     */
    public interface EventListener {
        void onPacket(EncodeState encodeState);

        void onResume();

        void onSilence();

        void onStart();

        void onStop();
    }

    /**
     * Direct capture path, created only by prepareRecord: a loop that reads PCM from the recorder
     * and writes raw buffers to the mirror source, blocking on audioLock during long pauses and
     * switching the stream route around them.
     */
    public class RecordThread extends Thread {
        public final AudioTimestamp timestamp = new AudioTimestamp();

        // last time (ms) a non-silent buffer was read
        public long lastSoundTime;

        public boolean silent;

        public RecordThread(String name) {
            super("AudioRecordThread");
        }

        /**
         * With filterByUsage the audio channel manager is told for a MirrorControlAudioSource,
         * otherwise the display manager for a MirrorControlSource; any other source combination
         * does nothing.
         */
        public final void updateRoute(boolean enabled) {
            if (filterByUsage) {
                if (mirrorSource instanceof MirrorControlAudioSource)
                    AudioChannelManager.getInstance().setAudioStreamState((MirrorControlAudioSource)mirrorSource, enabled);
            } else if (mirrorSource instanceof MirrorControlSource) {
                DisplayManagerImpl.getInstance().setMediaStreamState((MirrorControlSource)mirrorSource, true, enabled);
            }
        }

        @Override
        public void run() {
            int bufferSize = AudioHardEncoder.this.config.bufferSize;
            byte[] buffer = new byte[bufferSize];
            this.silent = false;
            // audio timestamp (ns) of the last resume after a pause
            long resumeTime = 0;
            this.lastSoundTime = 0;
            MirrorLogger.info3(AudioHardEncoder.this.getTag(), "RecordThread run");
            // The route starts off, and routePending makes the first unpaused pass turn it on
            // once.
            updateRoute(false);
            boolean routePending = true;
            while (true) {
                boolean justResumed = false;
                // stopRecordThread's interrupt ends the loop here, or as InterruptedException if
                // it arrives while waiting on audioLock below.
                if (isInterrupted()) {
                    break;
                }
                try {
                    AudioRecord ar = AudioHardEncoder.this.audioRecord;
                    if (ar != null && AudioRecord.RECORDSTATE_RECORDING == ar.getRecordingState()) {
                        long readStartTime = System.currentTimeMillis();
                        synchronized (AudioHardEncoder.this.audioLock) {
                            boolean paused = AudioHardEncoder.this.audioPaused;
                            // Pauses shorter than 1500 ms after pauseTimestamp keep reading and
                            // only skip writing; past that the thread reports silence, switches
                            // the route off and waits on audioLock until notified.
                            if (paused && readStartTime - AudioHardEncoder.this.pauseTimestamp >= 1500L) {
                                MirrorLogger.debug3(AudioHardEncoder.this.getTag(), "wait audio record lock");
                                this.silent = true;
                                // Uses the audio time of the previous read, since nothing is read
                                // for this packet.
                                final long nanoTime = this.timestamp.nanoTime / 1000000L;

                                if (AudioHardEncoder.this.listener != null)
                                    Mirror.runOnMainThread(() -> {
                                        if (AudioHardEncoder.this.listener != null) {
                                            AudioHardEncoder.getEncodeState(AudioHardEncoder.this).setState(nanoTime, true);
                                            AudioHardEncoder.this.listener.onPacket(AudioHardEncoder.getEncodeState(AudioHardEncoder.this));
                                        }
                                    });

                                try {
                                    updateRoute(false);
                                    AudioHardEncoder.this.audioLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    MirrorLogger.info3("AudioHardEncoder", "interrupt when wait");
                                    break;
                                }
                                MirrorLogger.debug3(AudioHardEncoder.this.getTag(), "wait audio record lock done");

                                // Woken because the recorder stopped rather than resumed, so the
                                // thread exits instead of reading.
                                if (AudioRecord.RECORDSTATE_RECORDING != ar.getRecordingState()) {
                                    MirrorLogger.info3(AudioHardEncoder.this.getTag(), "stop audio record, state:" + ar.getRecordingState());
                                    break;
                                }
                                // justResumed makes this pass record resumeTime; routePending
                                // makes the next pass turn the route back on.
                                routePending = true;
                                justResumed = true;
                            } else if (!paused && routePending) {
                                updateRoute(true);
                                // paused is false here, so this clears routePending and the route
                                // is switched on only once per resume.
                                routePending = paused;
                            }
                        }
                        // The read runs outside the lock, so holders of audioLock are not held up
                        // by a blocking read.
                        int length = ar.read(buffer, 0, bufferSize, 0);
                        final long readTime = System.currentTimeMillis() - readStartTime;
                        if (readTime > 60L) {
                            MirrorLogger.error3("AUDIO_SLOW_READ", "delta time: " + readTime);
                        }
                        if (length > 0 && AudioRecord.RECORDSTATE_RECORDING == ar.getRecordingState()) {
                            ar.getTimestamp(this.timestamp, 0);
                            boolean silence = AudioHardEncoder.isSilent(buffer);
                            final long nanoTime = this.timestamp.nanoTime / 1000000L;
                            boolean prevSilent = this.silent;
                            if (silence) {
                                long now = System.currentTimeMillis();
                                if (now - this.lastSoundTime > config.silenceTimeoutMs) {
                                    this.silent = true;
                                }
                            } else {
                                this.lastSoundTime = System.currentTimeMillis();
                                this.silent = false;
                            }
                            if (prevSilent != this.silent && AudioHardEncoder.this.listener != null) {
                                final boolean nowSilent = this.silent;
                                Mirror.runOnMainThread(() -> {
                                    if (AudioHardEncoder.this.listener != null) {
                                        AudioHardEncoder.getEncodeState(AudioHardEncoder.this).setState(nanoTime, nowSilent);
                                        AudioHardEncoder.this.listener.onPacket(AudioHardEncoder.getEncodeState(AudioHardEncoder.this));
                                    }
                                });
                            }
                            if (justResumed)
                                resumeTime = this.timestamp.nanoTime;
                            // Writes need no pause, sound (or keepSilence) and more than 150 ms of
                            // audio time past resumeTime: resuming at 5.000 s drops buffers
                            // stamped up to 5.150 s; before any resume resumeTime is 0, so only
                            // timestamps within 150 ms of zero are held back.
                            if (!isPaused(AudioHardEncoder.this) && (!this.silent || config.keepSilence)) {
                                long shutter = this.timestamp.nanoTime;
                                if (shutter - resumeTime > 150000000L)
                                    writeToMirrorSource(buffer, shutter / 1000L);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any exception ends the thread; the route is still switched off after the
                    // loop.
                    MirrorLogger.error2(AudioHardEncoder.this.getTag(), "AudioRecordThread error", e);
                    break;
                }
            }
            MirrorLogger.info3(AudioHardEncoder.this.getTag(), "RecordThread exit");
            updateRoute(false);
        }
    }

    public static boolean isPaused(AudioHardEncoder ahe) {
        return ahe.paused2;
    }

    public static AudioHardEncoder.EncodeState getEncodeState(AudioHardEncoder ahe) {
        return ahe.encodeState;
    }

    /**
     * Writes a fixed 7-byte header whose only variable part is packetLen, the full packet size,
     * split across bytes 3 to 5: 107 gives 107>>11 = 0 so byte 3 is 128, (107 & 2047)>>3 = 13 for
     * byte 4, and ((107 & 7)<<5)+31 = 127 for byte 5. packet must hold at least 7 bytes.
     */
    public static void fillAdtsHeader(byte[] packet, int packetLen) {

        packet[0] = -1;
        packet[1] = -7;
        packet[2] = 76;
        packet[3] = (byte) (128 + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 2047) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 31);
        packet[6] = -4;
    }

    /**
     * ORs every byte together, so the result is zero only if each byte is zero; an empty array
     * counts as all zero.
     */
    public static boolean isAllZero(byte[] samples) {
        byte n = 0;
        for (byte sample : samples)
            n |= sample;
        return n == 0;
    }

    /**
     * Silence means exact digital zero across the whole array; quiet but nonzero audio never
     * counts as silent.
     */
    public static boolean isSilent(byte[] samples) {
        return isAllZero(samples);
    }

    /**
     * Scales each 16-bit little-endian sample by factor, truncating toward zero and clamping to
     * the short range: bytes 0x10 0x27 (10000) at factor 4.0 give 40000, clamped to 32767 and
     * written as 0xFF 0x7F. Other sample sizes leave dst untouched; the loop steps in byte pairs,
     * so len should be even.
     */
    public static int applyGain(byte[] src, int len, byte[] dst, int sampleSize, float factor) {
        if (16 == sampleSize) {
            for (int i = 0; i < len; i += 2) {
                int value = readShortLe(src, i);
                int processed = (int) ((value * factor));
                short final_clipped;
                if (processed > Short.MAX_VALUE)
                    final_clipped = Short.MAX_VALUE;
                else if (processed < Short.MIN_VALUE)
                    final_clipped = Short.MIN_VALUE;
                else
                    final_clipped = (short) processed;
                dst[i] = (byte) (final_clipped & 0xff);
                dst[i + 1] = (byte) ((final_clipped >> 8) & 0xff);
            }
        }
        return 0;
    }

    /**
     * The low byte is masked to 0..255 while the high byte keeps its sign, so bytes 0x00 0xFF give
     * -256.
     */
    public static short readShortLe(byte[] src, int idx) {
        return (short) ((src[idx] & 0xff) | (((int) src[1 + idx]) << 8));
    }

    public static void writeAdtsHeader(byte[] packet, int packetLen) {
        fillAdtsHeader(packet, packetLen);
    }

    public final AudioEncoderConfig config;
    /**
     * Read by the codec callback and RecordThread; assigned in onPrepared and cleared in
     * onReleased.
     */
    public volatile AudioRecord audioRecord;
    public AudioHardEncoder.RecordThread recordThread;
    public AudioCarReporter audioCallback;
    public AudioHardEncoder.EventListener listener;
    /**
     * Set through setPaused; while true, output from both paths is dropped but capture continues.
     */
    public volatile boolean paused2 = false;
    public AudioHardEncoder.EncodeState encodeState;
    /**
     * Holds one of the two source types accepted by attachMirrorControl, or null; each writer
     * checks the type again before use.
     */
    public Object mirrorSource;

    public AudioHardEncoder(AudioEncoderConfig codecConfig) {
        // Only a relay channel (AudioChannel2) sets originalChannel: its encoder filters players by
        // the channel's usage and reports stream state to the channel's source, where the mirror
        // route's reports to its display (RecordThread.updateRoute).
        super(codecConfig.originalChannel != 0);
        this.config = codecConfig;
        setCallback(new AudioHardEncoder.CodecCallback());
        setMediaFormat(codecConfig.getMediaFormat());
        setEncoderType(true, AudioEncoderConfig.resolveEncoderType(codecConfig.codecMode));
    }

    /**
     * Clearing the field keeps startRecordThread from restarting a finished thread; only
     * prepareRecord creates a new one.
     */
    public void stopRecordThread() {
        if (this.recordThread != null) {
            this.recordThread.interrupt();
            this.recordThread = null;
        }
    }

    /**
     * Objects of any other type are logged and ignored, leaving the earlier source in place.
     */
    public void attachMirrorControl(Object source) {
        MirrorLogger.info3(getTag(), "attachMirrorControl " + source);
        if (source instanceof MirrorControlSource || source instanceof MirrorControlAudioSource)
            mirrorSource = source;
    }

    public Object getMirrorSource() {
        return mirrorSource;
    }

    @Override
    public void onPrepared() {
        // Channel mask follows config.channels (2 gives stereo, anything else mono), and samples
        // are always 16-bit PCM, the only format applyGain scales.
        this.audioRecord = new AudioRecord.Builder().setAudioFormat(new AudioFormat.Builder().setSampleRate(this.config.sampleRate).setChannelMask(this.config.channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()).setAudioSource(8).build();
        prepareRecord();
    }

    @Override
    public void onReleased() {
        // Taken before stopRecordThread clears the field so it can still be joined; the join
        // ensures the thread no longer reads the recorder when release runs.
        AudioHardEncoder.RecordThread thread = this.recordThread;
        stopRecordThread();
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and carries on releasing.
                Thread.currentThread().interrupt();
            }
        }
        if (this.audioRecord != null) {
            this.audioRecord.release();
            this.audioRecord = null;
        }
        // The listener's names: onStop is "prepared", onSilence "stopped", onResume "released".
        if (this.listener != null)
            this.listener.onResume();
    }

    @Override
    public void onStarted() {
        // The thread starts before startRecording; until the recorder reports
        // RECORDSTATE_RECORDING its loop does no reading.
        startRecordThread();
        if (this.audioRecord != null)
            this.audioRecord.startRecording();
        if (this.listener != null)
            this.listener.onStart();
    }

    @Override
    public void onStopped() {
        // onRecordStop is an empty hook here, run before the recorder stops.
        onRecordStop();
        if (this.audioRecord != null)
            this.audioRecord.stop();
        if (this.listener != null)
            this.listener.onSilence();
    }

    public void onFrameDropped(int value) {
    }

    public void setChannelIndex(int index) {
        this.audioUsage = index;
    }

    /**
     * configure runs first, so the config changes even for a mime type that sets no encoder type;
     * a null mimeType throws at the first equals.
     */
    public void configureAudio(String mimeType, int value1, int value2, int value3, int value4) {
        this.config.configure(mimeType, value1, value2, value3, value4);
        MirrorLogger.info3("AudioHardEncoder", "setAudioEncodeConfig " + this.config);
        if (mimeType.equals("audio/raw")) {
            setEncoderType(true, 2);
            return;
        }
        if (mimeType.equals("audio/mp4a-latm"))
            setEncoderType(true, 1);
    }

    /**
     * Each listener comes with a new EncodeState; posted tasks check listener before reading it,
     * so it exists whenever they use it.
     */
    public void setListener(AudioHardEncoder.EventListener eventListener) {
        this.listener = eventListener;
        this.encodeState = new AudioHardEncoder.EncodeState();
    }

    public void onRecordStop() {
    }

    /**
     * Only source type 2 gets a RecordThread; minBufferSize is computed just for the log.
     * markPrepareEnd and onStop run for every source type.
     */
    public void prepareRecord() {
        if (this.config.getSourceType() == 2) {
            int channelConfig;
            if (this.config.channels == 2) {
                channelConfig = AudioFormat.CHANNEL_IN_STEREO;
            } else {
                channelConfig = AudioFormat.CHANNEL_IN_MONO;
            }
            int minBufferSize = AudioRecord.getMinBufferSize(this.config.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            MirrorLogger.debug3("AudioHardEncoder", "record buffer size:" + this.config.bufferSize + ", minBufferSize: " + minBufferSize);

            this.recordThread = new AudioHardEncoder.RecordThread("RecordThread");
        }
        if (this.audioCallback != null)
            this.audioCallback.markPrepareEnd();
        if (this.listener != null)
            this.listener.onStop();
    }

    public void setPaused(boolean paused) {
        this.paused2 = paused;
    }

    public void setAudioCallback(AudioCarReporter callback) {
        this.audioCallback = callback;
    }

    @Override
    public String getTag() {
        return "AudioHardEncoder";
    }

    public void onBitrateChanged(int value) {
    }

    public boolean shouldRouteUids() {
        return false;
    }

    public void startRecordThread() {
        if (this.recordThread != null)
            this.recordThread.start();
    }

    /**
     * With enabled, the set is joined with commas into the AudioManager parameter string, so uids
     * 1000 and 1001 give uid=1000,1001; disabling sends routecast=off with no uids. Nothing is
     * sent without a recorder.
     */
    public void updateUidSet(Set uidSet, boolean enabled) {
        MirrorLogger.debug3("AudioHardEncoder", "updateUidSet " + enabled);
        if (this.audioRecord == null) {
            MirrorLogger.debug3("AudioHardEncoder", "updateUidSet ignore");
        } else {
            AudioManager audioManager = Mirror.getApp().getAudioManager();

            if (enabled) {
                audioManager.setParameters("routecast=on;uid=" + TextUtils.join(",", uidSet) + ";device=remote_submix;");
            } else {
                audioManager.setParameters("routecast=off;");
            }
        }
    }

    /**
     * Like updateUidSet but tells the caller whether a recorder existed: false before onPrepared
     * or after onReleased.
     */
    public boolean tryUpdateUidSet(Set uidSet, boolean enabled) {
        if (this.audioRecord == null) {
            MirrorLogger.debug3("AudioHardEncoder", "updateUidSet ignore");
            return false;
        }
        updateUidSet(uidSet, enabled);
        return true;
    }

    public void onUidSetChanged(Set<Integer> uids) {
    }

    /**
     * Has no effect when the config has no mix rule.
     */
    public void addUsage(int usage) {
        if (config.mixRule != null) {
            config.mixRule.addUsage(usage);
        }
    }

    public void removeUsage(int usage) {
        if (config.mixRule != null) {
            config.mixRule.removeUsage(usage);
        }
    }

    /**
     * The plain recorder captures by routing and takes no mix rule; HardwareAudioEncoder applies it.
     */
    public void applyUsages() {
    }

    /**
     * Marks render start for the reporter, writes to whichever source type is attached (nothing
     * when null), and logs writes over 10 ms. Both capture paths pass microsecond timestamps.
     */
    public void writeToMirrorSource(byte[] data, long timestamp) {
        long start = System.currentTimeMillis();

        if (audioCallback != null)
            audioCallback.recordRenderStart(start);

        if (mirrorSource instanceof MirrorControlSource)
            ((MirrorControlSource)mirrorSource).WriteStream(false, data, timestamp);
        else if  (mirrorSource instanceof MirrorControlAudioSource)
            ((MirrorControlAudioSource)mirrorSource).WriteStream(false, data, timestamp);

        final long writeTime = System.currentTimeMillis() - start;
        if (writeTime > 10L)
            MirrorLogger.error3("AUDIO_SLOW_WRITE", "audio write delta time: " + writeTime);
    }
}
