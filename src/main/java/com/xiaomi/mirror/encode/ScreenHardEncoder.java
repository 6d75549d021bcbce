/*
 * Hardware-encodes what a VirtualDisplay shows and writes each encoded packet with a timestamp to
 * a MirrorControlSource stream. The constructor builds a MediaFormat from the DisplayConfig and
 * registers two callbacks: one points the virtual display at the encoder's input surface, the
 * other copies, stamps and releases each output buffer. Bitrate, frame-rate and size changes edit
 * the stored MediaFormat and restart the encoder in the order stop, setMediaFormat, start.
 * Adaptive bitrate and IDR requests are posted by other callers and picked up on the next output
 * buffer. mFps holds the rate in force and is written back into each DisplayConfig the encoder is
 * given.
 */
package com.xiaomi.mirror.encode;

import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Range;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.device.DeviceInfoHelper;
import com.xiaomi.mirror.display.DisplayConfig;
import com.xiaomi.mirror.display.DisplayManagerImpl;
import com.xiaomi.mirrorcontrol.MirrorControlSource;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenHardEncoder extends BaseHardEncoder {
    public static final String TAG = "ScreenHardEncoder";
    public MirrorControlSource mMirrorSourceControl;
    public VirtualDisplay mVirtualDisplay;
    public DisplayConfig mDisplayConfig;
    public MediaFormat mMediaFormat;
    public int mBitrate;
    public int mFps;
    /**
     * Pending bitrate posted by setVideoEncodeAdptiveBitrate; zero means nothing is pending.
     */
    public volatile int adptiveVideoBitrate = 0;
    public int mPreFps;
    public int mPreBitrate;

    /**
     * A positive id selects per-display teardown when a codec error occurs.
     */
    public final int mScreenId;

    public static final int DISPLAY_LOW_POWER_BITRATE = 5_000_000;
    public static final int DISPLAY_LOW_POWER_FPS = 24;

    public static final int FPS_PAD = 60;
    public static final int FPS_PC = 60;
    public static final int BIT_RATE_PAD_AVC = 8_000_000;
    public static final int BIT_RATE_PAD_HEVC = 5_000_000;
    public static final int BIT_RATE_PC_AVC = 20_000_000;
    public static final int BIT_RATE_PC_HEVC = 7_000_000;

    /**
     * Timestamp given to the first codec-config buffer, which has no earlier frame to anchor to.
     */
    public static final int NO_PTS = -1;
    /**
     * Media timestamp of the last non-config frame and the elapsed-realtime clock at the last
     * output buffer, both in microseconds; writeFrameMeta builds later config-buffer timestamps
     * from them.
     */
    public long lastPts = 0;
    public long lastSysTime = 0;
    public boolean isFirstFrame = true;
    public boolean mUseGamutP3 = false;
    /**
     * One-shot IDR flag, set by setEncodeIDR and cleared when it is read.
     */
    public final AtomicBoolean mIsEncodeIdr = new AtomicBoolean(false);

    public class EncoderCallback extends Callback {
        private EncoderCallback() {
        }

        @Override
        public void onError(BaseHardEncoder encoder, Exception e) {
            Logs.e(TAG, "onError", e);
            if (Mirror.getService() != null) {
                // A CodecException on a display with a positive id tears down only that display;
                // any other error, or an id of 0 or below, exits the group. Nothing happens when
                // no service exists.
                if (mScreenId > 0 && e instanceof MediaCodec.CodecException) {
                    DisplayManagerImpl.get().destroyDisplayWithError(mScreenId);
                } else {
                    Mirror.getService().onExitPCGroupAndSendMsg();
                }
            }
        }

        @Override
        public void onOutputBufferAvailable(BaseHardEncoder encoder, int outputBufferId, MediaCodec.BufferInfo mBufferInfo) {
            // Reading the adaptive bitrate clears it, so each posted value is applied at most
            // once; a value read while the display is in low resolution is dropped.
            int bitrate = getVideoEncodeAdptiveBitrate();
            boolean isLowResolution = DisplayManagerImpl.get().getIsLowResolution();

            if (bitrate > 0 && !isLowResolution) {
                encoder.setMediacodecBitrate(bitrate);
            }

            // The flag is cleared as it is read, so each setEncodeIDR(true) yields at most one IDR
            // request.
            if (getEncodeIDR()) {
                encoder.requestMediacodecIDR();
            }

            ByteBuffer outBuffer = getOutputBuffer(outputBufferId);
            if (outBuffer == null) {
                return;
            }
            // The finally block returns the buffer to the codec even when the write fails; an
            // IllegalStateException is only printed.
            try {
                long sampleTime = writeFrameMeta(mBufferInfo, outBuffer.remaining());
                byte[] data = new byte[outBuffer.remaining()];
                outBuffer.get(data, 0, outBuffer.remaining());
                mMirrorSourceControl.WriteStream(true, data, sampleTime);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                releaseOutputBuffer(outputBufferId);
            }
        }

        @Override
        public void onInputBufferAvailable(BaseHardEncoder encoder, int outputBufferId) {
        }

        @Override
        public void onOutputFormatChanged(BaseHardEncoder encoder, MediaFormat mediaFormat) {
        }
    }

    public ScreenHardEncoder(
            final MirrorControlSource mirrorSourceControl,
            VirtualDisplay virtualDisplay,
            DisplayConfig displayConfig,
            String type,
            boolean useGamutP3,
            int maxFps,
            int bitrate,
            int screenId) {
        mMirrorSourceControl = mirrorSourceControl;
        mVirtualDisplay = virtualDisplay;
        mDisplayConfig = displayConfig;
        mBitrate = bitrate;
        mUseGamutP3 = useGamutP3;

        // The rate is capped by maxFps (config 90 and maxFps 60 gives 60) and written back, so the
        // config and mFps agree.
        mFps = Math.min(mDisplayConfig.getFps(), maxFps);
        if (mDisplayConfig != null) {
            mDisplayConfig.setFps(mFps);
        }

        setCallback(new EncoderCallback());
        // The encoder's input surface becomes the virtual display's output, so the display's
        // frames feed the encoder.
        setConfigureCallback(surface -> {
            if (mVirtualDisplay != null) {
                mVirtualDisplay.setSurface(surface);
            }
        });

        mMediaFormat = createMediaFormat(type);
        setMediaFormat(mMediaFormat);
        mScreenId = screenId;
    }

    /**
     * Caps frameRate at the AVC encoder's top rate for this size, truncated to an int. For
     * example, a request of 60 with a supported upper bound of 30.5 gives 30. The request is
     * returned unchanged when no capabilities are found or the size query throws.
     */
    public static int adjustFrameRate(int width, int height, int frameRate) {
        MediaCodecInfo.CodecCapabilities mVideoCodecCap = BaseHardEncoder.getCodecCapabilities(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (mVideoCodecCap == null) {
            return frameRate;
        }

        MediaCodecInfo.VideoCapabilities mVideoEncodeCap = mVideoCodecCap.getVideoCapabilities();
        try {
            double maxFps = (double) mVideoEncodeCap.getSupportedFrameRatesFor(width, height).getUpper();
            int videoEncodeMaxFps = (int)maxFps;
            return (int) Math.min(frameRate, videoEncodeMaxFps);
        } catch (Exception ex){
            return frameRate;
        }
    }

    public static void adjustScreenEncoderMetrics(DisplayMetrics metrics) {
        MediaCodecInfo.CodecCapabilities mVideoCodecCap = BaseHardEncoder.getCodecCapabilities(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (mVideoCodecCap == null) {
            return;
        }

        MediaCodecInfo.VideoCapabilities mVideoEncodeCap = mVideoCodecCap.getVideoCapabilities();
        Range<Integer> supportedWidths = mVideoEncodeCap.getSupportedWidths();
        Range<Integer> supportedHeights = mVideoEncodeCap.getSupportedHeights();
        // A size that fits as given or rotated is left unchanged.
        if (supportedWidths.contains(metrics.widthPixels)
                && supportedHeights.contains(metrics.heightPixels)) {
            return;
        }

        if (supportedWidths.contains(metrics.heightPixels)
                && supportedHeights.contains(metrics.widthPixels)) {
            return;
        }

        // The larger of the two upper bounds serves as the long-edge limit, and the alignment
        // comes from the other dimension.
        Range<Integer> widthRange = supportedWidths;
        int targetAlignment = mVideoEncodeCap.getHeightAlignment();
        if (supportedWidths.getUpper() < supportedHeights.getUpper()) {
            widthRange = supportedHeights;
            targetAlignment = mVideoEncodeCap.getWidthAlignment();
        }
        // The dimension with the larger ratio to the limit is clamped to the limit, and the other
        // is scaled by the same ratio and rounded down to the alignment. For example, with
        // supported widths up to 4096, heights up to 2304 and alignment 2, a 1080x5000 screen
        // gives hFactor 1.2207, so the result is 884x4096.
        float wFactor = (float) metrics.widthPixels / widthRange.getUpper();
        float hFactor = (float) metrics.heightPixels / widthRange.getUpper();
        if (hFactor >= wFactor) {
            metrics.heightPixels = widthRange.getUpper();
            metrics.widthPixels = (int) (metrics.widthPixels / hFactor);
            metrics.widthPixels -= metrics.widthPixels % targetAlignment;
            Logs.w(TAG, "adjustScreenEncoderMetrics->adj widthPixels " + metrics);
        } else {
            metrics.widthPixels = widthRange.getUpper();
            metrics.heightPixels = (int) (metrics.heightPixels / wFactor);
            metrics.heightPixels -= metrics.heightPixels % targetAlignment;
            Logs.w(TAG, "adjustScreenEncoderMetrics->adj heightPixels " + metrics);
        }
    }

    private MediaFormat createMediaFormat(String type) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, type);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        // Constant bitrate, and codec headers are prepended to each sync frame so every keyframe
        // carries its own headers.
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        format.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1);
        // Only on this product device is the rate further capped by adjustFrameRate for the
        // current size.
        if ("matisse".equals(DeviceInfoHelper.getProductDevice())) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE,
                    adjustFrameRate(mDisplayConfig.getWidth(), mDisplayConfig.getHeight(),
                            mDisplayConfig.getFps()));
        } else {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mDisplayConfig.getFps());
        }
        // The P3 and default branches set different raw color standard and transfer values; the
        // color range is the same in both.
        if (mUseGamutP3) {
            format.setInteger(MediaFormat.KEY_COLOR_STANDARD, 10);
            format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, 2);
            format.setInteger(MediaFormat.KEY_COLOR_RANGE, 2);
        } else {
            format.setInteger(MediaFormat.KEY_COLOR_STANDARD, 2);
            format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, 3);
            format.setInteger(MediaFormat.KEY_COLOR_RANGE, 2);
        }
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Keyframes come every 10 seconds, and there are no B-frames. A static screen repeats its
        // last frame after two frame intervals: at 60 fps that is 2 * 1000000 / 60 = 33333 µs.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 2 * 1000000 / mDisplayConfig.getFps());
        format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, (float) mDisplayConfig.getFps());
        format.setInteger(MediaFormat.KEY_WIDTH, mDisplayConfig.getWidth());
        format.setInteger(MediaFormat.KEY_HEIGHT, mDisplayConfig.getHeight());

        format.setInteger("vendor.qti-ext-enc-low-latency.enable", 1);

        format.setInteger("range-qp-min", 20);
        format.setInteger("range-qp-max", 40);

        // Profile and level are set only when the codec lists a High-profile entry; otherwise
        // level stays -1 and the codec default is used.
        if (type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            // pick the highest level supported for the AVC High profile
            int level = -1;
            MediaCodecInfo.CodecCapabilities codecInfo = BaseHardEncoder.getCodecCapabilities(MediaFormat.MIMETYPE_VIDEO_AVC);
            if (codecInfo != null) {
                for (MediaCodecInfo.CodecProfileLevel mCodecProfileLevel : codecInfo.profileLevels) {
                    if (mCodecProfileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                        if (level < mCodecProfileLevel.level) {
                            level = mCodecProfileLevel.level;
                        }
                    }
                }
                if (level > 0) {
                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                    format.setInteger(MediaFormat.KEY_LEVEL, level);
                }
            }
        }

        Logs.d(TAG, "createMediaFormat " + format);
        return format;
    }

    @Override
    public void doResize() {
        super.doResize();
        Logs.d(TAG, "doResize");
        // After the base resize, the virtual display takes the config's size and density, so its
        // output matches the new encoder dimensions.
        if (mVirtualDisplay != null && mDisplayConfig != null) {
            mVirtualDisplay.resize(mDisplayConfig.getWidth(),
                    mDisplayConfig.getHeight(), mDisplayConfig.getDensity());
        }
    }

    /**
     * Unlike resize, this only updates the stored format and neither stops nor starts the encoder;
     * the new config's fps is overwritten with mFps.
     */
    public void setDisplayConfig(DisplayConfig displayConfig) {
        mDisplayConfig = displayConfig;
        if (mDisplayConfig != null) {
            mDisplayConfig.setFps(mFps);
        }
        if (mMediaFormat != null) {
            mMediaFormat.setInteger(MediaFormat.KEY_WIDTH, mDisplayConfig.getWidth());
            mMediaFormat.setInteger(MediaFormat.KEY_HEIGHT, mDisplayConfig.getHeight());
            setMediaFormat(mMediaFormat);
        }
    }

    public void setVirtualDisplay(VirtualDisplay virtualDisplay) {
        mVirtualDisplay = virtualDisplay;
    }

    /**
     * The encoder is stopped before its size changes and started again with the new format, and
     * tryResize then runs on the base.
     */
    public void resize(DisplayConfig displayConfig) {
        mDisplayConfig = displayConfig;
        if (mDisplayConfig != null) {
            mDisplayConfig.setFps(mFps);
        }
        stop();
        mMediaFormat.setInteger(MediaFormat.KEY_WIDTH, mDisplayConfig.getWidth());
        mMediaFormat.setInteger(MediaFormat.KEY_HEIGHT, mDisplayConfig.getHeight());
        setMediaFormat(mMediaFormat);
        start();
        tryResize();
    }

    /**
     * Non-positive fps is ignored. The request is capped by the config's fps, which is then
     * overwritten with the result, so this path can only keep or lower the rate. With a config at
     * 60, asking for 30 sets 30, and a later request for 60 still gives 30. Here the repeat-frame
     * delay is one frame interval, 1000000 / 30 = 33333 µs at 30 fps.
     */
    public void updateVideoEncoderBitrateFps(int bitrate, int fps) {
        if (fps <= 0) {
            return;
        }
        stop();
        int frameRate;
        if ("matisse".equals(DeviceInfoHelper.getProductDevice())) {
            frameRate = Math.min(fps, adjustFrameRate(mDisplayConfig.getWidth(), mDisplayConfig.getHeight(), mDisplayConfig.getFps()));
        } else {
            frameRate = Math.min(fps, mDisplayConfig.getFps());
        }
        mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mMediaFormat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1 * 1000000 / mDisplayConfig.getFps());
        mMediaFormat.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, (float) mDisplayConfig.getFps());
        mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

        mBitrate = bitrate;
        mFps = frameRate;
        mDisplayConfig.setFps(mFps);
        setMediaFormat(mMediaFormat);
        start();
    }

    /**
     * Same as updateVideoEncoderBitrateFps, but the bitrate is left unchanged.
     */
    public void updateVideoEncoderFps(int fps) {
        Logs.d(TAG, "updateVideoEncoderFps, fps:" + fps);
        if (fps <= 0) {
            return;
        }
        stop();
        int frameRate;
        if ("matisse".equals(DeviceInfoHelper.getProductDevice())) {
            frameRate = Math.min(fps, adjustFrameRate(mDisplayConfig.getWidth(), mDisplayConfig.getHeight(), mDisplayConfig.getFps()));
        } else {
            frameRate = Math.min(fps, mDisplayConfig.getFps());
        }
        mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mMediaFormat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1 * 1000000 / mDisplayConfig.getFps());
        mMediaFormat.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, (float) mDisplayConfig.getFps());
        mFps = frameRate;
        mDisplayConfig.setFps(mFps);
        setMediaFormat(mMediaFormat);
        start();
    }

    public int getBitrate() {
        return mBitrate;
    }

    /**
     * Saves the current bitrate and fps, then switches to 5 Mbps at 24 fps. The config fps is set
     * to 24 first so the cap in updateVideoEncoderBitrateFps lets 24 through. Each call overwrites
     * the saved values, so restore returns to the values in force at the latest call.
     */
    public void setLowPowerVideoEncoderBitrateFps() {
        mPreBitrate = mBitrate;
        mPreFps = mFps;

        mFps = DISPLAY_LOW_POWER_FPS;
        mDisplayConfig.setFps(mFps);

        updateVideoEncoderBitrateFps(DISPLAY_LOW_POWER_BITRATE, mFps);
    }

    /**
     * Raising the config fps to the saved rate first lets the min() in
     * updateVideoEncoderBitrateFps return it; otherwise the cap would stay at 24.
     */
    public void restoreVideoEncoderBitrateFps(){
        mFps = mPreFps;
        mDisplayConfig.setFps(mFps);
        updateVideoEncoderBitrateFps(mPreBitrate, mPreFps);
    }

    /**
     * Synchronized with the getter so a post cannot be lost between its read and its reset.
     */
    public synchronized void setVideoEncodeAdptiveBitrate(int bitrate) {
        adptiveVideoBitrate = bitrate;
    }

    private synchronized int getVideoEncodeAdptiveBitrate() {
        int bitrate = adptiveVideoBitrate;
        adptiveVideoBitrate = 0;
        return bitrate;
    }

    /**
     * Config buffers carry no usable presentation time. The first one gets NO_PTS, and later ones
     * get the last frame's pts plus the wall time since the previous buffer, minus 30 ms when that
     * gap exceeds 60 ms. For example, lastPts 1000000, lastSysTime 5000000 and now 5100000 give a
     * gap of 100000, which becomes 70000, so the pts is 1070000. Every other buffer uses its own
     * presentationTimeUs.
     */
    private long writeFrameMeta(MediaCodec.BufferInfo bufferInfo, int packetSize) {
        long pts;
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            if (isFirstFrame) {
                pts = NO_PTS;
            } else {
                long currentSysTimeUs = SystemClock.elapsedRealtimeNanos() / 1000L;
                if (currentSysTimeUs - lastSysTime > 60_000L) {
                    currentSysTimeUs -= 30_000L;
                }
                long realtime = (currentSysTimeUs - lastSysTime) + lastPts;
                pts = realtime;
            }
        } else {
            pts = bufferInfo.presentationTimeUs;
            lastPts = pts;
        }
        isFirstFrame = false;
        lastSysTime = SystemClock.elapsedRealtimeNanos() / 1000L;
        return pts;
    }

    public void setEncodeIDR(boolean encode) {
        mIsEncodeIdr.set(encode);
    }

    private boolean getEncodeIDR() {
        // Atomically reads and clears the flag, so two concurrent output callbacks cannot both see
        // one request.
        return mIsEncodeIdr.compareAndSet(true, false);
    }
}
