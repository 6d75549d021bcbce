/*
 * Feeds a hardware audio encoder from a per-stream MiDynamicAudioRecord and forwards the encoded
 * frames with a seven-byte header. Each instance is bound to a streamId and fetches its settings
 * from EncodeProcessor and its record from RecordManager on every use, so those registries must
 * hold entries for the stream. Lifecycle hooks drive the capture: onPrepared creates a raw-capture
 * thread for raw codec types, onStarted starts that thread and then the record, onStopped stops
 * the record, and onReleased tears both down. RecordingCallback does the per-buffer work: it reads
 * PCM, reports mute changes on the main thread, applies gain, queues input and frames output.
 */
package audio.encode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import java.nio.ByteBuffer;
import java.util.Set;

import miui.media.MiDynamicAudioRecord;
import miui.media.MiDynamicFormat;

import settings.LogTags;
import app.audio3.CarAudioChannelManager;
import app.audio4.AudioSourceManager;
import w2.RawRecordManager;
import w2.RecordCallbackManager;
import w2.RecordManager;

public class CarAudioHardEncoder extends BaseHardEncoder {

    private static final String TAG = "CarAudioHardEncoder";

    public int streamId;


    /**
     * Only codec type 2 ("audio/raw") gets a RawRecordThread, registered under streamId and
     * carrying audioRecordId, so setRecordThreadId has to be called before preparation for the
     * thread to get that id. The minimum buffer size is computed for the log line only.
     */
    public void prepareRecord() {
        if (EncodeProcessor.getConfig(streamId).getCodecType() == 2) {
            int min_buffer_size = AudioRecord.getMinBufferSize(EncodeProcessor.getConfig(streamId).sampleRate,
                    EncodeProcessor.getConfig(streamId).channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            StringBuilder sb = new StringBuilder();
            sb.append("audioRecordHandlePrepare, record buffer size: ");
            sb.append(EncodeProcessor.getConfig(streamId).bufferSize);
            sb.append(", minBufferSize: ");
            sb.append(min_buffer_size);
            MirrorLogger.debug3(TAG, sb.toString());
            RawRecordManager.addThread(streamId, new RawRecordManager.RawRecordThread("RawRecordThread", audioRecordId));
        }
    }


    /**
     * Looks the record up again on every call instead of caching it, so once onReleased removes
     * the record this returns false immediately.
     */
    public static boolean isRecording(int streamId) {
        if (RecordManager.getRecord(streamId) == null) {
            return false;
        }
        try {
            // 3 is AudioRecord.RECORDSTATE_RECORDING
            if (RecordManager.getRecord(streamId).getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                return true;
            }
        } catch (Exception e) {
            // state unavailable: treat as not recording
        }
        return false;
    }


    /**
     * Interrupts and unregisters the raw thread so that none stays registered under a streamId
     * whose record is being released.
     */
    public void releaseRecord() {
        if (RawRecordManager.getThread(streamId) != null) {
            RawRecordManager.removeAndInterruptThread(streamId);
        }
    }

    /**
     * Does nothing when prepareRecord registered no thread, which is the case for every codec type
     * other than 2.
     */
    public void startRecord() {
        if (RawRecordManager.getThread(streamId) != null) {
            MirrorLogger.info3(TAG, "audioRecordHandleStart");
            RawRecordManager.getThread(streamId).start();
        }
    }

    public void onRecordStopped() {
    }


    /**
     * Decodes a little-endian signed 16-bit sample: the high byte keeps its sign and the low byte
     * is masked to 0..255, so bytes {0x34, 0x12} give 4660 and {0x00, 0xFF} give -256.
     */
    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset + 1] << 8) | (data[offset] & 255));
    }

    /**
     * ORs every byte together, so the result is true only when all bytes are zero, and an empty
     * array counts as silent. It scans the whole array, not just the bytes read, and the unread
     * tail of a freshly allocated array is zero.
     */
    public static boolean isSilent(byte[] data) {
        byte combined = 0;
        for (byte value : data) {
            combined |= value;
        }
        return combined == 0;
    }

    /**
     * Starts the raw thread, if any, before the record; each step is skipped when its object is
     * missing.
     */
    @Override
    public void onStarted() {
        startRecord();
        if (RecordManager.getRecord(streamId) != null)
            RecordManager.getRecord(streamId).startRecording();
    }

    /**
     * onRecordStopped is an empty hook, so stopping only halts the record; the raw thread is not
     * interrupted until onReleased.
     */
    @Override
    public void onStopped() {
        onRecordStopped();
        if (RecordManager.getRecord(streamId) != null)
            RecordManager.getRecord(streamId).stop();
    }

    /**
     * Mutes or unmutes the stream's audio source through CarAudioChannelManager rather than
     * touching this encoder's input.
     */
    public static void setEncoderMuted(boolean muted, int streamId) {
        CarAudioChannelManager.getInstance().setAudioStreamState(AudioSourceManager.getSource(streamId), muted);
    }

    public void removeUsage(int usage) {

    }

    public boolean updateMixingRule() {
        return false;
    }

    /**
     * Its fields persist across buffers and carry the mute detector's state from one call to the
     * next.
     */
    public class RecordingCallback extends EncoderCallback {
        /**
         * Wall-clock time in ms of the last non-silent buffer, reset to 0 whenever recording
         * resumes.
         */
        public long lastSoundTime;
        public boolean muted;
        /**
         * Reused for every getTimestamp call instead of being allocated per buffer.
         */
        public final AudioTimestamp timestamp = new AudioTimestamp();
        /**
         * Edge detector for the recording state, used to log each transition once and to reset the
         * mute state when recording starts again.
         */
        public boolean recording = false;

        @Override
        public void onInputBufferAvailable(final BaseHardEncoder baseHardEncoder, int index) {
            // With no record, or a record that is not recording, the input buffer is handed back
            // empty rather than held.
            MiDynamicAudioRecord record = RecordManager.getRecord(streamId);

            if (record == null || !isRecording(streamId)) {
                if (recording) {
                    recording = false;
                    MirrorLogger.info3(TAG, "not recording");
                }
                queueInputBuffer(index, 0, 0, 0L, 0);

                return;
            }

            // On the transition into recording the mute state is reset; with lastSoundTime at 0,
            // the first silent buffer afterwards is already past any threshold and marks the
            // stream muted straight away.
            if (!recording) {
                recording = true;
                MirrorLogger.info3(TAG, "recording...");
                muted = false;
                lastSoundTime = 0;
            }

            if (index < 0) {
                return;
            }
            ByteBuffer inputBuffer = getInputBuffer(index);
            if (inputBuffer == null) {
                return;
            }

            int position = inputBuffer.position();
            int limit = inputBuffer.limit();
            // Recomputed on every call as room for twelve channels over one buffer duration: 48000
            // Hz, 16 bits and 20 ms give 48 × 2 × 12 × 20 = 23040 bytes, enough for any layout up
            // to 7.1.4.
            EncodeProcessor.getConfig(streamId).bufferSize = (EncodeProcessor.getConfig(streamId).sampleRate / 1000)
                    * (EncodeProcessor.getConfig(streamId).bitPerSample >> 3)
                    * 12
                    * EncodeProcessor.getConfig(streamId).bufferDurationMs;

            byte[] pcm = new byte[EncodeProcessor.getConfig(streamId).bufferSize];


            long currentTimeMillis = System.currentTimeMillis();
            // readTime is given bufferDurationMs and fills pcm; its result supplies the byte count
            // and channel mask used below, and a null result counts as a failed read.
            MiDynamicFormat readTime = RecordManager.getRecord(streamId).readTime(pcm, EncodeProcessor.getConfig(streamId).bufferDurationMs);
            int size = readTime != null ? readTime.getSize() : 0;
            // A failed read, or one larger than the codec buffer's limit, is dropped by queuing an
            // empty buffer, since copying it would overflow the input buffer.
            if (readTime == null || size > limit) {
                MirrorLogger.error3(TAG, "MIHC inputReadResult:" + size + " limit:" + limit + " channelMask:"
                        + (readTime != null ? AudioEncodeConfig.describeChannelMask(readTime.getChannelMask()) : null));
                queueInputBuffer(index, 0, 0, 0L, 0);
            } else if (readTime.getChannelMask() == AudioFormat.CHANNEL_OUT_STEREO) {
                MirrorLogger.error3(TAG, "MIHC inputReadResult:" + size + " limit:" + limit + " channelMask:" + AudioEncodeConfig.describeChannelMask(readTime.getChannelMask()));
                queueInputBuffer(index, 0, 0, 0L, 0);
            } else {
                MirrorLogger.info3(TAG, "MIHC inputReadResult:" + size + " limit:" + limit + " channelMask:" + AudioEncodeConfig.describeChannelMask(readTime.getChannelMask()));
                long readDuration = System.currentTimeMillis() - currentTimeMillis;
                // Reads slower than 60 ms are logged under a separate tag, but the buffer is still
                // encoded.
                if (readDuration > 60) {
                    MirrorLogger.error3("AUDIO_SLOW_READ", "delta time: " + readDuration);
                }

                // isRecording is checked again because the record may have stopped during the
                // read. Timebase 0 is AudioTimestamp.TIMEBASE_MONOTONIC, and the presentation time
                // passed to the codec is that timestamp in milliseconds.
                if (size > 0 && isRecording(streamId)) {
                    record.getTimestamp(timestamp, 0);
                    boolean silent = isSilent(pcm);
                    final long timestampMs = timestamp.nanoTime / 1000000;
                    boolean wasMuted = muted;
                    // A silent buffer marks the stream muted only once more than muteTsThreshold
                    // ms have passed since the last audible one. With a threshold of 1000 and
                    // sound last heard at 5000, silence at 5800 leaves it unmuted and silence at
                    // 6001 mutes it. Any audible buffer unmutes at once.
                    if (silent) {
                        if (System.currentTimeMillis() - lastSoundTime > EncodeProcessor.getConfig(streamId).muteTsThreshold) {
                            muted = true;
                        }
                    } else {
                        lastSoundTime = System.currentTimeMillis();
                        muted = false;
                    }

                    // Only changes are reported, posted to the main thread. The listener is
                    // checked again there because it may be removed before the runnable runs, and
                    // muted is read when the runnable runs, not when it was posted.
                    if (wasMuted != muted) {
                        if (RecordCallbackManager.getListener(streamId) != null) {
                            Mirror.runOnMainThread(new Runnable() {
                                @Override
                                public final void run() {
                                    if (RecordCallbackManager.getListener(streamId) != null) {
                                        RecordCallbackManager.getState(streamId).update(timestampMs, muted);
                                        RecordCallbackManager.getListener(streamId).onStateUpdate(RecordCallbackManager.getState(streamId));
                                    }
                                }
                            });
                        }
                    }

                    // Audible audio is amplified into a copy of exactly size bytes unless the gain
                    // is 1.0; silent audio is never scaled, as zero samples stay zero.
                    if (!silent) {
                        if (EncodeProcessor.getConfig(streamId).volumeAmplification != 1.0f) {
                            byte[] amplified = new byte[size];
                            applyVolumeGain(pcm, size, amplified, 16, EncodeProcessor.getConfig(streamId).volumeAmplification);
                            writeInput(inputBuffer, amplified, position, size);
                        } else {
                            writeInput(inputBuffer, pcm, position, size);
                        }
                    } else {
                        // Once the stream is muted, encodeMute decides whether silent buffers are
                        // still encoded or queued with size 0; silence before the mute threshold
                        // is always encoded.
                        if (muted) {
                            if (!EncodeProcessor.getConfig(streamId).encodeMute) {
                                size = 0;
                            } else {
                                writeInput(inputBuffer, pcm, position, size);
                            }
                        } else {
                            writeInput(inputBuffer, pcm, position, size);
                        }
                    }
                    queueInputBuffer(index, position, size, timestampMs, 1);
                    return;
                }

                queueInputBuffer(index, 0, 0, 0L, 0);
            }
        }

        /**
         * Copies size bytes of data, starting at array offset position, into the buffer at its
         * current position. A failed put is logged and swallowed, and the caller queues the buffer
         * regardless.
         */
        public void writeInput(ByteBuffer inputBuffer, byte[] data, int position, int size) {
            try {
                inputBuffer.put(data, position, size);
            } catch (Exception exception) {
                MirrorLogger.warn4(LogTags.LogCategory.AUDIO_ENCODER, TAG, "onInputBufferAvailable putInputBuffer", exception);
            }
        }

        @Override
        public void onError(BaseHardEncoder baseHardEncoder, Exception exception) {
            if (exception != null) {
                MirrorLogger.error2(TAG, "onError", exception);
            }
        }

        @Override
        public void onOutputBufferAvailable(final BaseHardEncoder baseHardEncoder, int index, MediaCodec.BufferInfo bufferInfo) {
            // Output is discarded when the stream has no audio source, but the buffer is released
            // in every branch; the finally block keeps that true if copying or writing throws.
            if (AudioSourceManager.getSource(streamId) != null) {
                ByteBuffer outputBuffer = getOutputBuffer(index);

                if (outputBuffer != null) {
                    try {
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        // The frame is the codec payload prefixed by a seven-byte header, so its
                        // length, which the header records, is bufferInfo.size + 7.
                        byte[] frame = new byte[bufferInfo.size + 7];
                        writeAdtsHeader(frame, bufferInfo.size + 7);
                        outputBuffer.get(frame, 7, bufferInfo.size);
                        // Frames are forwarded only while the encoder is running and callback mode
                        // is off for this stream.
                        if (running && !(Boolean) RecordManager.callbackEnabled.get(streamId)) {
                            AudioSourceManager.writeAudio(frame, bufferInfo.presentationTimeUs, streamId);
                        }
                    } finally {
                        releaseOutputBuffer(index);
                    }
                }
            } else {
                releaseOutputBuffer(index);
            }
        }

        @Override
        public void onOutputFormatChanged(BaseHardEncoder baseHardEncoder, MediaFormat mediaFormat) {

        }
    }

    /**
     * Packs frameLength, which includes the seven header bytes, as a 13-bit field: the top two
     * bits go into byte 3, the next eight into byte 4 and the low three into the top of byte 5.
     * For 378 that gives 128, 47 and 95. Every other byte is a constant, independent of the
     * stream's config.
     */
    public static void writeAdtsHeader(byte[] header, int frameLength) {
        header[0] = -1;
        header[1] = -7;
        header[2] = 76;
        header[3] = (byte) (128 + (frameLength >> 11));
        header[4] = (byte) ((frameLength & 2047) >> 3);
        header[5] = (byte) (((frameLength & 7) << 5) + 31);
        header[6] = -4;
    }


    /**
     * Only 16-bit samples are handled; any other width returns 0 with output untouched, and the
     * return value is 0 either way. Each sample is scaled, clamped to the short range, truncated
     * toward zero and written back little-endian: with the default gain of about 2.512, 1000
     * becomes 2511 and 20000 saturates at 32767. length should be even, since each step reads and
     * writes two bytes.
     */
    public static int applyVolumeGain(byte[] input, int length, byte[] output, int bitsPerSample, float gain) {
        if (16 != bitsPerSample) {
            return 0;
        }
        for (int pos = 0; pos < length; pos += 2) {
            double scaled = readShort(input, pos) * gain;
            short clamped = scaled > 32767.0d ? Short.MAX_VALUE : (scaled >= -32768.0d ? (short) scaled : Short.MIN_VALUE);
            output[pos] = (byte) (clamped & 255);
            output[pos + 1] = (byte) ((clamped >> 8) & 255);
        }
        return 0;
    }

    /**
     * The callback and media format are set before configure, which uses them.
     */
    public CarAudioHardEncoder(int streamId) {
        // The config for streamId must already be registered in EncodeProcessor; its mIsCar flag
        // is passed to the base encoder.
        super(EncodeProcessor.getConfig(streamId).mIsCar);
        this.streamId = streamId;
        setCallback(new RecordingCallback());
        setMediaFormat(EncodeProcessor.getConfig(streamId).toMediaFormat());
        configure(true, EncodeProcessor.getConfig(streamId).getCodecType());
    }


    @Override
    public void onPrepared() {
        prepareRecord();
    }

    @Override
    public void onReleased() {

        // The raw thread is stopped before the record is released and removed, after which
        // isRecording for this stream returns false.
        releaseRecord();
        if (RecordManager.getRecord(streamId) != null) {
            RecordManager.getRecord(streamId).release();
            RecordManager.removeRecord(streamId);
        }
    }


    /**
     * Does nothing when the stream has no record. When disabled, routing is switched off whatever
     * the set holds. When enabled, the uids are joined with commas in set iteration order, for
     * example "routecast=on;uid=1000,1001;device=remote_submix;".
     */
    public void updateRouteUids(Set set, boolean enabled) {
        MirrorLogger.debug3(TAG, "updateUidSet " + enabled);
        if (RecordManager.getRecord(streamId) == null) {
            MirrorLogger.debug3(TAG, "updateUidSet ignore");
            return;
        }
        AudioManager audioManager = Mirror.getApp().getAudioManager();
        if (!enabled) {
            audioManager.setParameters("routecast=off;");
            return;
        }
        audioManager.setParameters("routecast=on;uid=" + TextUtils.join(",", set) + ";device=remote_submix;");
    }

    @Override
    public String getTag() {
        return TAG;
    }

    public void addUsage(int usage) {

    }

    /**
     * Stored in the inherited audioRecordId, which prepareRecord passes to each new
     * RawRecordThread, so it only affects threads created after this call.
     */
    public void setRecordThreadId(int id) {
        audioRecordId = id;
    }

    public void setUsages(Set usages) {
    }
}
