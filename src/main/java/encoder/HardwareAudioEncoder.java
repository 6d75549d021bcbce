/*
 * Captures device playback into the base encoder's record path through the platform's playback
 * recorder. onPrepared creates the dynamic recorder from the config and the current mix rule
 * before prepareRecord runs. updateUidSet and applyUsages push changes into that live recorder,
 * and they do nothing before it exists or after onReleased clears it.
 */
package encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import java.util.Set;

import miui.media.MiuiAudioPlaybackRecorder;

/**
 * AudioHardEncoder whose recorder comes from the vendor's playback recorder: it captures the
 * playback that the mix rule's usages (or the routed uids) select, and takes rule and uid changes
 * while it records.
 */
public class HardwareAudioEncoder extends AudioHardEncoder {
    public final MiuiAudioPlaybackRecorder recorder = new MiuiAudioPlaybackRecorder(Mirror.getApp());

    public HardwareAudioEncoder(AudioEncoderConfig config) {
        super(config);
    }

    @Override
    public void onPrepared() {
        // Two channels select the stereo input mask and any other count selects mono; the buffer
        // is the platform minimum for that 16-bit format.
        AudioFormat format = new AudioFormat.Builder().setSampleRate(config.sampleRate)
                .setChannelMask(config.channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
        int bufferSize = AudioRecord.getMinBufferSize(format.getSampleRate(), format.getChannelMask(), format.getEncoding());
        audioRecord = recorder.createDynamicRecorder(format,
                config.mixRule == null ? null : config.mixRule.toAudioMixingRule(), bufferSize, 2);
        prepareRecord();
    }

    @Override
    public void onReleased() {
        // The record thread is stopped before the recorder is released, so it no longer reads from
        // it.
        stopRecordThread();
        if (audioRecord != null) {
            recorder.releaseRecorder(audioRecord);
            audioRecord = null;
        }
        super.onReleased();
    }

    @Override
    public void updateUidSet(Set uidSet, boolean enabled) {
        if (audioRecord == null) {
            MirrorLogger.debug3("HardwareAudioEncoder", "updateUidSet ignore");
            return;
        }
        // Disabling passes an empty uid array; the set must hold Integer values, or the stream
        // throws ClassCastException.
        int[] uids = enabled ? ((Set<Integer>) uidSet).stream().mapToInt(Integer::intValue).toArray() : new int[0];
        recorder.updateUid(uids, audioRecord);
    }

    @Override
    public void applyUsages() {
        if (audioRecord != null && config.mixRule != null) {
            recorder.updateRule(config.mixRule.toAudioMixingRule(), audioRecord);
        }
    }
}
