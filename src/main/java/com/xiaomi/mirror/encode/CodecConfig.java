/*
 * Works out which video codec features and limits this device may use. The constructor reads the
 * screen's wide-color-gamut flag, then passes a task to Mirror.execute. The task probes for an
 * HEVC encoder and decoder, reads P3 support from system properties, and combines both with
 * GlobalConfig switches. Last, it picks frame-rate and bitrate caps from a CPU series flag. The
 * caps depend on the combined HEVC results, so that order inside the task matters. Until the task
 * has run, each field keeps its declared default: 30 fps, 7,000,000 bitrate and every feature off.
 */
package com.xiaomi.mirror.encode;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaFormat;
import android.os.Build;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.settings.GlobalConfig;

import miuix.core.util.SystemProperties;

public class CodecConfig {
    public static final String TAG = "CodecConfig";

    public boolean mEncoderSupportsH265 = false;
    public boolean supportIsEncH265 = false;
    /**
     * Defaults that setVideoCodecInfoByCpu overwrites once the init task runs.
     */
    public int supportMaxVideoEncFps = 30;
    public int supportMaxVideoEncBitrate = 7 * 1000000;

    public boolean mDecoderSupportsH265 = false;
    public boolean supportIsDecH265 = false;

    public boolean mEncoderSupportsP3 = false;
    public boolean mDecoderSupportsP3 = false;
    public boolean mDisplaySupportsP3 = false;
    public boolean SupportIsEncP3 = false;
    public boolean SupportIsDecP3 = false;

    public int supportMaxVideoDecFps = 30;
    public int supportMaxVideoDecBitrate = 7 * 1000000;
    /**
     * Holds the CPU flag when it is 1 to 8, and 0 for any other flag.
     */
    public int cpuSeriesInfo = 0;
    public final Context mContext;

    public CodecConfig(Context context) {
        mContext = context;
        // isScreenWideColorGamut exists only from API 26. On older releases mDisplaySupportsP3
        // stays false, which forces both SupportIs*P3 results to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Configuration configuration = mContext.getResources().getConfiguration();
            mDisplaySupportsP3 = configuration.isScreenWideColorGamut();
        }
        Mirror.execute("encoder_init", () -> {
        // A non-null result from selectCodec counts as support. The boolean argument is the only
        // difference between the encoder and decoder probes.
        mEncoderSupportsH265 = (BaseHardEncoder.selectCodec(MediaFormat.MIMETYPE_VIDEO_HEVC, true) != null);
        mDecoderSupportsH265 = (BaseHardEncoder.selectCodec(MediaFormat.MIMETYPE_VIDEO_HEVC, false) != null);

        // Both the probe result and GlobalConfig.isHevcEnabled() must be true.
        supportIsEncH265 = mEncoderSupportsH265 && GlobalConfig.isHevcEnabled();
        supportIsDecH265 = mDecoderSupportsH265 && GlobalConfig.isHevcEnabled();

        // P3 codec support comes only from these properties, and defaults to false when they are
        // unset.
        mEncoderSupportsP3 = SystemProperties.getBoolean("debug.config.video.p3.encode.support", false);
        mDecoderSupportsP3 = SystemProperties.getBoolean("debug.config.video.p3.decode.support", false);

        // Needs all three: a wide-gamut display, the codec property and
        // GlobalConfig.isP3Enabled().
        SupportIsEncP3 = mDisplaySupportsP3 && mEncoderSupportsP3 && GlobalConfig.isP3Enabled();
        SupportIsDecP3 = mDisplaySupportsP3 && mDecoderSupportsP3 && GlobalConfig.isP3Enabled();

        Logs.d(TAG, "hevc encode " + mEncoderSupportsH265 + ":" + supportIsEncH265 +
            "; decode " + mDecoderSupportsH265 + ":" + supportIsDecH265);
        Logs.d(TAG, "p3 display " + mDisplaySupportsP3 +
            " encode " + mEncoderSupportsP3 + ":" + SupportIsEncP3 +
            " ; decode " + mDecoderSupportsP3 + ":" + SupportIsDecP3);

        // Must run after the combined HEVC flags are set, because it reads them through the
        // getters. Called earlier, it would always take the non-HEVC caps.
        setVideoCodecInfoByCpu(mContext);
        });
    }

    /**
     * Maps the CPU series flag to encoder and decoder caps, choosing the HEVC or non-HEVC pair by
     * the combined flags. For example, flag 3 with HEVC decoding on gives the decoder 30 fps and
     * 7,000,000; with it off, 30 fps and 10,000,000.
     */
    private void setVideoCodecInfoByCpu(Context context) {
        boolean supportsH265 = this.isEncoderSupportsH265();
        boolean decH = this.isDecoderSupportsH265();
        // Flags 1 and 6 share encoder caps of 60 fps and 15,000,000, and flags 2 and 7 share 60
        // fps and 12,000,000. Only flag 3 drops to 30 fps. Flags 4, 5 and 8 and the default all
        // give identical caps.
        switch (CpuInfo.GetCpuSeriesFlag(context)) {
            case 1:
                Logs.i(TAG, "CPU is CPU_Qualcomm_Series_8");
                this.cpuSeriesInfo = 1;
                setVideoEncoderInfoByEnctype(supportsH265, 60, 15 * 1000 * 1000, 60, 15 * 1000 * 1000);
                setVideoDecoderInfoByDectype(decH, 60, 15 * 1000 * 1000, 60, 10 * 1000 * 1000);
                break;

            case 2:
                Logs.i(TAG, "CPU is CPU_Qualcomm_Series_7");
                this.cpuSeriesInfo = 2;
                setVideoEncoderInfoByEnctype(supportsH265, 60, 12 * 1000 * 1000, 60, 12 * 1000 * 1000);
                setVideoDecoderInfoByDectype(decH, 60, 15 * 1000 * 1000, 60, 10 * 1000 * 1000);
                break;

            case 3:
                Logs.i(TAG, "CPU is CPU_Qualcomm_Series_6");
                this.cpuSeriesInfo = 3;
                setVideoEncoderInfoByEnctype(supportsH265, 30,10 * 1000 * 1000, 30, 10 * 1000 * 1000);
                setVideoDecoderInfoByDectype(decH, 30, 10 * 1000 * 1000, 30, 7 * 1000 * 1000);
                break;

            case 4:
                Logs.i(TAG, "CPU is CPU_Qualcomm_Series_5");
                this.cpuSeriesInfo = 4;
                setVideoEncoderInfoByEnctype(supportsH265,60,10 * 1000 * 1000, 60, 10 * 1000 * 1000);
                setVideoDecoderInfoByDectype(decH, 60, 15 * 1000 * 1000, 60, 10 * 1000 * 1000);
                break;

            case 5:
                Logs.i(TAG, "CPU is CPU_Qualcomm_Series_4");
                this.cpuSeriesInfo = 5;
                setVideoEncoderInfoByEnctype(supportsH265,60,10 * 1000 * 1000, 60, 10 * 1000 * 1000);
                setVideoDecoderInfoByDectype(decH, 60, 15 * 1000 * 1000, 60, 10 * 1000 * 1000);
                break;

            case 6:
                Logs.i(TAG, "CPU is CPU_MTK_HSeries");
                this.cpuSeriesInfo = 6;
                setVideoEncoderInfoByEnctype(supportsH265, 60, 15 * 1000 * 1000, 60, 15 * 1000 * 1000);
                setVideoDecoderInfoByDectype(decH, 60, 15 * 1000 * 1000, 60, 10 * 1000 * 1000);
                break;

            case 7:
                Logs.i(TAG, "CPU is CPU_MTK_MSeries");
                this.cpuSeriesInfo = 7;
                setVideoEncoderInfoByEnctype(supportsH265,60, 12 * 1000 * 1000, 60, 12 * 1000 * 1000);
                setVideoDecoderInfoByDectype(decH, 60, 15 * 1000 * 1000, 60, 10 * 1000 * 1000);
                break;

            case 8:
                Logs.i(TAG, "CPU is CPU_MTK_LSeries");
                this.cpuSeriesInfo = 8;
                setVideoEncoderInfoByEnctype(supportsH265,60, 10 * 1000 * 1000, 60, 10 * 1000 * 1000);
                setVideoDecoderInfoByDectype(decH, 60, 15 * 1000 * 1000, 60, 10 * 1000 * 1000);
                break;

            // Any flag outside 1 to 8 ends up here, with cpuSeriesInfo set to 0.
            default:
                Logs.i(TAG, "CPU is CPU_Unknow");
                this.cpuSeriesInfo = 0;
                setVideoEncoderInfoByEnctype(supportsH265,60, 10 * 1000 * 1000, 60, 10 * 1000 * 1000);
                setVideoDecoderInfoByDectype(decH, 60, 15 * 1000 * 1000, 60, 10 * 1000 * 1000);
                break;
        }
    }

    /**
     * Uses the last two arguments when HEVC decoding is on, otherwise the first two. In every call
     * here the HEVC bitrate is the lower one: 10,000,000 against 15,000,000, or 7,000,000 against
     * 10,000,000.
     */
    private void setVideoDecoderInfoByDectype(boolean decH, int normalFps, int normalBitrate, int hevcFps, int hevcBitrate) {
        if (decH) {
            setVideoDecoderInfo(hevcFps, hevcBitrate);
        } else {
            setVideoDecoderInfo(normalFps, normalBitrate);
        }
    }

    private void setVideoDecoderInfo(int maxFps, int maxBitrate) {
        this.supportMaxVideoDecFps = maxFps;
        this.supportMaxVideoDecBitrate = maxBitrate;
    }


    /**
     * Same selection for the encoder. Every call here passes equal pairs, so the HEVC flag never
     * changes the encoder caps.
     */
    private void setVideoEncoderInfoByEnctype(boolean supportsH265, int normalFps, int normalBitrate, int hevcFps, int hevcBitrate) {
        if (supportsH265) {
            setVideoEncoderInfo(hevcFps, hevcBitrate);
        } else {
            setVideoEncoderInfo(normalFps, normalBitrate);
        }
    }

    private void setVideoEncoderInfo(int maxFps, int maxBitrate) {
        this.supportMaxVideoEncFps = maxFps;
        this.supportMaxVideoEncBitrate = maxBitrate;
    }

    /**
     * The getters return whatever the init task has written, or the defaults if it has not run
     * yet.
     */
    public int getVideoDecoderMaxBitrate() {
        return this.supportMaxVideoDecBitrate;
    }

    public int getVideoDecoderMaxFps() {
        return this.supportMaxVideoDecFps;
    }

    public int getVideoEncoderMaxBitrate() {
        return this.supportMaxVideoEncBitrate;
    }

    public int getVideoEncoderMaxFps() {
        return this.supportMaxVideoEncFps;
    }


    /**
     * Each call logs both the raw and the combined value, and returns the combined one.
     */
    public boolean isDecoderSupportsH265() {
        Logs.d(TAG, "get hevc decode " + mDecoderSupportsH265 + ":" + supportIsDecH265);
        return supportIsDecH265;
    }

    /**
     * True only when the display, the decode property and the global P3 switch all allowed it.
     */
    public boolean isDecoderSupportsP3() {
        Logs.d(TAG, "get p3 codec " + mDecoderSupportsP3 +
            " display " + mDisplaySupportsP3 + ":" + SupportIsDecP3);
        return SupportIsDecP3;
    }

    public boolean isEncoderSupportsH265() {
        Logs.d(TAG, "get hevc encode " + mEncoderSupportsH265 + ":" + supportIsEncH265);
        return supportIsEncH265;
    }

    public boolean isEncoderSupportsP3() {
        Logs.d(TAG, "get p3 encode " + mEncoderSupportsP3 +
            " display " + mDisplaySupportsP3 + ":" + SupportIsEncP3);
        return SupportIsEncP3;
    }
}
