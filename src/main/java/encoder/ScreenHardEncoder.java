/*
 * Drives a surface-input hardware video encoder that captures a virtual display and forwards each
 * encoded buffer to a mirror control source. The constructor builds a MediaFormat from the display
 * config and the given caps. Later changes to size, bitrate or frame rate rewrite that same format
 * object and push it back through setMediaFormat, with the codec stopped and restarted when it is
 * live. Frame-rate and bitrate caps from preset, profile, sink and encoder sources are folded into
 * one pair of checked limits that clamp later requests. The output callback applies any pending
 * bitrate, asks for a key frame after a resize and copies each buffer out before releasing it,
 * while surface attachment follows the display-on state.
 */
package encoder;

import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirrorcontrol.MirrorControlSource;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import miuix.core.util.SystemProperties;

import app.mirror.util.FusionUtils;
import app.synergy4.DeviceInfoHelper;

import mirror.display.DisplayConfig;
import mirror.display.DisplayManagerImpl;

public class ScreenHardEncoder extends MediaEncoder {

    public int frameRate;
    public int bitrate;

    public MediaFormat format;
    public MirrorControlSource controlSource;

    public DisplayConfig displayConfig;

    public long lastEventTime = 0;
    public long lastSyncTime = 0;
    /**
     * Uptime in milliseconds of the last resizeDisplay call, taken from SystemClock.uptimeMillis,
     * so it does not move with wall-clock changes.
     */
    public long lastResizeTime;

    /**
     * Bitrate requested by setPendingBitrate and consumed by the output callback through
     * clampPendingBitrate; 0 means no request. It is volatile because it is written and read from
     * different call paths.
     */
    public volatile int pendingBitrate = 0;
    public boolean ready = true;
    public boolean useGamutP3 = false;
    public boolean useGamutHdr = false;
    public int sliceCount = 0;
    /**
     * True after a non-null surface was handed to the virtual display, false after null; left
     * unchanged when setSurface throws.
     */
    public boolean surfaceAttached = false;
    public final int displayId;
    public volatile boolean adaptiveStrategyEnabled = true;

    public String tag;    // Tag for debug use.
    /**
     * Count of consecutive slow output buffers, used to bound warning logs in the output callback.
     */
    public int errorCount = 0;

    public VirtualDisplay virtualDisplay;
    private static final String TAG = "ScreenHardEncoder";

    public ScreenHardEncoder(MirrorControlSource controlSource, VirtualDisplay virtualDisplay,
                             DisplayConfig config, String mime, boolean useGamutP3, boolean surfaceInput,
                             int maxFrameRate, int maxBitrate, int displayId, EncoderInfoProcessor sessionInfo,
                             boolean useGamutHdr, int sliceCount) {
        super(surfaceInput);
        this.tag = "ScreenHardEncoder-" + displayId;
        this.controlSource = controlSource;
        this.virtualDisplay = virtualDisplay;
        this.displayConfig = config;
        // Only surface input with a positive configured bitrate uses the config value, and then
        // never above the cap: config 8,000,000 with cap 12,000,000 gives 8,000,000. Any other
        // case takes the cap.
        this.bitrate = surfaceInput && displayConfig.getBitrate() > 0 ?
                Math.min(displayConfig.getBitrate(), maxBitrate) : maxBitrate;
        this.useGamutP3 = useGamutP3;
        this.useGamutHdr = useGamutHdr;
        this.sliceCount = sliceCount;
        // These fields must be set before createMediaFormat runs, because it reads bitrate,
        // frameRate, the gamut flags and sliceCount, and it also writes frameRate back.
        this.frameRate = Math.min(displayConfig.getFps(), maxFrameRate);

        setCallback(new EncoderCallback());
        setSurfaceListener(this::onSurfaceAvailable);
        // The format object is kept in a field so later resize and rate changes can update it in
        // place and re-apply it.
        format = createMediaFormat(mime);
        setMediaFormat(format);
        this.displayId = displayId;
        // The starting frame rate and bitrate become the encoder limit used by
        // recomputeCheckedLimits; the checked limits stay at -1 until one of the limit setters
        // runs.
        this.mEncoderFps = this.frameRate;
        this.mEncoderBitRate = this.bitrate;

        displayOn = !displayConfig.isBackgroundMode();
        // A weak reference does not keep the processor reachable; posts made after it is collected
        // are dropped.
        this.sessionRef = new WeakReference<>(sessionInfo);
        if (sessionInfo != null) {
            sessionInfo.setListener(this);
        }
    }

    /**
     * get the max fps supported on given resolution
     */
    public static int maxSupportedFps(int width, int height, int frameRate) {
        // Looks up AVC capabilities whatever mime the encoder uses, so the cap always comes from
        // the AVC codec.
        MediaCodecInfo.CodecCapabilities caps = MediaEncoder.findCapabilities(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (caps != null) {
            MediaCodecInfo.VideoCapabilities capabilities = caps.getVideoCapabilities();
            try {
                // getSupportedFrameRatesFor returns a Range of Double; its upper bound caps the
                // request, e.g. asking 120 where the codec allows 60 at this size gives 60. An
                // unsupported size throws, and the request is then returned unchanged.
                return Math.min(frameRate, ((Double) capabilities.getSupportedFrameRatesFor(width, height).getUpper()).intValue());
            } catch (Exception e) {
                return frameRate;
            }
        }
        return frameRate;
    }

    /**
     * Builds a constant-bitrate, surface-input format with no B-frames and headers on every sync
     * frame. Color keys come from one of three branches, HDR (HEVC only), P3 or standard range,
     * followed by hardware-specific vendor keys and, for AVC, the highest High-profile level the
     * codec lists. It has the side effect of lowering frameRate to the capped value.
     */
    public final MediaFormat createMediaFormat(String mime) {
        MediaFormat result = new MediaFormat();
        result.setString(MediaFormat.KEY_MIME, mime);

        result.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        MirrorLogger.debug3(TAG, "mBitrate=" + bitrate + " mUseGamutP3 " + this.useGamutP3 + " mUseGamutHdr " + this.useGamutHdr);
        result.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        result.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1);

        // The frame rate key, the repeat interval and the max-fps key are all derived from the
        // same capped fps so they stay consistent.
        int fps = limitFrameRate(frameRate);
        result.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        result.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, computeRepeatInterval(fps));
        result.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps);
        frameRate = fps;
        // HDR takes precedence over P3 when both flags are set.
        if (this.useGamutHdr) {
            if (mime.equals("video/hevc")) {
                result.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10);
                result.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel51);
                result.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_ST2084);
                result.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT2020);
                result.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);

                String brand = SystemProperties.get("Build.BRAND");
                if ("qcom".equals(Build.HARDWARE)) {
                    result.setInteger("vendor.qti-ext-enc-chroma-qp-offset.value", 244);
                } else if ("MTK".equals(brand)) {
                    result.setInteger("HyperOS-color-gamut", 1);
                }
            } else {
                MirrorLogger.error3(TAG, "hdr mintype error " + mime);
            }
        } else if (this.useGamutP3) {
            // Display P3 color standard and transfer
            result.setInteger(MediaFormat.KEY_COLOR_STANDARD, 10);
            result.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
            result.setInteger(MediaFormat.KEY_COLOR_TRANSFER, 2);
            if ("MTK".equals(SystemProperties.get("Build.BRAND"))) {
                result.setInteger("HyperOS-color-gamut", 1);
            }
        } else {
            result.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_PAL);
            result.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
            result.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
        }

        result.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        result.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10); // Seconds
        // Zero B-frames keeps output in display order, so each frame can be sent as soon as it is
        // encoded.
        result.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
        result.setInteger(MediaFormat.KEY_WIDTH, displayConfig.getWidth());
        result.setInteger(MediaFormat.KEY_HEIGHT, displayConfig.getHeight());

        result.setInteger("vendor.qti-ext-enc-low-latency.enable", 1);

        if (sliceCount > 0) {
            // Rounds each slice up to a multiple of 64 rows so the slices cover the full height: a
            // height of 1080 with 4 slices gives ceil(1080 / 256) = 5, times 64, so 320 rows, and
            // 4 × 320 = 1280 covers 1080.
            int SLICE_HEIGHT = (int) Math.ceil(displayConfig.getHeight() * 1f / (sliceCount * 64)) * 64;
            result.setInteger("vendor.x.coding.multislice-mode.value", 1);
            result.setInteger("vendor.x.coding.slice.height.value", SLICE_HEIGHT);
            MirrorLogger.debug3(TAG, "enable slice codec: " + sliceCount);
        }

        // Quantizer bounds differ by hardware branch; the final branch uses different key names
        // from the first two.
        String brand = SystemProperties.get("Build.BRAND");
        if ("qcom".equals(Build.HARDWARE)) {
            result.setInteger("video-qp-min", 22);
            result.setInteger("video-qp-max", 44);
        } else if ("MTK".equals(brand)) {
            result.setInteger("video-qp-min", 16);
            result.setInteger("video-qp-max", 51);
        } else {
            result.setInteger("range-qp-min", 20);
            result.setInteger("range-qp-max", 40);
        }

        if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            MediaCodecInfo.CodecCapabilities codecCapabilities = findCapabilities(MediaFormat.MIMETYPE_VIDEO_AVC);
            if (codecCapabilities != null) {
                MediaCodecInfo.CodecProfileLevel[] profileLevels = codecCapabilities.profileLevels;
                // Keeps the highest level listed for the High profile. If none is listed, maxLevel
                // stays -1 and no profile or level key is set, leaving the choice to the encoder.
                int maxLevel = -1;
                for (MediaCodecInfo.CodecProfileLevel pfl : profileLevels) {
                    if (pfl.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh && pfl.level > maxLevel) {
                        maxLevel = pfl.level;
                    }
                }
                if (maxLevel > 0) {
                    result.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                    result.setInteger(MediaFormat.KEY_LEVEL, maxLevel);
                }
            }
        }

        MirrorLogger.debug3(tag, "createMediaFormat " + result);
        return result;
    }

    public long getLastResizeTime() {
        return lastResizeTime;
    }

    /**
     * Limits the given fps to the display config's fps; on "matisse" also to the codec's supported rate.
     *
     * @param fps target fps
     * @return supported max fps
     */
    public final int limitFrameRate(int fps) {
        // Both branches cap by the config's fps, since maxSupportedFps never returns more than the
        // rate passed in. For example, with a request of 120, a config of 90 and a codec max of
        // 60, the one matching device codename gets 60 and any other device gets 90.
        return "matisse".equals(DeviceInfoHelper.getDeviceCodename()) ?
                Math.min(fps, maxSupportedFps(displayConfig.getWidth(), displayConfig.getHeight(), displayConfig.getFps())) :
                Math.min(fps, displayConfig.getFps());
    }

    @Override
    public void updateTextureSize() {
        super.updateTextureSize();
        MirrorLogger.debug3(tag, "doResize " + displayConfig.getWidth() + "x" + displayConfig.getHeight());
    }

    /**
     * Records the resize time, then reconfigures the codec. A live codec is stopped first, so the
     * new format and resize are applied while it is idle, and then started again; a released codec
     * only gets its format and texture size updated.
     */
    public void resizeDisplay(DisplayConfig config, boolean offRender) {
        MirrorLogger.info3(tag, "resize " + config + ", current: " + displayConfig);
        lastResizeTime = SystemClock.uptimeMillis();
        if (!isReleased()) {
            // pause codec
            stop();
            // set media format
            applyMediaFormat(config, offRender);

            // do the real resize stuff
            tryResize();

            // start codec again
            start();
        } else {
            applyMediaFormat(config, offRender);
            updateTextureSize();
        }
    }

    public boolean isAdaptiveStrategyEnabled() {
        return adaptiveStrategyEnabled;
    }

    @Override
    public void applyMediaFormat(DisplayConfig displayConfig, boolean isNeedUpdatePBFormat) {
        if (displayConfig != null) {
            super.applyMediaFormat(displayConfig, isNeedUpdatePBFormat);
            MirrorLogger.debug3(tag, "doSetFormat " + displayConfig);

            boolean needUpdate = false;
            if (format != null && this.displayConfig != null && (this.displayConfig.getWidth() != displayConfig.getWidth() || this.displayConfig.getHeight() != displayConfig.getHeight())) {
                MirrorLogger.debug3(TAG, "doSetFormat" +
                        ", width:" + this.displayConfig.getWidth() + " -> " + displayConfig.getWidth() +
                        ", height:" + this.displayConfig.getHeight() + " -> " + displayConfig.getHeight());
                format.setInteger(MediaFormat.KEY_WIDTH, displayConfig.getWidth());
                format.setInteger(MediaFormat.KEY_HEIGHT, displayConfig.getHeight());
                if (sliceCount > 0) {
                    int SLICE_HEIGHT = (int) Math.ceil(displayConfig.getHeight() * 1f / (sliceCount * 64)) * 64;
                    // Same 64-row slice rounding as in createMediaFormat, recomputed for the new
                    // height.
                    format.setInteger("vendor.x.coding.slice.height.value", SLICE_HEIGHT);
                }
                needUpdate = true;
            }
            // Must come after the size comparison above and before limitFrameRate below, which
            // reads the new config's fps.
            this.displayConfig = displayConfig;
            // update the bitrate and fps if requested
            if (isNeedUpdatePBFormat) {
                // Non-positive config values keep the current ones, then the checked limits clamp
                // them. Example: config bitrate 0 and fps 60, current 10,000,000 and 30, fps limit
                // 45, gives 10,000,000 and 45, which differs from the current 30, so the format is
                // updated with 45.
                int tempBitrate = displayConfig.getBitrate() <= 0 ? bitrate : displayConfig.getBitrate();
                int tempFps = displayConfig.getFps() <= 0 ? frameRate : displayConfig.getFps();
                if (mCheckedLimitBitrate > 0) {
                    tempBitrate = Math.min(tempBitrate, mCheckedLimitBitrate);
                }
                if (mCheckedLimitFps > 0) {
                    tempFps = Math.min(tempFps, mCheckedLimitFps);
                }
                if (tempBitrate != bitrate || tempFps != frameRate) {
                    // The change test compares the value before limitFrameRate, so a request that
                    // the cap reduces back to the current rate still rewrites the format.
                    int lastFps = limitFrameRate(tempFps);
                    MirrorLogger.debug3(tag, "doSetFormat" +
                            " bitrate:" + bitrate + " -> " + tempBitrate +
                            ", fps:" + frameRate + " -> " + tempFps +
                            ", final fps: " + lastFps);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, lastFps);
                    format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, computeRepeatInterval(lastFps));
                    format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, lastFps);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, tempBitrate);
                    bitrate = tempBitrate;
                    frameRate = lastFps;
                    needUpdate = true;
                } else {
                    MirrorLogger.debug3(tag, "Need not update, bitrate:" + tempBitrate + ", fps:" + tempFps + " is same");
                }
            }
            if (needUpdate) {
                MirrorLogger.debug3(TAG, "doSetFormat, update mediaFormat");
                setMediaFormat(format);
            }
        }
    }

    @Override
    public String getTag() {
        return tag;
    }

    public interface DisplaySurfaceListener {
        void onSurfaceChanged(boolean attach);
    }

    public boolean isDisplayOn() {
        return displayOn;
    }

    public int getBitrate() {
        return this.bitrate;
    }

    public DisplayConfig getDisplayConfig() {
        return this.displayConfig;
    }

    public final void onSurfaceAvailable(Surface surface) {
        MirrorLogger.info3(tag, "onConfigSurfaceAvailable " + surface +
                ", display state on: " + displayOn);
        // Attaches only while the display is on; setDisplayState attaches inputSurface later when
        // it turns on.
        if (virtualDisplay != null && displayOn) {
            setVirtualDisplaySurface(surface);
            // Resizes the virtual display after the surface is attached so its size and density
            // match the current config.
            resizeVirtualDisplay();
        }
    }

    public void onFrameReady(long pts, int evtId) {
    }

    /**
     * Uses the flagged resize through reflection when the display maps to a terminal that supports
     * mirror or remote. Otherwise, or if any step throws, including a missing resizeWithFlags
     * method, it falls back to the public resize with width, height and density.
     */
    public void resizeVirtualDisplay() {
        if (virtualDisplay == null || this.displayConfig == null) {
            return;
        }
        try {
            DisplayManagerImpl displayManagerImpl = DisplayManagerImpl.getInstance();
            String terminalId = null;
            if (displayManagerImpl != null) {
                int physicalDisplayId = displayManagerImpl.getDisplayIdByScreen(this.displayId);
                terminalId = displayManagerImpl.getTerminalIdByDisplay(physicalDisplayId);
            }
            if (!TextUtils.isEmpty(terminalId) && (FusionUtils.isSupportMirror(terminalId)
                    || FusionUtils.isSupportRemote(terminalId))) {
                MirrorLogger.debug3(tag, "doResize " + displayConfig.getActivityMode());
                int flag = this.displayConfig.getActivityMode();
                // Activity modes 5 and 6 are replaced by a single fixed flag value; other modes
                // are passed as the flag unchanged.
                if (flag == 5 || flag == 6) {
                    flag = 524288;
                }
                Method resizeMethod = this.virtualDisplay.getClass().getMethod("resizeWithFlags", int.class, int.class, int.class, int.class);
                resizeMethod.invoke(this.virtualDisplay, this.displayConfig.getWidth(), this.displayConfig.getHeight(), this.displayConfig.getDensity(), flag);
            } else {
                this.virtualDisplay.resize(this.displayConfig.getWidth(), this.displayConfig.getHeight(), this.displayConfig.getDensity());
            }
        } catch (Exception exception) {
            this.virtualDisplay.resize(this.displayConfig.getWidth(), this.displayConfig.getHeight(), this.displayConfig.getDensity());
        }
    }

    /**
     * Replaces the config without comparing it with the old one and updates only size and slice
     * height; bitrate and frame rate are left as they are. With no format yet, only the field
     * changes.
     */
    public void setDisplayConfig(DisplayConfig config) {
        MirrorLogger.info3(tag, "setDisplayConfig " + config + ", current: " + displayConfig);
        displayConfig = config;
        if (format != null) {
            format.setInteger(MediaFormat.KEY_WIDTH, displayConfig.getWidth());
            format.setInteger(MediaFormat.KEY_HEIGHT, displayConfig.getHeight());
            if (sliceCount > 0) {
                int SLICE_HEIGHT = (int) Math.ceil(displayConfig.getHeight() * 1f / (sliceCount * 64)) * 64;
                format.setInteger("vendor.x.coding.slice.height.value", SLICE_HEIGHT);
            }
            setMediaFormat(format);
        }
    }

    /**
     * Turning the display off detaches the virtual display from the encoder surface. Turning it on
     * reattaches inputSurface when one exists; otherwise onSurfaceAvailable attaches it once the
     * surface is created.
     */
    public void setDisplayState(boolean displayOn) {
        MirrorLogger.info3(tag, "setDisplayState on: " + displayOn + ", surface: " + inputSurface);
        this.displayOn = displayOn;
        if (virtualDisplay != null) {
            if (!displayOn) {
                setVirtualDisplaySurface(null);
            } else {
                if (inputSurface != null) {
                    setVirtualDisplaySurface(inputSurface);
                }
            }
        }
    }

    public void setAdaptiveStrategyEnabled(final boolean enabled) {
        MirrorLogger.debug3(TAG, "setEnableMiplayAdaptiveStrategy display:" + displayId + " enable:" + enabled);
        this.adaptiveStrategyEnabled = enabled;
    }

    public void setResizePending(boolean resizePending) {
        this.resizePending.set(resizePending);
    }

    /**
     * compareAndSet makes the flag clear exactly once, so concurrent callers see true at most once
     * per setResizePending(true) and only one key frame is requested per pending resize.
     */
    public final boolean consumeResizePending() {
        return resizePending.compareAndSet(true, false);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Only above API 33 and when the app does not report isFixed is the surface detached on
        // stop.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU && !Mirror.getApp().isFixed()) {
            setVirtualDisplaySurface(null);
        }
    }

    public void setSurfaceListener(DisplaySurfaceListener listener) {
        mSurfaceListener = listener;
    }

    public void setPendingBitrate(int pendingBitrate) {
        MirrorLogger.debug3(TAG, "DetectMirror setVideoEncodeAdptiveBitrate video_bitrate:" + pendingBitrate + " mCheckedLimitBitrate:" + mCheckedLimitBitrate);
        // Clamped here against the current limit and clamped again when consumed, since the limits
        // can shrink in between.
        this.pendingBitrate = mCheckedLimitBitrate > 0 ? Math.min(pendingBitrate, mCheckedLimitBitrate) : pendingBitrate;
    }

    public void setVirtualDisplay(VirtualDisplay virtualDisplay) {
        this.virtualDisplay = virtualDisplay;
    }

    /**
     * Field initializers run before the constructor body, so resizePending and the limit fields
     * below are ready by the time the constructor runs.
     */
    public final AtomicBoolean resizePending = new AtomicBoolean(false);

    public WeakReference<EncoderInfoProcessor> sessionRef;
    public DisplaySurfaceListener mSurfaceListener;
    public volatile boolean displayOn = true;

    /**
     * Each limit source stores -1 for unset. The checked pair holds the smallest positive value
     * across all enabled sources and is -1 when no source gives a positive value.
     */
    public boolean mPresetLimitEnabled = false;
    public int mPresetFps = -1;
    public int mPresetBitRate = -1;
    public boolean mProfileLimitEnabled = false;
    public int mProfileFps = -1;
    public int mProfileBitRate = -1;
    public int mSinkFps = -1;
    public int mSinkBitRate = -1;
    public int mCheckedLimitFps = -1;
    public int mCheckedLimitBitrate = -1;
    public int mEncoderFps = -1;
    public int mEncoderBitRate = -1;

    /**
     * Folds one source into the checked limits: a non-positive argument leaves the limit as it is,
     * and a positive one becomes the limit when unset or lowers it otherwise. Because this is a
     * minimum over positive values, the order sources are applied in does not change the result.
     */
    public final void applyLimits(int fps, int bitRate) {
        // Refresh fps limit with MIN value
        if (mCheckedLimitFps <= 0) {
            mCheckedLimitFps = fps > 0 ? fps : mCheckedLimitFps;
        } else if (fps > 0) {
            mCheckedLimitFps = Math.min(fps, mCheckedLimitFps);
        }
        // Refresh bitrate limit with MIN value
        if (mCheckedLimitBitrate <= 0) {
            mCheckedLimitBitrate = bitRate > 0 ? bitRate : mCheckedLimitBitrate;
        } else if (bitRate > 0) {
            mCheckedLimitBitrate = Math.min(bitRate, mCheckedLimitBitrate);
        }
    }

    /**
     * Rebuilds the limits from scratch so that disabling a source can raise them again. Example:
     * preset off, profile 60 fps and 20,000,000, sink 30 fps and -1, encoder 60 fps and 12,000,000
     * gives 30 fps and 12,000,000. This only updates the limits; the codec picks them up on the
     * next format, update or pending-bitrate call.
     */
    public final void recomputeCheckedLimits() {
        // reset
        mCheckedLimitFps = -1;
        mCheckedLimitBitrate = -1;
        // step.1 apply Preset Limit
        if (mPresetLimitEnabled) {
            applyLimits(mPresetFps, mPresetBitRate);
        }
        // step.2 apply Profile Limit
        if (mProfileLimitEnabled) {
            applyLimits(mProfileFps, mProfileBitRate);
        }
        // step.3 apply Sink Limit
        applyLimits(mSinkFps, mSinkBitRate);
        // step.4 apply Encoder Limit
        applyLimits(mEncoderFps, mEncoderBitRate);
        MirrorLogger.debug3(tag, "DetectMirror checkLimitCodecInfo CheckedLimitFps:" + mCheckedLimitFps +
                " CheckedLimitBitrate:" + mCheckedLimitBitrate);
    }

    public void setPresetLimit(boolean isEnable, int fps, int bitrate) {
        // Acts only when the enabled state changes, so new values sent while the preset stays
        // enabled are ignored. When enabling, non-positive values keep the stored preset values.
        if (isEnable != mPresetLimitEnabled) {
            mPresetLimitEnabled = isEnable;
            if (mPresetLimitEnabled) {
                if (fps > 0) {
                    mPresetFps = fps;
                }
                if (bitrate > 0) {
                    mPresetBitRate = bitrate;
                }
            } else {
                mPresetFps = -1;
                mPresetBitRate = -1;
            }
            recomputeCheckedLimits();
        }
    }

    /**
     * Non-positive arguments keep the previous value, so a sink limit once set can be lowered or
     * raised but never cleared back to -1; the same holds for setEncoderLimit.
     */
    public void setSinkLimit(int fps, int bitrate) {
        if (fps > 0) {
            mSinkFps = fps;
        }
        if (bitrate > 0) {
            mSinkBitRate = bitrate;
        }
        recomputeCheckedLimits();
    }

    public void setEncoderLimit(int fps, int bitrate) {
        if (fps > 0) {
            mEncoderFps = fps;
        }
        if (bitrate > 0) {
            mEncoderBitRate = bitrate;
        }
        recomputeCheckedLimits();
    }

    /**
     * Unlike setPresetLimit, this always stores the values and recomputes, even when the enabled
     * state is unchanged.
     */
    public void setProfileLimit(boolean isEnable, int fps, int bitrate) {
        mProfileLimitEnabled = isEnable;
        if (mProfileLimitEnabled) {
            if (fps > 0) {
                mProfileFps = fps;
            }
            if (bitrate > 0) {
                mProfileBitRate = bitrate;
            }
        } else {
            mProfileFps = -1;
            mProfileBitRate = -1;
        }
        recomputeCheckedLimits();
    }

    /**
     * Non-positive arguments keep the current values, then both are clamped by the checked limits.
     * If anything differs the codec is stopped, the format rewritten with the capped fps and new
     * bitrate, and then restarted. Example: a request of 0 and 60 with current 10,000,000 and 30
     * and an fps limit of 45 restarts at 45.
     */
    public void updateVideoEncoder(int bitrate, int fps) {
        int tempFps = fps, tempBitRate = bitrate;
        if (tempBitRate <= 0) {
            tempBitRate = this.bitrate;
        }
        if (tempFps <= 0) {
            tempFps = this.frameRate;
        }

        // Check and Limit input fps and bitrate.
        if (mCheckedLimitBitrate > 0) {
            tempBitRate = Math.min(tempBitRate, mCheckedLimitBitrate);
        }
        if (mCheckedLimitFps > 0) {
            tempFps = Math.min(tempFps, mCheckedLimitFps);
        }

        if (tempBitRate != this.bitrate || tempFps != this.frameRate) {
            this.stop();
            int lastFps = limitFrameRate(tempFps);
            MirrorLogger.debug3(tag, "updateVideoEncoder" +
                    " bitrate:" + this.bitrate + " -> " + tempBitRate +
                    ", fps:" + this.frameRate + " -> " + tempFps +
                    ", final fps: " + lastFps);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, lastFps);
            format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, computeRepeatInterval(lastFps));
            format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, lastFps);
            format.setInteger(MediaFormat.KEY_BIT_RATE, tempBitRate);
            this.bitrate = tempBitRate;
            this.frameRate = lastFps;
            this.setMediaFormat(format);
            this.start();
        } else {
            MirrorLogger.debug3(tag, "Need not updateVideoEncoder bitrate:" + tempBitRate +
                    ", fps:" + tempFps + " is same, no config");
        }
    }

    /**
     * Only limitFrameRate caps this rate; the checked fps limit is not applied here, unlike
     * updateVideoEncoder. A non-positive rate or one equal to the current rate returns without
     * touching the codec.
     */
    public void updateVideoEncoderFps(int fps) {
        if (fps <= 0 || fps == frameRate) {
            MirrorLogger.debug3(tag, "updateVideoEncoder fps:" + fps + " is sample, no config.");
            return;
        }

        stop();
        int lastFps = limitFrameRate(fps);
        MirrorLogger.debug3(tag, "updateVideoEncoder fps:" + this.frameRate + " -> " + fps +
                ", final fps: " + lastFps);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, lastFps);
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, computeRepeatInterval(lastFps));
        format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, lastFps);
        this.frameRate = lastFps;
        this.setMediaFormat(format);
        this.start();
    }

    /**
     * Does not change the encoder directly; it queues a stamped request with the session
     * processor, and the request is dropped if the processor is no longer reachable.
     */
    public void postFrameRequest(int bitRate, int fps, ChangeReason reason) {
        EncoderInfo info = new EncoderInfo();
        info.bitRate = bitRate;
        info.fps = fps;
        info.reason = reason;
        info.timeStampMs = System.currentTimeMillis();
        EncoderInfoProcessor processor = sessionRef.get();
        if (processor != null) {
            processor.addEncoderInfo(info);
        }
    }

    /**
     * Queues a config change with the session processor in the same way, carrying whether bitrate
     * and fps should be updated along with the resize.
     */
    public void postMediaFormat(DisplayConfig config, boolean needUpdate, ChangeReason reason) {
        EncoderInfo info = new EncoderInfo();
        info.config = config;
        info.reason = reason;
        info.needUpdateFpsBitrateWhenResize = needUpdate;
        info.timeStampMs = System.currentTimeMillis();
        EncoderInfoProcessor processor = sessionRef.get();
        if (processor != null) {
            processor.addEncoderInfo(info);
        }
    }

    public void startCodec() {
        super.destroy();
    }

    public void stopCodec() {
        super.create();
    }

    /**
     * Repeats the previous frame after two frame periods, in microseconds: 30 fps gives 2,000,000
     * / 30 = 66,666. A non-positive fps falls back to 500,000, avoiding a division by zero.
     */
    public final long computeRepeatInterval(int fps) {
        long repeatIntervalUs;
        if (fps > 0) {
            repeatIntervalUs = 2000000 / fps;
        } else {
            repeatIntervalUs = 500000; // default to repeat every 500ms.
        }
        return repeatIntervalUs;
    }

    public class EncoderCallback extends MediaEncoder.EncoderCallback {
        @Override
        public void onOutputFormatChanged(MediaEncoder codec, MediaFormat format) {
        }

        @Override
        public void onError(MediaEncoder codec, Exception e) {
            MirrorLogger.error2(tag, "onError", e);
            if (Mirror.getMainService() == null) {
                return;
            }
            RemoteDevice connectedDevice = ConnectionManagerImpl.getInstance().findPcTerminal();
            if (connectedDevice == null || !connectedDevice.hasSecondaryFlag()) {
                return;
            }
            if (displayId > 0 && e instanceof MediaCodec.CodecException) {
                DisplayManagerImpl.getInstance().destroyDisplayWithError(displayId);
            } else {
                ConnectionHelper.getInstance().onExitPCGroupAndSendMsg();
            }
        }

        @Override
        public void onInputBufferAvailable(MediaEncoder codec, int index) {
        }

        @Override
        public void onOutputBufferAvailable(MediaEncoder encoder, int index, MediaCodec.BufferInfo info) {
            // The pending bitrate is cleared even when sharing is active, so a request read during
            // sharing is dropped rather than kept for later.
            int pendingBitrate = clampPendingBitrate();
            boolean isSharingActive = DisplayManagerImpl.getInstance().isSharingActive();
            if (pendingBitrate > 0 && !isSharingActive) {
                encoder.setBitrate(pendingBitrate);
            }
            // After a resize, one key frame is requested so the receiver can decode the new size
            // straight away.
            if (consumeResizePending()) {
                encoder.requestIdr();
            }
            ByteBuffer buff = getOutputBuffer(index);
            if (buff == null)
                return;
            try {
                if (sliceCount == 0) {
                    // Gap in microseconds between System.nanoTime and the frame's presentation
                    // time; a gap over 50,000 µs counts as slow.
                    int encodeTime = (int) (System.nanoTime() / 1000 - info.presentationTimeUs);
                    int dataLength = buff.remaining();
                    byte[] temp = new byte[dataLength];
                    buff.get(temp, 0, buff.remaining());
                    if (encodeTime > 50 * 1000) {
                        // Warnings stop after 301 consecutive slow frames and resume once a fast
                        // frame resets the count.
                        if (errorCount <= 300) {
                            MirrorLogger.warn3(tag, "WriteStream pts=" + info.presentationTimeUs +
                                    ", data=" + temp.length + ", errCount=" + errorCount +
                                    ", flag=" + info.flags +
                                    ", encodeTimeUs=" + encodeTime);
                            errorCount++;
                        }
                    } else {
                        errorCount = 0;
                    }
                    controlSource.WriteStream(true, temp, info.presentationTimeUs, encodeTime);
                }
            } catch (Throwable e) {
                MirrorLogger.error2(tag, "onOutputBufferAvailable error", e);
            } finally {
                // Released in finally so the codec gets the buffer back even when copying or
                // writing throws.
                releaseOutputBuffer(index);
            }
        }

    }

    /**
     * The listener is told whether a surface is now attached before surfaceAttached is updated. A
     * NullPointerException from setSurface is logged, and then neither the listener nor the flag
     * changes.
     */
    public final void setVirtualDisplaySurface(Surface surface) {
        MirrorLogger.info3(tag, "setVirtualDisplaySurface " + surface);
        try {
            virtualDisplay.setSurface(surface);
            if (mSurfaceListener != null) {
                mSurfaceListener.onSurfaceChanged(surface != null);
            }
            surfaceAttached = (surface != null);
        } catch (NullPointerException e) {
            MirrorLogger.error2(tag, "VirtualDisplay.setSurface throws NullPointerException", e);
        }
    }

    /**
     * Reads and resets the pending bitrate in one pass, applying the current limit: a pending
     * 15,000,000 with a limit of 8,000,000 returns 8,000,000, and 0 returns 0, meaning no change.
     */
    public final int clampPendingBitrate() {
        int result = pendingBitrate;
        if (mCheckedLimitBitrate > 0) {
            result = Math.min(result, mCheckedLimitBitrate);
        }
        pendingBitrate = 0;
        return result;
    }
}
