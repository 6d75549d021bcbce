/*
 * Runs an audio sink on top of MirrorControl, passing itself as the listener so events reach the
 * onSink methods, which log them and forward them to the caller's callback. The constructor
 * creates a native option object, and setAudioSinkOption either stores a value locally or writes
 * it into that object. startAudioSink then applies encryption settings, creates a reporter,
 * creates the native sink, sends its audio capabilities and starts it. closeAudioSink frees the
 * sink, the option object and the reporter. Once closed, the option handle is 0, so later option
 * calls are ignored and a restart would create the sink without options.
 */
package com.xiaomi.mirrorcontrol;

import android.util.Log;

import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.miplay.report.MirrorReporter;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MirrorControlAudioSink {
    public interface AudioSinkCallback {
        void onSinkInfo(int infoType, long value);

        void onSinkInfo(int infoType, long value, long extra);

        void onSinkError(int errorType, int errorExtra);

        void onSinkConnected();

        void onSinkDisconnected();
    }

    private static final String TAG = "MirrorControlAudioSink";

    /**
     * 0 means no native sink exists. startAudioSink sets it and closeAudioSink resets it.
     */
    private long mirrorHandle = 0L;

    /**
     * Created in the constructor and reset to 0 by closeAudioSink. The option setters do nothing
     * while it is 0.
     */
    private long optionHandle = 0L;

    /**
     * On by default and changed by option 23. It is read only in startAudioSink, where it selects
     * Encrypt_Type 4 when on or 0 when off.
     */
    private boolean mEncryptEnable = true;

    /**
     * 0 means unset, so startAudioSink derives the value from the channel count. Option 52 sets it
     * directly.
     */
    private int mAudioChannelMask = 0;

    private MirrorControl mirror = new MirrorControl();

    private AudioSinkCallback mCallback;

    /**
     * Static, so it is shared by every sink. setLogManager also copies it into
     * MirrorControl.sLogger.
     */
    private static WeakReference<MirrorControl.ILogger> sLogger;

    private MirrorReporter mReporter;

    public void onSinkInfo(int infoType, long value) {
        Log.d(TAG, "onSinkInfo " + infoType);
        if (this.mCallback != null)
            this.mCallback.onSinkInfo(infoType, value);
    }

    public void setAudioSinkOption(int optionType, int value) {
        // Options 23 and 52 are stored in fields and take effect only at the next startAudioSink.
        // Option 36 is rejected. This int overload never forwards option 4, and all other options
        // are forwarded only while an option handle exists.
        if (23 == optionType) {
            this.mEncryptEnable = (1 == value);
            return;
        }
        if (36 == optionType) {
            Log.e(TAG, "Energy_Mode option sink not support");
            return;
        }
        if (52 == optionType) {
            this.mAudioChannelMask = value;
            return;
        }
        if (this.mirror != null && this.optionHandle != 0L && 4 != optionType)
            this.mirror.setMirrorOption(this.optionHandle, optionType, value);
    }

    public void onSinkInfo(int infoType, long value, long extra) {
        Log.d(TAG, "onSinkInfo " + infoType);
        if (this.mCallback != null)
            this.mCallback.onSinkInfo(infoType, value, extra);
    }

    public void setAudioSinkOption(int optionType, byte[] value, int len) {
        if (36 == optionType) {
            Log.e(TAG, "Energy_Mode option sink not support");
            return;
        }
        if (this.mirror != null && this.optionHandle != 0L)
            this.mirror.setMirrorOptionByte(this.optionHandle, optionType, value, len);
    }

    public void setAudioSinkOption(int optionType, String value) {
        if (36 == optionType) {
            Log.e(TAG, "Energy_Mode option sink not support");
            return;
        }
        if (this.mirror != null && this.optionHandle != 0L)
            this.mirror.setMirrorOptionString(this.optionHandle, optionType, value);
    }

    public void updateMetaInfoField(Map.Entry<String, Object> entry) {
        if (this.mReporter != null)
            this.mReporter.updateMetaInfoField(entry);
    }

    public MirrorControlAudioSink(AudioSinkCallback callback) {
        this.optionHandle = this.mirror.createMirrorOption();
        Log.d(TAG, "createMirrorOption optionHandle:" + this.optionHandle);
        this.mCallback = callback;
    }

    public boolean closeAudioSink() {
        boolean ret = false;
        // The option handle, log info and reporter are released even when no sink handle exists.
        if ((this.mirrorHandle != 0L || this.optionHandle != 0L) && this.mirror != null) {
            if (this.mirrorHandle != 0L)
                ret = this.mirror.closeSinkMirror(this.mirrorHandle);
            Log.d(TAG, "closeMirrorOption optionHandle:" + this.optionHandle);
            // The native sink is closed first, and only then are the log info and option object it
            // was created with released.
            this.mirror.releaseMirrorLogInfo(this.optionHandle);
            this.mirror.closeMirrorOption(this.optionHandle);
            if (this.mReporter != null) {
                this.mReporter.uninit();
            } else {
                Log.e(TAG, "mirror report null");
            }
            // With both handles reset, a second closeAudioSink skips all of this and returns
            // false.
            this.mirrorHandle = 0L;
            this.optionHandle = 0L;
            this.mReporter = null;
        }
        return ret;
    }

    public void onSinkConnected() {
        Log.d(TAG, "onSinkConnected");
        if (this.mCallback != null)
            this.mCallback.onSinkConnected();
    }

    public void onSinkDisconnected() {
        Log.d(TAG, "onSinkDisconnected");
        if (this.mCallback != null)
            this.mCallback.onSinkDisconnected();
    }

    public void onSinkError(int errorType, int errorExtra) {
        Log.d(TAG, "onSinkError " + errorType);
        if (this.mCallback != null)
            this.mCallback.onSinkError(errorType, errorExtra);
    }

    public void onSinkTsStreamData(byte[] data) {
        Log.d(TAG, "onSinkTsStreamData");
    }

    public void setLogManager(MirrorControl.ILogger logger) {
        // The most recent call on any instance wins, because both logger fields are static.
        sLogger = new WeakReference<>(logger);
        MirrorControl.sLogger = sLogger;
    }

    public boolean startAudioSink(MirrorMetaInfo meta_info, String address, int port, int sampleRate, int audioBitsPerSample, int audioChannels, int audioEncType, int audioEncBitrate) {
        Log.d(TAG, "port:" + port + " audioSampleRate:" + sampleRate + " audioBitsPerSample:" + audioBitsPerSample);
        Log.d(TAG, "audioChannels:" + audioChannels + " audioEncType:" + audioEncType + " audioEncBitrate:" + audioEncBitrate + " mAudioChannelMask:" + this.mAudioChannelMask);
        if (this.mirror != null) {
            int audioChannelMask = 2;
            if (this.optionHandle != 0L) {
                // These options are written before createMirrorAudioSink, because the sink
                // receives the option handle when it is created.
                this.mirror.setMirrorOption(this.optionHandle, IMirrorCommon.Encrypt_Type, this.mEncryptEnable ? 4 : 0);
                this.mirror.setMirrorOption(this.optionHandle, IMirrorCommon.Encrypt_Data_Len, 256);
                this.mirror.setMirrorOption(this.optionHandle, IMirrorCommon.Encrypt_Data_Format, 2);
                this.mirror.setMirrorOption(this.optionHandle, IMirrorCommon.Data_IntegrityChecking_Enable, 1);
                this.mirror.setMirrorOption(this.optionHandle, IMirrorCommon.Data_IntegrityChecking_Level, 1);
            }
            // The same option handle is passed both as the target and as the log handler.
            this.mirror.setMirrorLogInfo(this.optionHandle, this.optionHandle);
            meta_info.mirror_type_ = MirrorMetaInfo.MirrorType.SINK;
            this.mReporter = new MirrorReporter();
            // The reporter's handle is stored as an option before the sink is created, so the sink
            // is created with the reporter already set.
            Object reportHandle = this.mReporter.init(this.optionHandle, meta_info);
            this.mirror.setMirrorOptionObject(this.optionHandle, IMirrorCommon.Report_AndroidReporter, reportHandle);
            // A result of 0 skips all device info and makes this method return false.
            this.mirrorHandle = this.mirror.createMirrorAudioSink(this, address, port, this.optionHandle);
            if (this.mirrorHandle != 0L) {
                this.mirror.setDeviceInfo(this.mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_SAMPLERATE, sampleRate);
                this.mirror.setDeviceInfo(this.mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_BITSPERSAMPLE, audioBitsPerSample);
                // For example, with the mask unset and 6 channels, the mask becomes 4.
                if (this.mAudioChannelMask == 0) {
                    this.mAudioChannelMask = this.mirror.guessMiPlayChannelMaskFromChannel(audioChannels);
                    Log.i(TAG, "startAudioSink, channel=" + audioChannels + " channelMask=" + this.mAudioChannelMask);
                }
                // With more than 2 channels and no 0x8 flag, the sink falls back to stereo: 6
                // channels with encType 1 become 2 channels with mask 2. With 2 or fewer channels
                // and the flag set, only the flag is cleared: 0x9 becomes 1, while 0x8 alone
                // leaves nothing and becomes 2.
                if (audioChannels > 2 && (audioEncType & 0x8) == 0) {
                    this.mAudioChannelMask = 2;
                    audioChannels = 2;
                    Log.w(TAG, "audioChannels changed to 2 channelMask change to " + this.mAudioChannelMask);
                } else if (audioChannels <= 2 && (audioEncType & 0x8) != 0) {
                    // Drop the 0x8 flag; fall back to 2 when nothing else is left
                    if ((audioEncType & 0xFFFFFFF7) != 0) {
                        audioChannelMask = audioEncType & 0xFFFFFFF7;
                    }
                    audioEncType = audioChannelMask;
                    Log.w(TAG, "audioEncType changed to " + audioEncType);
                }
                this.mirror.setDeviceInfo(this.mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_CHANNELS, audioChannels);
                this.mirror.setDeviceInfo(this.mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_ENCTYPE, audioEncType);
                this.mirror.setDeviceInfo(this.mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_BITRATE, audioEncBitrate);
                this.mirror.setDeviceInfo(this.mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_CHANNELMASK_MAX, this.mAudioChannelMask);
            }
            // startSinkMirror is called only when creation returned a nonzero handle.
            return (this.mirrorHandle != 0L && this.mirror.startSinkMirror(this.mirrorHandle));
        }
        return false;
    }

    public boolean stopAudioSink() {
        // Returns true whether or not a sink existed or stopping it succeeded. The handle is kept,
        // so closeAudioSink is still needed to free it.
        if (this.mirrorHandle != 0L && this.mirror != null)
            this.mirror.stopSinkMirror(this.mirrorHandle);
        return true;
    }
}
