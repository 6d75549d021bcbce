/*
 * Keeps process-wide registries, keyed by audio record id, of encoder configs and encoders. It
 * also holds per-id lock objects, ready flags and change times, which the Miui encoder's input
 * callback and its channel-change handler use to block and wake a reader. createEncoder builds and
 * stores the config first, then constructs the encoder, because MiuiAudioHardEncoder reads that
 * config back by id while it is being constructed. Only ids 0, 1 and 2 are preloaded into the
 * lock, flag and time maps.
 */
package audio.encode;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.audio.AudioUtils;

import java.util.HashMap;

import encoder.MixRuleConfig;
import w2.AudioRecorderManager;
import w2.RecordCallbackManager;

public abstract class EncodeProcessor {

    public static final HashMap<Integer, CarAudioHardEncoder> encoders = new HashMap<>();

    public static final HashMap<Integer, AudioEncodeConfig> configs = new HashMap<>();

    /**
     * One monitor per record id. The Miui input callback waits on it and onChannelChanged notifies
     * it. An id other than 0, 1 or 2 gets null here, and synchronizing on null throws
     * NullPointerException.
     */
    public static final HashMap<Integer, Object> recordLocks = new HashMap<Integer, Object>() {

        {
            put(0, new Object());
            put(1, new Object());
            put(2, new Object());
        }
    };

    /**
     * This starts true, and the change time starts at 0. As a result, the first recording input
     * callback for an id finds at least 1500 ms elapsed and waits on the lock until a channel
     * change notifies it. A channel change sets this flag to false.
     */
    public static final HashMap<Integer, Boolean> recordReadyFlags = new HashMap<Integer, Boolean>() {

        {
            put(0, Boolean.TRUE);
            put(1, Boolean.TRUE);
            put(2, Boolean.TRUE);
        }
    };

    /**
     * Wall-clock milliseconds of the last channel change per id. It is only consulted while the
     * ready flag is true.
     */
    public static final HashMap<Integer, Long> recordChangeTimes = new HashMap<Integer, Long>() {

        {
            put(0, 0L);
            put(1, 0L);
            put(2, 0L);
        }
    };

    public static void putConfig(int audioRecordId, AudioEncodeConfig config) {
        configs.put(audioRecordId, config);
    }

    public static void putEncoder(int audioRecordId, CarAudioHardEncoder audioHardEncoder) {
        encoders.put(audioRecordId, audioHardEncoder);
    }

    public static void clearEncoders() {
        encoders.clear();
    }

    public static AudioEncodeConfig getConfig(int audioRecordId) {
        return configs.get(audioRecordId);
    }

    public static CarAudioHardEncoder getEncoder(int audioRecordId) {
        return encoders.get(audioRecordId);
    }

    /**
     * The channelCount argument is passed to the constructor, but the field is then overwritten
     * with AudioRecorderManager's count. A volumeAmplification of 1.0 makes the Miui callback skip
     * gain. The Miui encoder is tried only when AudioUtils reports the permission, and a
     * constructor failure falls back to CarAudioHardEncoder. createEncoder itself does not call
     * putEncoder.
     */
    public static CarAudioHardEncoder createEncoder(int id, String mimeType, int bitRate, int sampleRate, int channelCount, final int channelMaskOption, final int bitPerSample, int bufferSize, int priority, boolean encodeMute, long muteTsThreshold, MixRuleConfig mixingRule) {
        AudioEncodeConfig config = new AudioEncodeConfig(mimeType, bitRate, sampleRate, channelCount, 2, channelMaskOption, bitPerSample);
        config.bufferSize = bufferSize;
        config.priority = priority;
        config.encodeMute = encodeMute;
        config.muteTsThreshold = muteTsThreshold;
        config.mixingRule = mixingRule;
        config.volumeAmplification = 1.0f;
        config.channelCount = AudioRecorderManager.getChannelCount();
        config.mIsCar = true;
        if (mimeType.equals("audio/mihc")) {
            config.bufferDurationMs = 20;
        }
        // This must come before either encoder is built, because MiuiAudioHardEncoder's
        // constructor and onChannelChanged read the config via getConfig(id).
        putConfig(id, config);
        CarAudioHardEncoder audioEncoder;
        if (AudioUtils.hasPermission(Mirror.getApp())) {
            try {
                audioEncoder = new MiuiAudioHardEncoder(id);
            } catch (Throwable t) {
                MirrorLogger.error2("EncodeProcessor", "fail to create MiuiAudioHardEncoder", t);
                audioEncoder = new CarAudioHardEncoder(id);
            }
        } else {
            audioEncoder = new CarAudioHardEncoder(id);
        }
        // Fresh listener state for this id. The Miui input callback updates it and sends it on
        // each mute transition.
        RecordCallbackManager.putState(id, new RecordCallbackManager.RecordState());
        return audioEncoder;
    }
}
