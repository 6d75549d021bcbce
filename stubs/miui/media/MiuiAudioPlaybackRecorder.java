// Stand-in for the OS vendor framework's playback capture service (miui.media.MiuiAudioPlaybackRecorder):
// makes capture recorders (MiDynamicAudioRecord) and keeps each one's uid filter and mixing rule, the
// declared capabilities and the format callbacks. Dynamic (multichannel) capture is offered only when
// system property "ro.vendor.audio.dynamic_record" is true; the SDK version is "ro.vendor.audio.capture_version".
package miui.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiopolicy.AudioMixingRule;
import android.os.Message;
import android.os.SystemProperties;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MiuiAudioPlaybackRecorder {
    private final Context context;
    private final Map<AudioRecord, int[]> uids = new ConcurrentHashMap<>();
    private final Map<AudioRecord, AudioMixingRule> rules = new ConcurrentHashMap<>();
    private final List<MiFormartCallback> callbacks = new CopyOnWriteArrayList<>();
    private int[] capabilities = new int[0];

    public MiuiAudioPlaybackRecorder(Context context) {
        this.context = context;
    }

    public static int getVersion() {
        return SystemProperties.getInt("ro.vendor.audio.capture_version", 1);
    }

    public static boolean isSupportDynamicRecord() {
        return SystemProperties.getBoolean("ro.vendor.audio.dynamic_record", false);
    }

    public MiDynamicAudioRecord createRecorder(int sampleRate, int channelMask, int encoding, int[] uidList, int flags) {
        MiDynamicAudioRecord record = new MiDynamicAudioRecord(sampleRate, channelMask, encoding,
                AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding));
        uids.put(record, uidList == null ? new int[0] : uidList.clone());
        return record;
    }

    public MiDynamicAudioRecord createDynamicRecorder(AudioFormat format, AudioMixingRule rule, int bufferSize, int flags) {
        MiDynamicAudioRecord record = new MiDynamicAudioRecord(format.getSampleRate(), format.getChannelMask(),
                format.getEncoding(), bufferSize);
        if (rule != null) {
            rules.put(record, rule);
        }
        return record;
    }

    public void releaseRecorder(AudioRecord record) {
        uids.remove(record);
        rules.remove(record);
        record.release();
    }

    public void updateUid(int[] uidList, AudioRecord record) {
        uids.put(record, uidList == null ? new int[0] : uidList.clone());
    }

    public void updateRule(AudioMixingRule rule, AudioRecord record) {
        rules.put(record, rule);
    }

    public int[] getUids(AudioRecord record) {
        return uids.get(record);
    }

    public void setAudioCapability(int[] capabilities, int mode, int flags) {
        this.capabilities = capabilities.clone();
    }

    public void registerFormatCallback(MiFormartCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(MiFormartCallback callback) {
        callbacks.remove(callback);
    }

    /** The played content changed channel layout: tells the format callbacks. */
    public void notifyChannelChanged(int channelMask) {
        for (MiFormartCallback callback : callbacks) {
            Message msg = Message.obtain();
            msg.obj = channelMask;
            callback.onChannelChanged(msg);
        }
    }
}
