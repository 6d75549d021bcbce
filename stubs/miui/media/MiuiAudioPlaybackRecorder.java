// Stand-in for the OS vendor framework's playback capture service (miui.media.MiuiAudioPlaybackRecorder):
// makes capture recorders (MiDynamicAudioRecord). With no audio mixer here, their uid filters, mixing
// rules and the declared capabilities select nothing, and the played content never changes format, so
// a format callback is never called. Dynamic (multichannel) capture is offered only when system property
// "ro.vendor.audio.dynamic_record" is true; the SDK version is "ro.vendor.audio.capture_version".
package miui.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiopolicy.AudioMixingRule;
import android.os.SystemProperties;

public class MiuiAudioPlaybackRecorder {
    public MiuiAudioPlaybackRecorder(Context context) {
    }

    public static int getVersion() {
        return SystemProperties.getInt("ro.vendor.audio.capture_version", 1);
    }

    public static boolean isSupportDynamicRecord() {
        return SystemProperties.getBoolean("ro.vendor.audio.dynamic_record", false);
    }

    public MiDynamicAudioRecord createRecorder(int sampleRate, int channelMask, int encoding, int[] uidList, int flags) {
        return new MiDynamicAudioRecord(sampleRate, channelMask, encoding,
                AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding));
    }

    public MiDynamicAudioRecord createDynamicRecorder(AudioFormat format, AudioMixingRule rule, int bufferSize, int flags) {
        return new MiDynamicAudioRecord(format.getSampleRate(), format.getChannelMask(), format.getEncoding(), bufferSize);
    }

    public void releaseRecorder(AudioRecord record) {
        record.release();
    }

    public void updateUid(int[] uidList, AudioRecord record) {
    }

    public void updateRule(AudioMixingRule rule, AudioRecord record) {
    }

    public void setAudioCapability(int[] capabilities, int mode, int flags) {
    }

    public void registerFormatCallback(MiFormartCallback callback) {
    }

    public void unregisterCallback(MiFormartCallback callback) {
    }
}
