/*
 * Builds and configures audio sources that stream audio to a remote endpoint, keeps them in a
 * static map keyed by source id, and connects each one to an encoder through a callback adapter. A
 * caller builds a callback with createCallback, passes it to createSource and registers the result
 * with putSource. When the source reports start, the adapter creates, registers, prepares and
 * starts an encoder for the same id on a named task, and stop tears that encoder down. writeAudio
 * forwards buffers only while both the source and the encoder for the id exist, so the source map
 * and the encoder registry are shared state joined by the same integer id.
 */
package app.audio4;

import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.mirror.MediaMetaInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirrorcontrol.MirrorControlAudioSource;

import java.util.HashMap;

import app.audio3.AbsCarAudioChannel;
import app.mirror.util.DeviceUtils2;
import app.common.ExecutorUtils;
import app.mirror.util.MiplayUtils;

import audio.encode.AudioEncodeConfig;
import audio.encode.CarAudioHardEncoder;
import audio.encode.EncodeProcessor;

import encoder.MixRuleConfig;

import w2.RecordCallbackManager;
import w2.RecordManager;

public abstract class AudioSourceManager {
    /**
     * Shared registry of sources keyed by source id; putSource replaces any earlier source under
     * the same id, and getSource returns null for an id that was never registered.
     */
    public static final HashMap<Integer, MirrorControlAudioSource> sources = new HashMap<>();

    public static void putSource(int sourceId, MirrorControlAudioSource audioSource) {
        sources.put(Integer.valueOf(sourceId), audioSource);
    }

    public static MirrorControlAudioSource getSource(int sourceId) {
        return sources.get(Integer.valueOf(sourceId));
    }

    public static MirrorControlAudioSource createSource(boolean isCar, String localIp, int port,
                                    MirrorControlAudioSource.AudioSourceCallback audioSourceCallBack,
                                    int audioInfo, String groupId, Terminal terminal) {
        // The track id is 11 for car sources and 3 otherwise, and goes straight into the source
        // constructor.
        int trackId = isCar ? 11 : 3;
        MediaMetaInfo mediaMetaInfo = MediaMetaInfo.createAudio(MirrorMetaInfo.AudioDesc.MEDIA,
                MirrorMetaInfo.DeviceType.PHONE, MirrorMetaInfo.DeviceType.CAR);
        MirrorControlAudioSource audioSource =
                new MirrorControlAudioSource(mediaMetaInfo, localIp, port, -1, -1, -1, trackId, -1, audioSourceCallBack);
        audioSource.setSourceAudioInfo(audioInfo);
        // All options are applied after construction and before the source is returned, so the
        // caller receives a source that is already configured; the numeric keys and values go to
        // the source exactly as given.
        audioSource.setAudioSourceOption(23, 0);
        audioSource.setAudioSourceOption(32, groupId);
        audioSource.setAudioSourceOption(36, 2);
        // The extra option is set only when this device is not a pad and the terminal is non-null,
        // is a pad car and supports extended audio; a null terminal simply skips it.
        if (DeviceUtils2.isNotPad() && terminal != null && terminal.isPadCar() && terminal.supportsExtendedAudio()) {
            audioSource.setAudioSourceOption(44, 99);
        }
        // Car sources get two more options on top of the common ones.
        if (isCar) {
            audioSource.setAudioSourceOption(53, 20);
            audioSource.setAudioSourceOption(35, 1);
        }
        audioSource.setLogManager(MiplayUtils.MiplayLogger.getInstance());
        return audioSource;
    }

    /**
     * Only builds the adapter and registers nothing; the listener, buffer size, priority, mute
     * settings and mix rule are held until the source reports start.
     */
    public static MirrorControlAudioSource.AudioSourceCallback createCallback(int sourceId,
                                                              RecordCallbackManager.RecordListener recordListener,
                                                              int bufferSize, int priority,
                                                              boolean encodeMute,
                                                              long muteTsThreshold,
                                                              MixRuleConfig mixRuleConfig,
                                                              AbsCarAudioChannel.AudioSourceCallback callback) {
        return new CallbackAdapter(callback, sourceId, recordListener, bufferSize, priority, encodeMute, muteTsThreshold, mixRuleConfig);
    }

    /**
     * The buffer is dropped without error when either the source or the encoder for the id is
     * missing, for example before the start task has registered the encoder. Wall-clock time
     * around the write is logged as an error when it exceeds 10 ms, so a write taking 15 ms is
     * reported with delta 15.
     */
    public static void writeAudio(byte[] audioBuffer, long timeStamp, int sourceId) {
        long start = System.currentTimeMillis();
        if (getSource(sourceId) != null && EncodeProcessor.getEncoder(sourceId) != null) {
            MirrorControlAudioSource audioSource = getSource(sourceId);
            audioSource.WriteStream(false, audioBuffer, timeStamp);
        }
        long delta = System.currentTimeMillis() - start;
        if (delta > 10) {
            MirrorLogger.error3("AUDIO_SLOW_WRITE", "audio write delta time: " + delta);
        }
    }

    /**
     * Adapts the source callback to the channel callback and carries the encoder settings captured
     * in createCallback, which StartTask reads when it builds the encoder.
     */
    static class CallbackAdapter implements MirrorControlAudioSource.AudioSourceCallback {
        final AbsCarAudioChannel.AudioSourceCallback callback;
        private final int sourceId;
        private final RecordCallbackManager.RecordListener recordListener;
        private final int bufferSize;
        private final int priority;
        private final boolean encodeMute;
        private final long muteTsThreshold;
        private final MixRuleConfig mixRuleConfig;

         CallbackAdapter(AbsCarAudioChannel.AudioSourceCallback callback, int sourceId,
                                RecordCallbackManager.RecordListener recordListener,
                                int bufferSize, int priority, boolean encodeMute,
                                long muteTsThreshold, MixRuleConfig mixRuleConfig) {
            this.callback = callback;
            this.sourceId = sourceId;
            this.recordListener = recordListener;
            this.bufferSize = bufferSize;
            this.priority = priority;
            this.encodeMute = encodeMute;
            this.muteTsThreshold = muteTsThreshold;
            this.mixRuleConfig = mixRuleConfig;
        }

        @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
        public void onDisplayError(int what, int extra) {
            MirrorLogger.info3("AudioSourceCallback", "onDisplayError what: " + what + ", extra: " + extra);
            // Error handling runs on the scheduled executor, off the caller's thread; only what ==
            // -3 reaches the channel callback, and every other code is only logged.
            ExecutorUtils.getScheduledExecutor().submit(() -> {
                if (what != -3) {
                    return;
                }
                callback.onDisplayError(what, extra);
            });
        }

        @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
        public void onDisplayInfo(int what, int value1, int value2) {
            // The three-argument variant is only logged and not forwarded, unlike the two-argument
            // one below.
            MirrorLogger.info3("AudioSourceCallback", "onDisplayInfo what: " + what + ", value1: " + value1 + ", value2: " + value2);
        }

        @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
        public void onDisplayInfo(int what, int extra) {
            MirrorLogger.info3("AudioSourceCallback", "onDisplayInfo what: " + what + ", extra: " + extra);
            callback.onDisplayInfo(what, extra);
        }

        @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
        public void onStartAudioSource(int sampleRate, int bitsPerSample, int channels, int encodeType,
                                       int bitRate, int channelMask) {
            MirrorLogger.info3("AudioSourceCallback", "onStartAudioSource sampleRate: " + sampleRate
                    + ", bitPerSample: " + bitsPerSample + ", channels: " + channels + ", encodeType: " +
                    encodeType + ", bitrate: " + bitRate + ", channelMask:" + AudioEncodeConfig.describeChannelMask(channelMask));
            // The channel callback is notified synchronously first, then encoder setup goes to a
            // named task, so this method returns before the encoder exists and writeAudio drops
            // buffers until the task registers it.
            callback.onStartAudioSource(sampleRate, bitsPerSample, channels, encodeType, bitRate, channelMask);
            Mirror.runNamedTask("onStartAudioSource", new StartTask(this, encodeType, bitRate, sampleRate, channels, channelMask, bitsPerSample));
        }

        @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
        public void onStopAudioSource() {
            MirrorLogger.info3("AudioSourceCallback", "onStopAudioSource");
            // The encoder is stopped before it is released; when none was registered for this id,
            // only the channel callback is notified.
            if (EncodeProcessor.getEncoder(sourceId) != null) {
                EncodeProcessor.getEncoder(sourceId).stop();
                EncodeProcessor.getEncoder(sourceId).release();
            }
            callback.onStopAudioSource();
        }

        @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
        public void onDisplayConnected() {

        }

        @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
        public void onDisplayDisconnected() {
        }


        /**
         * Holds the format the source reported at start; every other encoder setting is read from
         * the enclosing adapter.
         */
        private class StartTask implements Runnable {
            private final CallbackAdapter adapter;
            private final int encodeType, bitrate, sampleRate, channels, channelMask, bitsPerSample;

            StartTask(CallbackAdapter adapter, int encodeType, int bitrate, int sampleRate,
                      int channels, int channelMask, int bitsPerSample) {
                this.adapter = adapter;
                this.encodeType = encodeType;
                this.bitrate = bitrate;
                this.sampleRate = sampleRate;
                this.channels = channels;
                this.channelMask = channelMask;
                this.bitsPerSample = bitsPerSample;
            }

            @Override
            public void run() {
                MirrorLogger.info3("AudioSourceCallback", "submit");
                // The mime type is derived from the encode type the source reported.
                String mimeType = AudioEncodeConfig.toMimeType(encodeType);
                // The record listener is registered under the source id before the encoder is
                // created.
                RecordCallbackManager.putListener(adapter.sourceId, recordListener);
                CarAudioHardEncoder audioEncoder = EncodeProcessor.createEncoder(adapter.sourceId, mimeType, bitrate,
                        sampleRate, channels, channelMask, bitsPerSample, adapter.bufferSize,
                        adapter.priority, adapter.encodeMute,
                        adapter.muteTsThreshold, adapter.mixRuleConfig);

                // The encoder is registered before prepare and start, so writeAudio's check
                // already passes while the encoder is still being prepared.
                EncodeProcessor.putEncoder(adapter.sourceId, audioEncoder);
                audioEncoder.setRecordThreadId(adapter.sourceId);
                // The record callback flag for this id is reset before prepare, so the new encoder
                // starts from a cleared flag.
                RecordManager.resetCallbackFlag(adapter.sourceId);
                MirrorLogger.info3("AudioSourceCallback", "prepare");
                // prepare must complete before start is called on the encoder.
                audioEncoder.prepare();
                MirrorLogger.info3("AudioSourceCallback", "start");
                audioEncoder.start();
            }

        }
    }

}
