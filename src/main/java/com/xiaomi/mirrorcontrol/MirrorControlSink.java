/*
 * Wraps MirrorControl as the receiving side of a mirror session and forwards its events to a
 * SinkCallback. The constructor creates an option handle. The setters then either store video and
 * audio capabilities in fields or pass options straight to that handle. startMirror fixes the
 * encryption and media options, attaches a MirrorReporter, creates the sink with this instance,
 * pushes the stored capabilities as device info and starts it. stopMirror only stops the sink;
 * closeMirror releases the handles and the reporter. Stored capabilities reach the library only
 * when startMirror creates a new sink, so they must be set before that call.
 */
package com.xiaomi.mirrorcontrol;

import android.util.Log;
import android.view.Surface;

import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.miplay.report.MirrorReporter;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MirrorControlSink {
    /**
     * Each onSink* method of the outer class logs and then calls the matching method here. An
     * event is dropped after logging when no callback was given to the constructor.
     */
    public interface SinkCallback {
        void onSinkConnected();

        void onSinkDisconnected();

        void onSinkError(int what, int extra);

        void onSinkInfo(int what, long extra);

        /**
         * @param what 信息对应的key
         * @param extra 信息对应的数值
         */
        void onSinkInfo(int what, long extra, long arg);
    }

    private static final String TAG = "MirrorControlSink";
    /**
     * Static, so it is shared by every instance. setLogManager replaces it and also
     * MirrorControl.sLogger, so the last call wins for all sinks. The weak reference does not keep
     * the logger alive.
     */
    private static WeakReference<MirrorControl.ILogger> sLogger;
    private MirrorControl mirror;
    private SinkCallback mCallback;
    public void onSinkInfo(int what, long extra)
    {
        Log.d(TAG, "onSinkInfo " + what);
        if (mCallback != null) {
            mCallback.onSinkInfo(what, extra);
        }
    }

    /**
     * @param what 信息对应的key
     * @param extra 信息对应的数值
     */
    public void onSinkInfo(int what, long extra, long arg)
    {
        Log.d(TAG, "onSinkInfo " + what);
        if (mCallback != null) {
            mCallback.onSinkInfo(what, extra, arg);
        }
    }
    public void onSinkConnected() {
        Log.d(TAG, "onSinkConnected");
        if (mCallback != null) {
            mCallback.onSinkConnected();
        }
    }

    public void onSinkDisconnected() {
        Log.d(TAG, "onSinkDisconnected");
        if (mCallback != null) {
            mCallback.onSinkDisconnected();
        }
    }

    public void onSinkError(int what, int extra)
    {
        Log.d(TAG, "onSinkError " + what);
        if (mCallback != null) {
            mCallback.onSinkError(what, extra);
        }
    }

    /**
     * The stream bytes are only logged; nothing is stored or passed to the callback.
     */
    public void onSinkTsStreamData(byte[] data) {
        Log.d(TAG, "onSinkTsStreamData");
    }

    /**
     * Passes mirrorHandle as it stands, which is zero before startMirror and after closeMirror.
     */
    public void releaseVideoCodec() {
        Log.d(TAG, "stopVideoCodec: ");
        if (mirror != null) {
            mirror.releaseVideoCodec(this.mirrorHandle);
        }
    }

    public void setLogManager(MirrorControl.ILogger logManager) {
        sLogger = new WeakReference<>(logManager);
        MirrorControl.sLogger = sLogger;
    }

    /**
     * Zero means the handle does not exist. mirrorHandle comes from createSinkMirror. optionHandle
     * comes from the constructor, or from startMirror after closeMirror has cleared it.
     */
    private long mirrorHandle = 0;
    private long optionHandle = 0;
    private long mReporterHandle = 0L;
    private MirrorReporter mReporter;

    /**
     * Defaults sent as device info if no setter changes them: 48000 Hz, 2 channels, 16 bits per
     * sample, 192000 bps. The media type is changed by option 33 from either setVideoSinkOption or
     * setMirrorSinkOption, and the last call wins.
     */
    private int mSinkMediaType = 3;
    private int mSinkAudioSamplerate = 48000;
    private int mSinkAudioChannels = 2;
    private int mSinkAudioBitspersample = 16;
    private int mSinkAudioEnctype = 1;
    private int mGamutType = 0;
    private int mSinkAudioEncbitrate = 192*1000;
    private int mSinkAudioBytesPerFrame = 4096;
    /**
     * Changed only by setSinkAudioInfo. mirror is assigned in the constructor and never cleared
     * here, so that recalculation always runs.
     */
    private int mAudioChannelMask = 2;
    /**
     * The arguments are bits per sample before channel. The values take effect only when
     * startMirror next creates a sink, so a call while a sink exists changes nothing until
     * closeMirror and startMirror are called again.
     */
    public void setSinkAudioInfo(int samplerate, int bitspersample, int channel, int enctype, int encbitrate) {
        this.mSinkAudioSamplerate = samplerate;
        this.mSinkAudioChannels = channel;
        this.mSinkAudioBitspersample = bitspersample;
        this.mSinkAudioEnctype = enctype;
        this.mSinkAudioEncbitrate = encbitrate;

        if (null !=  mirror) {
            this.mAudioChannelMask = mirror.guessMiPlayChannelMaskFromChannel(mSinkAudioChannels);
            Log.i(TAG, "setSinkAudioInfo, channel=" + mSinkAudioChannels + " channelMask=" + mAudioChannelMask);
        }
    }

    /**
     * Maximums default to 1080x2400 at 60 fps and 15000000 bps. The current values stay -1 unless
     * set, and are then sent as -1.
     */
    private int mSinkVideoMaxWidth = 1080;
    private int mSinkVideoMaxHeight = 2400;
    private int mSinkVideoMaxFps = 60;
    private int mSinkVideoMaxBitrate = 15*1000*1000;
    private int mSinkVideoCurrentWidth = -1;
    private int mSinkVideoCurrentHeight = -1;
    private int mSinkVideoCurrentFps = -1;
    private int mSinkVideoCurrentBitrate = -1;
    /**
     * True only when option 23 is set with value 1. startMirror turns it into an encrypt type of
     * 4, or 0 when false.
     */
    private boolean mEncryptEnable = false;

    // Option and device info keys are the numeric keys of the native mirror library.
    public void setVideoSinkOption(int type, int value) {
        // Keys 256 to 259 set the maximums and 272 to 275 the current values; 19 sets the gamut
        // and 33 the media type. For example, setVideoSinkOption(257, 1440) makes 1440 the maximum
        // width sent at the next sink creation. Other keys are logged and ignored.
        if (257 == type) {
            mSinkVideoMaxWidth = value;
        } else if (258 == type) {
            mSinkVideoMaxHeight = value;
        } else if (259 == type) {
            mSinkVideoMaxFps = value;
        } else if (256 == type) {
            mSinkVideoMaxBitrate = value;
        } else if (273 == type) {
            mSinkVideoCurrentWidth = value;
        } else if (274 == type) {
            mSinkVideoCurrentHeight = value;
        } else if (275 == type) {
            mSinkVideoCurrentFps = value;
        } else if (272 == type) {
            mSinkVideoCurrentBitrate = value;
        } else if (19 == type) {
            mGamutType = value;
        } else if (33 == type) {
            Log.i(TAG, "setVideoSinkOption Media_Type:" + value);
            mSinkMediaType = value;
        } else {
            Log.e(TAG, "setVideoSinkOption type" + type + " is invalid.");
        }
    }

    /**
     * Keys 23 and 33 are only stored for startMirror and are not forwarded; key 36 is rejected.
     * Any other key goes to the option handle at once.
     */
    public void setMirrorSinkOption(int type, int value) {
        if (23 == type) {
            mEncryptEnable = (1 == value);
            return;
        }
        if (33 == type) {
            Log.i(TAG, "setAudioSinkOption Media_Type:" + value);
            mSinkMediaType = value;
            return;
        }

        if (36 == type) {
            Log.e(TAG, "Energy_Mode option sink not support");
            return;
        }

        if (null != mirror && 0 != optionHandle) {
            mirror.setMirrorOption(optionHandle, type, value);
        }
    }

    /**
     * Unlike the int overload, keys 23 and 33 are forwarded here; only 36 is rejected.
     */
    public void setMirrorSinkOption(int type, String valueString) {
        if (36 == type) {
            Log.e(TAG, "Energy_Mode option sink not support");
            return;
        }
        if (null != mirror && 0 != optionHandle) {
            mirror.setMirrorOptionString(optionHandle, type, valueString);
        }
    }

    /**
     * Same rule as the String overload; data and length are passed through unchanged.
     */
    public void setMirrorSinkOption(int type, byte[] data, int length) {
        if (36 == type) {
            Log.e(TAG, "Energy_Mode option sink not support");
            return;
        }
        if (null != mirror && 0 != optionHandle) {
            mirror.setMirrorOptionByte(optionHandle, type, data,length);
        }
    }

    /**
     * The option handle is created at once so that options can be set before startMirror. If it
     * comes back zero, startMirror tries again.
     */
    public MirrorControlSink(SinkCallback callback) {
        mirror = new MirrorControl();
        optionHandle = mirror.createMirrorOption();
        Log.d(TAG, "createMirrorOption optionHandle:" + optionHandle);
        mCallback = callback;
    }

    /**
     * With no sink yet, the surface goes to the library with a zero handle.
     */
    public boolean updateMirrorSurface(Surface surface)
    {
        Log.d(TAG, "updateMirrorSurface");
        if (mirror != null) {
            return mirror.updateOutputSurface(mirrorHandle, surface);
        }
        return false;
    }
    /**
     * Returns false only when mirror is null or sink creation fails; otherwise the result comes
     * from the library.
     */
    public boolean startMirror(MirrorMetaInfo metaInfo, String ip, int port, boolean useTls, Surface surface) {
        if (mirror == null) {
            return false;
        }

        // A sink already exists, so only the surface is swapped; metaInfo, ip, port and useTls are
        // not used.
        if (mirrorHandle != 0) {
            return mirror.updateOutputSurface(mirrorHandle, surface);
        }

        // Only zero after closeMirror or a failed creation in the constructor.
        if (optionHandle == 0) {
            optionHandle = mirror.createMirrorOption();
        }
        if (optionHandle != 0) {
            // Sets the fixed encryption and integrity options after any option passed through
            // setMirrorSinkOption.
            mirror.setMirrorOption(optionHandle, IMirrorCommon.Encrypt_Type, (mEncryptEnable?4:0));
            mirror.setMirrorOption(optionHandle, IMirrorCommon.Encrypt_Data_Len, 256);
            mirror.setMirrorOption(optionHandle, IMirrorCommon.Encrypt_Data_Format, 3);
            mirror.setMirrorOption(optionHandle, IMirrorCommon.Data_IntegrityChecking_Enable,0);
            mirror.setMirrorOption(optionHandle, IMirrorCommon.Data_IntegrityChecking_Level,0);

            // closeMirror releases this through releaseMirrorLogInfo.
            mirror.setMirrorLogInfo(optionHandle, optionHandle);

            //setting sink stream type: audio or video.
            mirror.setMirrorOption(optionHandle, IMirrorCommon.Media_Type,mSinkMediaType);
            mirror.setMirrorOption(optionHandle, IMirrorCommon.Video_Gamut_Type, mGamutType);
        }
        // Writes into the caller's metaInfo object, so a null metaInfo throws here.
        metaInfo.mirror_type_ = MirrorMetaInfo.MirrorType.SINK;

        // The reporter is created even if optionHandle is still zero.
        mReporter = new MirrorReporter();
        Object reporterObject = mReporter.init(optionHandle, metaInfo);
        mirror.setMirrorOptionObject(optionHandle, IMirrorCommon.Report_AndroidReporter, reporterObject);

        // This instance is passed to createSinkMirror along with the surface and options.
        mirrorHandle = mirror.createSinkMirror(this, ip, port, useTls, surface, optionHandle);
        // Device info is pushed after the sink is created but before startSinkMirror runs.
        if (0 != mirrorHandle) {
            // Set device info to mirror library.
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_VIDEO_MAX_WIDTH, mSinkVideoMaxWidth);
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_VIDEO_MAX_HEIGHT, mSinkVideoMaxHeight);
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_VIDEO_MAX_FPS, mSinkVideoMaxFps);
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_VIDEO_MAX_BITRATE, mSinkVideoMaxBitrate);
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_CURRENT_VIDEO_DECODE_WIDTH, mSinkVideoCurrentWidth);
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_CURRENT_VIDEO_DECODE_HEIGHT, mSinkVideoCurrentHeight);
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_CURRENT_VIDEO_DECODE_FPS, mSinkVideoCurrentFps);
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_CURRENT_VIDEO_DECODE_BITRATE, mSinkVideoCurrentBitrate);
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_SAMPLERATE, mSinkAudioSamplerate);
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_CHANNELS, mSinkAudioChannels);
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_BITSPERSAMPLE, mSinkAudioBitspersample);
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_ENCTYPE, mSinkAudioEnctype);
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_BITRATE, mSinkAudioEncbitrate);
            mirror.setDeviceInfo(mirrorHandle, IMirrorCommon.DEVICE_INFO_SUPPORT_AUDIO_CHANNELMASK_MAX, mAudioChannelMask);
        }

        // On failure the reporter is released but the option handle is kept, so the next call
        // reuses it.
        if (0 != mirrorHandle) {
            return mirror.startSinkMirror(mirrorHandle);
        } else {
            mReporter.uninit();
            mReporter = null;
            return false;
        }
    }

    /**
     * Always returns true, and no handle is reset. A later startMirror therefore only updates the
     * surface; a full restart needs closeMirror first.
     */
    public boolean stopMirror() {
        if (0 != mirrorHandle && null != mirror) {
            mirror.stopSinkMirror(mirrorHandle);
        }
        return true;
    }

    /**
     * Returns false and changes nothing if neither handle exists. Otherwise the options and
     * reporter are released whatever the native close returns, even when no sink was created.
     * optionHandle then stays zero until the next startMirror, so setMirrorSinkOption calls in
     * between are dropped.
     */
    public boolean closeMirror() {
        boolean result = false;
        if ((0 != mirrorHandle || 0 != optionHandle) && null != mirror) {
            if (0 != mirrorHandle)
                result = mirror.closeSinkMirror(mirrorHandle);
            Log.d(TAG, "closeMirrorOption optionHandle:" + optionHandle);
            mirror.releaseMirrorLogInfo(optionHandle);
            mirror.closeMirrorOption(optionHandle);
            if (mReporter != null) {
                mReporter.uninit();
            } else {
                Log.e(TAG, "mirror report null");
            }
            // Clearing mirrorHandle makes the next startMirror create a new sink instead of only
            // swapping the surface.
            mirrorHandle = 0;
            optionHandle = 0;
            mReporter = null;

        }
        return result;
    }

    /**
     * Dropped when there is no reporter: before startMirror, after a failed creation and after
     * closeMirror.
     */
    public void updateMetaInfoField(Map.Entry<String, Object> field) {
        if (mReporter != null) {
            mReporter.updateMetaInfoField(field);
        }
    }
}
