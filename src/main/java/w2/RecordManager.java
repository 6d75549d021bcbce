/*
 * Builds and keeps, for each stream type, the recorder wrapper, the capture record and the mixing
 * and format rules, and holds per-type flags that RawRecordThread reads. createRecorder wraps the
 * AudioRecorderManager recorder of the same type and builds it under the type's lock with a 16-bit
 * PCM format and the type's mixing rule. It stores the rule's copy as the format rule and then
 * registers the resulting record. releaseAllRecorders stops and releases every wrapper, so the
 * next createRecorder builds new ones.
 */
package w2;

import android.media.AudioFormat;
import android.media.audiopolicy.AudioMixingRule;

import com.xiaomi.mirror.MirrorLogger;

import java.util.HashMap;

import miui.media.MiDynamicAudioRecord;
import miui.media.MiuiAudioPlaybackRecorder;

import app.audio.channel.DynamicRecorderWrapper;
import encoder.MixRuleConfig;
import audio.encode.AudioEncodeConfig;

/**
 * For record
 */
public abstract class RecordManager {
    public static final HashMap    recordLocks = new HashMap() {
        {
            put(0, new Object());
            put(1, new Object());
            put(2, new Object());
        }
    };
    /**
     * When true for a type, RawRecordThread keeps reading but writes nothing; resetCallbackFlag
     * sets it back to false.
     */
    public static final HashMap callbackEnabled = new HashMap() {
        {
            put(0, false);
            put(1, false);
            put(2, false);
        }
    };

    /**
     * Wrappers keyed by type, created by createRecorder and emptied by releaseAllRecorders.
     */
    public static HashMap recorders = new HashMap();

    public static final HashMap<Integer, MiDynamicAudioRecord>    records = new HashMap<>();
    public static final HashMap<Integer, MixRuleConfig>    mixingRules = new HashMap<>();
    public static final HashMap<Integer, MixRuleConfig>    formatRules = new HashMap<>();

    public static void addRecord(int type, MiDynamicAudioRecord record) {
        MirrorLogger.info3("RecodeManager", "addRecord," + "type = " + type + "hashcode = " + record);

        records.put(type, record);
    }
    /**
     * Records, rules and flags stay in their maps after this; only the wrappers are dropped.
     */
    public static void releaseAllRecorders() {
        for (Object recorder : recorders.values()) {
            ((DynamicRecorderWrapper)recorder).stopAndRelease();
        }
        recorders.clear();
    }

    public static DynamicRecorderWrapper getRecorder(int type) {
       return (DynamicRecorderWrapper) recorders.get(type);
    }

    public static MixRuleConfig getFormatRule(int type) {
        return formatRules.get(type);
    }

    public static MixRuleConfig getMixingRule(int type) {
        return mixingRules.get(type);
    }

    public static MiDynamicAudioRecord getRecord(int type) {

        return records.get(type);
    }


    public static void createRecorder(boolean isDynamic, AudioEncodeConfig config, final int type) {
        // An existing wrapper makes this call a no-op, so config is ignored until
        // releaseAllRecorders clears the type.
        if (recorders.containsKey(type)) {
            MirrorLogger.info3("devtag", "has recorder hashcode = " + ((DynamicRecorderWrapper)recorders.get(type)).hashCode());
            return;
        }
        recorders.put(type, new DynamicRecorderWrapper((MiuiAudioPlaybackRecorder) AudioRecorderManager.recorders.get(type), isDynamic));
        // If config has no mixing rule, one stored earlier through putMixingRule is used; the type
        // must have one before the build below.
        if (!(config.mixingRule == null)) {
            RecordManager.mixingRules.put(type, config.mixingRule);
        }
        MirrorLogger.info3("RecodeManager", "initRecorder config: " + config);
        int mask = config.channelMask;
        // Dynamic recorders receive the maximum channel mask, while the build format below uses
        // config.channelMask.
        if (isDynamic) {
            ((DynamicRecorderWrapper) recorders.get(type)).setAudioCapability(new int[]{config.maxChannelMask}, config.bitPerSample, config.sampleRate);
        }
        try {
            AudioFormat format = new AudioFormat.Builder().setSampleRate(config.sampleRate).setChannelMask(mask).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
            synchronized (recordLocks.get(type)) {
                MixRuleConfig mixRuleConfig = mixingRules.get(type);
                AudioMixingRule audioMixingRule = mixRuleConfig.toAudioMixingRule();
                // The stored format rule is the result of copy(), taken before the build.
                MixRuleConfig mixRuleConfigClone = mixRuleConfig.copy();
                ((DynamicRecorderWrapper) recorders.get(type)).buildRecorder(format, audioMixingRule, 2, config.priority);
                formatRules.put(type, mixRuleConfigClone);
            }
        } catch (NoSuchMethodError e) {
        }
        // If the build threw NoSuchMethodError, no format rule is stored, yet the record is still
        // registered; a dynamic wrapper supplies its dynamic recorder and any other wrapper its
        // plain recorder.
        if (isDynamic) {
            MirrorLogger.info3("RecodeManager", "initRecorder dynamic recorder: " + ((DynamicRecorderWrapper)recorders.get(type)).getDynamicRecorder());
            addRecord(type, ((DynamicRecorderWrapper)recorders.get(type)).getDynamicRecorder());
        } else {
            MirrorLogger.info3("RecodeManager", "initRecorder recorder: " + ((DynamicRecorderWrapper)recorders.get(type)).getRecorder());
            addRecord(type, ((DynamicRecorderWrapper)recorders.get(type)).getRecorder());
        }
    }

    public static void startRecorder(boolean isDynamic, AudioEncodeConfig config, final int type) {
        MirrorLogger.info3("devtag", "+++++++++start create Recorder");
        createRecorder(isDynamic, config, type);
    }


    public static void removeFormatRule(int type) {
        formatRules.remove(type);
    }

    public static void removeRecord(int type) {
        records.remove(type);
    }

    public static void resetCallbackFlag(int type) {
        callbackEnabled.put(type, false);
    }

    public static void putFormatRule(int type, MixRuleConfig formatRule) {
        formatRules.put(type, formatRule);
    }

    public static void putMixingRule(int type, MixRuleConfig mixingRule) {
        mixingRules.put(type, mixingRule);
    }

}
