/*
 * Decides how audio channels are started and stopped for a terminal: either through the car
 * channel manager together with the standard manager, or through the standard manager alone. A
 * single process-wide instance from InstanceHolder checks dynamic-record support once, in its
 * constructor. updateCapabilities then sets mMultiChannelEnabled from the peer's capability map,
 * so it must run before start and stop if they are to take the multi-channel path. reset clears
 * the flag again. start and stop do nothing when DeviceUtils2.isNotPad() returns false.
 */
package app.audio.channel;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;

import app.audio.AudioChannelManager;

import java.util.Map;

import miui.media.MiuiAudioPlaybackRecorder;

import app.mirror.util.DeviceUtils2;

import app.audio3.CarAudioChannelManager;

import w2.RecordManager;

import app.synergy4.CapabilityManager;

public class AudioChannelCompat {
    public boolean supportsDynamicRecord = false;
    public boolean mMultiChannelEnabled = false;

    public AudioChannelCompat() {
        // Computed once per instance; later calls to updateCapabilities reuse this value instead
        // of querying the platform again.
        supportsDynamicRecord = isDynamicRecordSupported();
    }

    public static AudioChannelCompat getInstance() {
        return InstanceHolder.instance;
    }

    public boolean isMultiChannelEnabled() {
        return mMultiChannelEnabled;
    }

    public final boolean hasMultiChannelCapability(Map map) {
        // The capability string is looked up under this app's own package name, so entries for
        // other packages in the map have no effect.
        boolean hasCapability = CapabilityManager.containsCapability((String) map.get(Mirror.getApp().getPackageName()), "multi_audio_channel");
        MirrorLogger.info3("ChannelCompat", "hasMultiChannelCapability : " + hasCapability);
        return hasCapability;
    }

    public boolean isDynamicRecordSupported() {
        try {
            MirrorLogger.info3("ChannelCompat", "audio sdk version: " + MiuiAudioPlaybackRecorder.getVersion() + "isSupportDynamicRecord" + MiuiAudioPlaybackRecorder.isSupportDynamicRecord());
            return MiuiAudioPlaybackRecorder.isSupportDynamicRecord();
        } catch (Error e) {
            MirrorLogger.warn3("ChannelCompat", "isSupportMIHC failed:" + e);
            return false;
        }
    }

    public void updateCapabilities(Map map) {
        MirrorLogger.info3("ChannelCompat", "capabilities = " + map);
        // Both conditions are required: a peer that advertises the capability still gets the
        // single-manager path on a device without dynamic recording.
        if (!hasMultiChannelCapability(map) || !supportsDynamicRecord) {
            mMultiChannelEnabled = false;
        } else {
            mMultiChannelEnabled = true;
        }
    }

    public void reset() {
        MirrorLogger.info3("ChannelCompat", "reset ");
        mMultiChannelEnabled = false;
    }

    public void start(Terminal terminal) {
        if (!DeviceUtils2.isNotPad()) {
            MirrorLogger.info3("ChannelCompat", "current device is not phone, should not start audio channel for car XXXXXXXXX");
            return;
        }
        if (mMultiChannelEnabled) {
            MirrorLogger.info3("ChannelCompat", "CarAudioChannelManager.getInstance().start");
            // Multi-channel split: channel 0 goes to the car manager and channel 1 to the standard
            // manager, while the single path below gives both 0 and 1 to the standard manager.
            CarAudioChannelManager.getInstance().startChannels(terminal, new int[]{0});
            AudioChannelManager.getInstance().start(terminal, new int[]{1});
            return;
        }
        MirrorLogger.info3("ChannelCompat", "AudioChannelManager.getInstance().start");
        AudioChannelManager.getInstance().start(terminal, new int[]{0, 1});
    }

    public void stop(Terminal terminal) {
        if (!DeviceUtils2.isNotPad()) {
            MirrorLogger.info3("ChannelCompat", "current device is not phone, should not stop audio channel for car XXXXXXXXX");
            return;
        }
        if (mMultiChannelEnabled) {
            // The Throwable is passed only so the log records the call stack of whoever stopped
            // the channels.
            MirrorLogger.info2("ChannelCompat", "CarAudioChannelManager.getInstance().stop", new Throwable());
            // Stop passes channels 0, 1 and 2 to both managers and releases all recorders. The
            // branch is chosen from the current flag, so calling reset or updateCapabilities
            // between start and stop changes which managers are stopped.
            CarAudioChannelManager.getInstance().stopChannels(terminal, new int[]{0, 1, 2});
            AudioChannelManager.getInstance().stop(terminal, new int[]{0, 1, 2});
            RecordManager.releaseAllRecorders();
            return;
        }
        MirrorLogger.info3("ChannelCompat", "AudioChannelManager.getInstance().stop");
        AudioChannelManager.getInstance().stop(terminal, new int[]{0, 1, 2});
    }

    /**
     * Holder idiom: the instance is created when this class is first loaded through getInstance,
     * and class initialization makes that creation happen once.
     */
    public static abstract class InstanceHolder {
        public static final AudioChannelCompat instance = new AudioChannelCompat();
    }
}
