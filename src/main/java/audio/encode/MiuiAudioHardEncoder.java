/*
 * Feeds a hardware audio encoder from a dynamic recorder held by RecordManager and forwards
 * encoded frames to AudioSourceManager. The input callback reads PCM from the recorder, tracks
 * silence to report mute transitions to the listener, and queues the data. The output callback
 * copies each frame, adding an ADTS header for AAC. A channel-mask change updates the shared
 * config and makes the input side queue end-of-stream; when that end-of-stream comes out, the
 * output side rebuilds the format and resets the codec, and onReset clears the flag. Mixing and
 * uid rules live in RecordManager as a pending rule and a last-applied format rule, and are pushed
 * to the recorder only when they differ.
 */
package audio.encode;

import android.media.AudioTimestamp;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import miui.media.MiDynamicFormat;

import app.audio.channel.AudioAppListCache;
import app.audio.channel.DynamicRecorderWrapper;
import encoder.MixRuleConfig;
import w2.AudioRecorderManager;
import w2.RecordCallbackManager;
import w2.RecordManager;
import app.audio4.AudioSourceManager;

public class MiuiAudioHardEncoder extends CarAudioHardEncoder {
    public long lastTimestamp = -1L;
    /**
     * Shared by updateUidRule and updateUidRuleRetry. It is reset to 0 on success or after the
     * third failed attempt.
     */
    public int retryCount = 0;
    public boolean mihcFormat = false;
    /**
     * Set on the first mismatched mihc read so the warning logs once per run of mismatches. The
     * next matching read clears it and logs once.
     */
    public boolean formatMismatch = false;
    public final MiuiEncoderCallback miuiCallback = new MiuiEncoderCallback();
    public final String logTag;
    /**
     * While true, the input callback queues end-of-stream instead of data. onReset clears it.
     */
    public AtomicBoolean channelChanged = new AtomicBoolean(false);

    /**
     * The listener is stored in a single static field, so constructing another encoder replaces
     * this one's listener. The current mask is applied immediately; if it differs from the config,
     * channelChanged is set before the codec runs.
     */
    public MiuiAudioHardEncoder(int audioRecordId) {
        super(audioRecordId);
        AudioRecorderManager.channelListener = (CurrentChannelMask) -> onChannelChanged(CurrentChannelMask);
        AudioRecorderManager.registerCallback(audioRecordId);
        onChannelChanged(AudioRecorderManager.channelMask);
        // miuiCallback is only installed for audio/mihc.
        if ("audio/mihc".equals(EncodeProcessor.getConfig(audioRecordId).mimeType)) {
            this.mihcFormat = true;
            setCallback(this.miuiCallback);
        }
        this.logTag = "CarMiuiAudioHardEncoder@" + hashCode();
        MirrorLogger.info3(this.logTag, "MiuiAudioHardEncoder");
    }

    @Override
    public boolean updateMixingRule() {
        synchronized (this) {
            // Returns true both when a changed rule was pushed and when nothing changed. It
            // returns false only when applyAudioMixingRule fails. The format rule stores a copy,
            // so later edits to the pending rule show up as a difference.
            if (!Objects.equals(RecordManager.getMixingRule(streamId), RecordManager.getFormatRule(streamId))) {
                boolean suspend = applyAudioMixingRule(RecordManager.getMixingRule(streamId));
                if (suspend) {
                    RecordManager.putFormatRule(streamId, RecordManager.getMixingRule(streamId).copy());
                }
                return suspend;
            }
            MirrorLogger.info3(this.logTag, "updateMixingRule rule not changed, skip");
            return true;
        }
    }

    @Override
    public void updateRouteUids(Set uids, boolean needUid) {
        // Holding RecordManager's per-stream lock makes both setters land together relative to
        // other code that synchronizes on that lock.
        synchronized (RecordManager.recordLocks.get(streamId)) {
            {
                RecordManager.getMixingRule(streamId).setUid(uids);
                RecordManager.getMixingRule(streamId).setNeedUid(needUid);
            }
        }
    }

    @Override
    public void setUsages(Set usages) {
        // Unlike updateRouteUids, this edit is not made under the record lock.
        RecordManager.getMixingRule(streamId).setUsages(usages);
    }

    /**
     * A real change updates the config first, because updateBufferLimit reads the new sizes from
     * it. It then wakes a reader blocked in onInputBufferAvailable.
     */
    public void onChannelChanged(int newChannelMask) {
        int channelMask = EncodeProcessor.getConfig(streamId).channelMask;
        // Equal masks, such as on construction with an unchanged mask, only log.
        if (channelMask == newChannelMask) {
            MirrorLogger.debug3("CarMiuiAudioHardEncoder", "channelMask not changed, channelMask:" + AudioEncodeConfig.describeChannelMask(newChannelMask));
        } else {
            MirrorLogger.warn3(this.logTag, "onChannelChanged, " + AudioEncodeConfig.describeChannelMask(channelMask) + " -> " + AudioEncodeConfig.describeChannelMask(newChannelMask));
            EncodeProcessor.getConfig(streamId).setChannelMask(newChannelMask);
            // compareAndSet leaves an already-set flag alone. The flag stays set until onReset.
            this.channelChanged.compareAndSet(false, true);
            this.miuiCallback.updateBufferLimit();
            // wake up a reader waiting on the record lock
            synchronized (EncodeProcessor.recordLocks.get(audioRecordId)) {
                // With the flag false, later input callbacks skip the wait. The next callback
                // takes the mute branch once. The change time is read only while the flag is true.
                EncodeProcessor.recordReadyFlags.put(audioRecordId, Boolean.valueOf(false));
                EncodeProcessor.recordChangeTimes.put(audioRecordId, Long.valueOf(System.currentTimeMillis()));
                EncodeProcessor.recordLocks.get(audioRecordId).notify();
                MirrorLogger.info3(getTag(), "changeMediaCodecChannelMask notify lock");
            }
        }
    }

    /**
     * The config already holds the new mask when this runs, so the rebuilt format matches it. Only
     * the output callback calls this, after the change's end-of-stream.
     */
    public final void reconfigure() {
        setMediaFormat(EncodeProcessor.getConfig(streamId).toMediaFormat());
        resetAudioEncoder();
    }

    /**
     * Returns false without touching the recorder when none exists. Any Throwable from updateRule
     * also becomes false, which sends updateUidRule down its uid-only path.
     */
    public final boolean applyAudioMixingRule(MixRuleConfig mixRuleConf) {
        DynamicRecorderWrapper recorder = RecordManager.getRecorder(streamId);
        if (recorder == null) {
            MirrorLogger.debug3(this.logTag, "updateAudioMixingRule mMiuiRecorderAgent is null");
            return false;
        }
        try {
            MirrorLogger.info3(this.logTag, "updateAudioMixingRule start " + mixRuleConf);
            recorder.updateRule(mixRuleConf.toAudioMixingRule());
            MirrorLogger.debug3(this.logTag, "updateAudioMixingRule end " + mixRuleConf);
            return true;
        } catch (Throwable t) {
            MirrorLogger.error2(this.logTag, "updateAudioMixingRule " + t, t);
            return false;
        }
    }

    /**
     * The uid-only update runs only when updateMixingRule() returned false, that is when a changed rule
     * could not be pushed whole. It is skipped when the uids already match the format rule.
     */
    public final void updateUidRule() {
        DynamicRecorderWrapper recorder = RecordManager.getRecorder(streamId);
        if (recorder == null) {
            MirrorLogger.debug3(this.logTag, "updateUidRule mMiuiRecorderAgent is null");
            return;
        }
        // A true result means the whole rule was applied or was unchanged, so no separate uid push
        // is needed.
        if (updateMixingRule()) {
            MirrorLogger.debug3(this.logTag, "updateUidRule call updateAudioMixingRule success");
            return;
        }
        // A missing format rule counts as different. For example, a null format rule pushes the
        // uids even when the pending list is empty.
        if (RecordManager.getFormatRule(streamId) == null || !RecordManager.getFormatRule(streamId).sameUids(RecordManager.getMixingRule(streamId))) {
            try {
                recorder.updateUid(RecordManager.getMixingRule(streamId).getIncludedUids());
                RecordManager.putFormatRule(streamId, RecordManager.getMixingRule(streamId).copy());
                retryCount = 0;
            } catch (IllegalStateException | NullPointerException e) {
                MirrorLogger.error2(this.logTag, "updateUidRule " + e, e);
                // Only IllegalStateException and NullPointerException are retried. With retryCount
                // at 0, the first failure gives 1 and the second gives 2, each scheduling
                // updateUidRuleRetry after 200 ms on the main handler. The third failure gives 3,
                // which resets the count and stops.
                int attempts = retryCount + 1;
                retryCount = attempts;
                if (attempts < 3) {
                    Mirror.getApp().getMainHandler().postDelayed(() -> updateUidRuleRetry(), 200);
                    return;
                } else {
                    retryCount = 0;
                    MirrorLogger.error3(this.logTag, "updateUidRule arrive try max times.");
                    return;
                }
            } catch (Throwable t) {
                retryCount = 0;
                MirrorLogger.error2(this.logTag, "updateUidRule " + t, t);
                return;
            }
        } else {
            MirrorLogger.info3(this.logTag, "updateUidRule rule not changed, skip");
        }
    }

    /**
     * Pushes the current uids without the updateMixingRule and sameUids checks. Only
     * IllegalStateException is retried here; any other Throwable ends the retries.
     */
    public final void updateUidRuleRetry() {
        MirrorLogger.debug3(this.logTag, "updateUidRuleRetry");
        DynamicRecorderWrapper recorder = RecordManager.getRecorder(streamId);
        if (recorder == null) {
            MirrorLogger.debug3(this.logTag, "updateUidRuleRetry mMiuiRecorderAgent is null");
            return;
        }
        try {
            recorder.updateUid(RecordManager.getMixingRule(streamId).getIncludedUids());
            RecordManager.putFormatRule(streamId, RecordManager.getMixingRule(streamId).copy());
            retryCount = 0;
        } catch (IllegalStateException e) {
            MirrorLogger.error2(this.logTag, "updateUidRule " + e, e);
            int attempts = retryCount + 1;
            retryCount = attempts;
            // This counter is the same one updateUidRule uses, so the first call plus two retries
            // make three attempts in all.
            if (attempts < 3) {
                Mirror.getApp().getMainHandler().postDelayed(() -> updateUidRuleRetry(), 200);
            } else {
                retryCount = 0;
                MirrorLogger.error3(this.logTag, "updateUidRuleRetry arrive try max times.");
            }
        } catch (Throwable t) {
            retryCount = 0;
            MirrorLogger.error2(this.logTag, "updateUidRuleRetry " + t, t);
        }
    }

    /**
     * Codec callbacks for this encoder. The input side may block on the per-id record lock before
     * reading from the recorder, and the output side forwards each frame and triggers reconfigure
     * after a channel change.
     */
    public class MiuiEncoderCallback extends BaseHardEncoder.EncoderCallback {
        /**
         * Wall-clock ms of the last non-silent read, reset to 0 on entering recording. A silent
         * first read therefore counts its silence from 0 and mutes at once for any muteTsThreshold
         * below the current time in ms.
         */
        public long silenceStartMs;
        public boolean muted;
        public final AudioTimestamp timestamp = new AudioTimestamp();
        public boolean recording = false;
        /**
         * Expected mihc frame size for the current mask, refreshed by updateBufferLimit. A frame
         * of any other size is rejected.
         */
        public int needBufferSize = EncodeProcessor.getConfig(streamId).getChannelBufferBytes();
        /**
         * Byte count requested from the recorder for mihc, instead of the codec buffer's limit.
         */
        public int maxBufferSize = EncodeProcessor.getConfig(streamId).getBufferBytes();
        /**
         * Recorder timestamp captured just after a wait on the record lock. Reads less than 150 ms
         * after it are dropped. It starts at 0.
         */
        public long lastNanoTime = 0L;
        /**
         * Lets the mute branch run only once after the ready flag goes false. It is set back to
         * true each time the reader waits.
         */
        public boolean recordLockFree = true;

        public MiuiEncoderCallback() {
        }

        @Override
        public void onError(BaseHardEncoder baseHardEncoder, Exception e) {
            if (e != null) {
                MirrorLogger.error2("CarMiuiAudioHardEncoder", "onError", e);
            }
        }

        @Override
        public void onInputBufferAvailable(BaseHardEncoder baseHardEncoder, int index) {
            if (!codecActive.get()) {
                MirrorLogger.debug3("CarMiuiAudioHardEncoder", "audio encoder is not running");
                return;
            }
            if (MiuiAudioHardEncoder.this.channelChanged.get()) {
                MirrorLogger.debug3("CarMiuiAudioHardEncoder", "channel changed ignore, index:" + index);
                // 4: end-of-stream flag
                MiuiAudioHardEncoder.this.queueInputBuffer(index, 0, 0, 0, 4);
                return;
            }
            DynamicRecorderWrapper mMiuiRecorderAgent = RecordManager.getRecorder(streamId);
            // With no recorder, or when not recording, control skips to the end, which queues an
            // empty buffer.
            if (mMiuiRecorderAgent != null && CarAudioHardEncoder.isRecording(streamId)) {
                // On entering recording, the mute state and the silence clock restart.
                if (!this.recording) {
                    this.recording = true;
                    MirrorLogger.info3("CarMiuiAudioHardEncoder", "recording...");
                    this.muted = false;
                    this.silenceStartMs = 0L;
                }
                int startOffset = 0;
                long start = System.currentTimeMillis();
                synchronized (EncodeProcessor.recordLocks.get(audioRecordId)) {
                    // The callback waits only while the ready flag is true and at least 1500 ms
                    // have passed since the last change. For example, a change time of 10000 and a
                    // callback at 11000 give 1000, so there is no wait. The listener is told muted
                    // using the timestamp of the previous read.
                    if (EncodeProcessor.recordReadyFlags.get(audioRecordId) && start - EncodeProcessor.recordChangeTimes.get(audioRecordId) >= 1500) {
                        MirrorLogger.debug3(MiuiAudioHardEncoder.this.getTag(),  "wait audio record lock");
                        this.muted = true;
                        long tsMills = this.timestamp.nanoTime / 1000000;
                        if (RecordCallbackManager.getListener(streamId) != null) {
                            Mirror.runOnMainThread(() -> {
                                if (RecordCallbackManager.getListener(streamId) != null) {
                                    RecordCallbackManager.getState(streamId).update(tsMills, true);
                                    RecordCallbackManager.getListener(streamId).onStateUpdate(RecordCallbackManager.getState(streamId));
                                }
                            });
                        }
                        try {
                            CarAudioHardEncoder.setEncoderMuted(false, streamId);
                            this.recordLockFree = true;
                            // wait releases the monitor so onChannelChanged can enter and notify.
                            // An interrupt is only printed, and the callback carries on.
                            EncodeProcessor.recordLocks.get(audioRecordId).wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        MirrorLogger.debug3(MiuiAudioHardEncoder.this.getTag(), "wait audio record lock done");
                        // After waking, stopped recording queues an empty buffer, while an
                        // inactive codec returns without queuing.
                        if (!CarAudioHardEncoder.isRecording(streamId)) {
                            MiuiAudioHardEncoder.this.queueInputBuffer(index, 0, 0, 0, 0);
                            MirrorLogger.info3(MiuiAudioHardEncoder.this.getTag(), "stop audio record, state:" + mMiuiRecorderAgent.getRecordingState());
                            return;
                        }
                        if (!codecActive.get()) {
                            MirrorLogger.debug3(MiuiAudioHardEncoder.this.getTag(), "after wait audio lock. audio encoder is not running");
                            return;
                        }
                        // Marks that a wait happened, so lastNanoTime is captured after the read
                        // and the 150 ms drop window applies.
                        startOffset = 1;
                    } else if (!EncodeProcessor.recordReadyFlags.get(audioRecordId) && this.recordLockFree) {
                        this.recordLockFree = EncodeProcessor.recordReadyFlags.get(audioRecordId);
                        CarAudioHardEncoder.setEncoderMuted(true, streamId);
                    }
                }
                if (index >= 0) {
                    ByteBuffer inputBuffer = MiuiAudioHardEncoder.this.getInputBuffer(index);
                    if (inputBuffer != null) {
                        int inputBufferOffset = inputBuffer.position();
                        int inputBufferSize = inputBuffer.limit();
                        if (MiuiAudioHardEncoder.this.mihcFormat) {
                            // mihc asks for maxBufferSize bytes whatever the codec buffer's limit.
                            // The size check below rejects frames that would not fit.
                            inputBufferSize = maxBufferSize;
                        }
                        byte[] data = new byte[inputBufferSize];
                        // A null format leaves readSize at 0.
                        MiDynamicFormat dynamicFormat = mMiuiRecorderAgent.readTime(data, 0, inputBufferSize, EncodeProcessor.getConfig(streamId).bufferDurationMs);
                        if (startOffset != 0) {
                            mMiuiRecorderAgent.getTimestamp(this.timestamp, 0);
                            this.lastNanoTime = this.timestamp.nanoTime;
                        }
                        int readSize = 0;
                        if (dynamicFormat != null) {
                            if (MiuiAudioHardEncoder.this.mihcFormat) {
                                // A frame is rejected if its mask differs from the config, its
                                // size differs from needBufferSize, or it exceeds the buffer
                                // limit. For example, with needBufferSize 1920, a 3840-byte frame
                                // is queued as an empty buffer.
                                if (EncodeProcessor.getConfig(streamId).channelMask != dynamicFormat.getChannelMask()
                                        || dynamicFormat.getSize() != this.needBufferSize
                                        || dynamicFormat.getSize() > inputBuffer.limit()) {
                                    MiuiAudioHardEncoder.this.queueInputBuffer(index, 0, 0, 0, 0);
                                    if (!MiuiAudioHardEncoder.this.formatMismatch) {
                                        MiuiAudioHardEncoder.this.formatMismatch = true;
                                        MirrorLogger.warn3("CarMiuiAudioHardEncoder", "format not match! readChannelMask:" + AudioEncodeConfig.describeChannelMask(dynamicFormat.getChannelMask()) + ", format.getSize():" + dynamicFormat.getSize() + ", mMIHCBufNeedSize:" + this.needBufferSize + ", inputBuffer.limit():" + inputBuffer.limit() + ", limit:" + inputBufferSize + ", mMIHCBufMaxSize:" + this.maxBufferSize);
                                    }
                                    return;
                                }
                                if (MiuiAudioHardEncoder.this.formatMismatch) {
                                    MiuiAudioHardEncoder.this.formatMismatch = false;
                                    MirrorLogger.warn3("CarMiuiAudioHardEncoder", "format was match. readChannelMask:" + AudioEncodeConfig.describeChannelMask(dynamicFormat.getChannelMask()) + ", format.getSize():" + dynamicFormat.getSize() + ", mMIHCBufNeedSize:" + this.needBufferSize + ", inputBuffer.limit():" + inputBuffer.limit() + ", limit:" + inputBufferSize + ", mMIHCBufMaxSize:" + this.maxBufferSize);
                                }
                            }
                            readSize = dynamicFormat.getSize();
                        }
                        long delta = System.currentTimeMillis() - start;
                        // start is taken before any lock wait, so the time logged here includes
                        // the wait as well as the read.
                        if (delta > 60) {
                            MirrorLogger.error3("AUDIO_SLOW_READ", "delta time: " + delta);
                        }
                        if (readSize > 0 && CarAudioHardEncoder.isRecording(streamId)) {
                            mMiuiRecorderAgent.getTimestamp(this.timestamp, 0);
                            boolean isSilenceData = CarAudioHardEncoder.isSilent(data);
                            long tsMills = this.timestamp.nanoTime / 1000000;
                            boolean prevMuted = this.muted;
                            // Silence mutes only once it has lasted longer than muteTsThreshold ms
                            // since the last non-silent read. Any non-silent read unmutes and
                            // restarts the clock.
                            if (isSilenceData) {
                                if (System.currentTimeMillis() - this.silenceStartMs > EncodeProcessor.getConfig(streamId).muteTsThreshold) {
                                    this.muted = true;
                                }
                            } else {
                                this.silenceStartMs = System.currentTimeMillis();
                                this.muted = false;
                            }
                            // Listeners hear only transitions. tsMills and the mute state are
                            // captured now.
                            boolean nowMuted = this.muted;
                            if (prevMuted != nowMuted && RecordCallbackManager.getListener(streamId) != null) {
                                Mirror.runOnMainThread(() -> {
                                    if (RecordCallbackManager.getListener(streamId) != null) {
                                        RecordCallbackManager.getState(streamId).update(tsMills, nowMuted);
                                        RecordCallbackManager.getListener(streamId).onStateUpdate(RecordCallbackManager.getState(streamId));
                                    }
                                });
                            }
                            // drop data read within 150 ms after waiting on the record lock
                            if (this.timestamp.nanoTime - this.lastNanoTime < 150000000) {
                                MiuiAudioHardEncoder.this.queueInputBuffer(index, 0, 0, 0, 0);
                                return;
                            }
                            // Gain is applied only to non-silent data and only when
                            // volumeAmplification is not 1.0. Silent data is dropped, with
                            // readSize 0 and an empty buffer queued, only when muted and
                            // encodeMute is false. Otherwise it is encoded as is.
                            if (!isSilenceData) {
                                if (EncodeProcessor.getConfig(streamId).volumeAmplification != 1.0F) {
                                    MirrorLogger.info3("xingxing", "inputReadResult = " + readSize + "data size =" + inputBuffer.position());
                                    byte[] amplified = new byte[readSize];
                                    CarAudioHardEncoder.applyVolumeGain(data, readSize, amplified, 16, EncodeProcessor.getConfig(streamId).volumeAmplification);
                                    putInputBuffer(inputBuffer, amplified, inputBufferOffset, readSize);
                                } else {
                                    putInputBuffer(inputBuffer, data, inputBufferOffset, readSize);
                                }
                            } else if (this.muted && !EncodeProcessor.getConfig(streamId).encodeMute) {
                                readSize = 0;
                            } else {
                                putInputBuffer(inputBuffer, data, inputBufferOffset, readSize);
                            }
                            // All three branches above reach this call with tsMills from the
                            // latest recorder timestamp.
                            MiuiAudioHardEncoder.this.queueInputBuffer(index, inputBufferOffset, readSize, tsMills, 1);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            // Leaving recording is logged once, and the buffer is handed back empty.
            if (this.recording) {
                this.recording = false;
                MirrorLogger.info3("CarMiuiAudioHardEncoder", "not recording");
            }
            MiuiAudioHardEncoder.this.queueInputBuffer(index, 0, 0, 0, 0);
        }

        @Override
        public void onOutputBufferAvailable(BaseHardEncoder baseHardEncoder, int index, MediaCodec.BufferInfo info) {
            // With no AudioSource for the stream, output is released unwritten. A channel change's
            // end-of-stream still triggers reconfigure in that case.
            if (AudioSourceManager.getSource(streamId) != null) {
                if (!MiuiAudioHardEncoder.this.codecActive.get()) {
                    MirrorLogger.debug3("CarMiuiAudioHardEncoder", "audio encoder is not running");
                    return;
                }
                ByteBuffer outputBuffer = getOutputBuffer(index);
                if (outputBuffer != null) {
                    try {
                        outputBuffer.position(info.offset);
                        outputBuffer.limit(info.offset + info.size);
                        byte[] data = new byte[info.size];
                        // For AAC, the payload is shifted past a header sized with the total
                        // length. For example, info.size 300 gives a 307-byte array with the
                        // header in bytes 0 to 6 and the payload from byte 7. For mihc, the
                        // payload is copied as is.
                        if (EncodeProcessor.getConfig(streamId).mimeType.equals("audio/mp4a-latm")) {
                            // room for the 7-byte ADTS header
                            data = new byte[info.size + 7];
                            CarAudioHardEncoder.writeAdtsHeader(data, info.size + 7);
                            outputBuffer.get(data, 7, info.size);
                        } else if (EncodeProcessor.getConfig(streamId).mimeType.equals("audio/mihc")) {
                            outputBuffer.get(data, 0, info.size);
                        }
                        // Frames are written only while running and while the stream's
                        // callbackEnabled flag is false.
                        if (MiuiAudioHardEncoder.this.running && !(Boolean) RecordManager.callbackEnabled.get(streamId)) {
                            AudioSourceManager.writeAudio(data, info.presentationTimeUs, streamId);
                        }
                    } finally {
                        // The finally block releases the buffer even if copying throws. Only after
                        // that does it check for the change's end-of-stream, so reconfigure runs
                        // after the last output.
                        releaseOutputBuffer(index);
                        // The end of stream is the one queued during a channel change.
                        if (codecActive.get() && MiuiAudioHardEncoder.this.channelChanged.get() && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            MirrorLogger.debug3("CarMiuiAudioHardEncoder", "end of stream for channel change, reset encoder");
                            MiuiAudioHardEncoder.this.reconfigure();
                        }
                    }
                }
            } else if (MiuiAudioHardEncoder.this.codecActive.get()) {
                releaseOutputBuffer(index);
                if (MiuiAudioHardEncoder.this.channelChanged.get() && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    MiuiAudioHardEncoder.this.reconfigure();
                }
            }
        }

        @Override
        public void onOutputFormatChanged(BaseHardEncoder baseHardEncoder, MediaFormat format) {
        }

        /**
         * Exceptions from put, such as overflow or a bad offset, are only logged. The caller still
         * queues readSize.
         */
        public void putInputBuffer(ByteBuffer buffer, byte[] data, int offset, int readSize) {
            try {
                buffer.put(data, offset, readSize);
            } catch (Exception e) {
                MirrorLogger.warn2("CarMiuiAudioHardEncoder", "onInputBufferAvailable putInputBuffer", e);
            }
        }

        /**
         * onChannelChanged calls this after setting the config's mask, so both sizes follow the
         * new mask.
         */
        public void updateBufferLimit() {
            this.needBufferSize = EncodeProcessor.getConfig(MiuiAudioHardEncoder.this.streamId).getChannelBufferBytes();
            this.maxBufferSize = EncodeProcessor.getConfig(MiuiAudioHardEncoder.this.streamId).getBufferBytes();
            MirrorLogger.debug3("CarMiuiAudioHardEncoder", "updateMIHCBufferLimit mMIHCBufNeedSize:" + this.needBufferSize + ", mMIHCBufMaxSize:" + this.maxBufferSize);
        }
    }

    @Override
    public String getTag() {
        return this.logTag;
    }

    @Override
    public void onPrepared() {
        MirrorLogger.debug3(this.logTag, "onPrepare");
        // The recorder is started with the mihc flag and the config before prepareRecord. The
        // listener then hears onPrepared on the main thread.
        RecordManager.startRecorder(this.mihcFormat, EncodeProcessor.getConfig(streamId), streamId);
        prepareRecord();
        Mirror.runOnMainThread( () -> {
            if (RecordCallbackManager.getListener(streamId) != null) {
                RecordCallbackManager.getListener(streamId).onPrepared();
            }
        });
    }

    @Override
    public void onStarted() {
        MirrorLogger.debug3(this.logTag, "onStart");
        startRecord();
        if (RecordManager.getRecorder(streamId) != null) {
            MirrorLogger.debug3(this.logTag, "call mMiuiRecorderAgent.startRecording()");
            RecordManager.getRecorder(streamId).startRecording();
        }
        // Uids are pushed on start when nothing has been applied yet and the pending rule has
        // uids, or when the applied uids differ. An empty list with no format rule skips the push.
        if ((RecordManager.getFormatRule(streamId) == null && RecordManager.getMixingRule(streamId).getIncludedUids().length > 0) || ( RecordManager.getFormatRule(streamId) != null && !RecordManager.getFormatRule(streamId).sameUids(RecordManager.getMixingRule(streamId)))) {
            MirrorLogger.debug3(this.logTag, "call updateUidRule");
            Mirror.getApp().getMainHandler().post(() -> updateUidRule());
        }
        Mirror.getApp().getMainHandler().post(() -> {
            if (RecordCallbackManager.getListener(streamId) != null) {
                RecordCallbackManager.getListener(streamId).onStart();
            }
        });
        // After 300 ms, the pause state is refreshed from the latest cached app list.
        Mirror.getApp().getMainHandler().postDelayed(() -> updatePauseState(AudioAppListCache.latestList), 300);
    }

    @Override
    public void onStopped() {
        MirrorLogger.debug3(this.logTag, "onStop");
        onRecordStopped();
        if (RecordManager.getRecorder(streamId) != null) {
            // The recorder is stopped after onRecordStopped, and listeners hear onStop on the main
            // thread.
            RecordManager.getRecorder(streamId).stopRecording();
        }
        Mirror.runOnMainThread( () -> {
            if (RecordCallbackManager.getListener(streamId) != null) {
                RecordCallbackManager.getListener(streamId).onStop();
            }
        });
    }

    @Override
    public void onReleased() {
        MirrorLogger.debug3(this.logTag, "onRelease");
        // A fresh empty rule with no format rule makes the next updateMixingRule() push the rule again.
        RecordManager.removeFormatRule(streamId);
        RecordManager.putMixingRule(streamId, new MixRuleConfig());
        releaseRecord();
        // The channel callback is unregistered only while AudioRecorderManager still holds a
        // recorder for the stream.
        if (AudioRecorderManager.recorders.get(streamId) != null) {
            AudioRecorderManager.unregisterCallback(streamId);
        }
        if (RecordManager.getRecorder(streamId) != null) {
            RecordManager.getRecorder(streamId).release();
        }
        Mirror.runOnMainThread(() -> {
            if (RecordCallbackManager.getListener(streamId) != null) {
                RecordCallbackManager.getListener(streamId).onReleased();
            }
        });
    }

    @Override
    public void onReset() {
        // Once this is cleared, input callbacks read data again instead of queuing end-of-stream.
        if (this.channelChanged.get()) {
            this.channelChanged.set(false);
        }
    }

    @Override
    public void addUsage(int usage) {
        // Only the pending mixing rule changes here; the recorder sees it on the next
        // updateMixingRule() or updateUidRule().
        RecordManager.getMixingRule(streamId).addUsage(usage);
    }

    @Override
    public void removeUsage(int usage) {
        // Like addUsage, this only edits the pending rule.
        RecordManager.getMixingRule(streamId).removeUsage(usage);
    }
}
