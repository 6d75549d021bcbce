/*
 * CarDisplay drives one mirrored or extended screen: it builds a hardware screen encoder when
 * capture starts, keeps its size, bitrate and frame rate in step with the local device and with
 * feedback from the remote side, and tears it down in stages. open stamps a start time, and
 * onStartCapture creates detectMirror, starts it unless this is screen 0 in background mode, sets
 * state 2 and replays any configuration change that arrived earlier. Cast-mode, configuration and
 * activity events recompute the wanted size through getCastConfig and the screen state helper,
 * store a new DisplayConfig, notify the message manager and post a new media format to the
 * encoder. Remote info callbacks feed bitrate and fps limits straight to the encoder. The fields
 * detectMirror, config and virtualDisplay are shared by all these paths, so most methods first
 * copy them into locals.
 */
package mirror.display;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Size;

import app.audio.AudioChannel3;
import app.cast.CastConfig;
import app.cast.CastMode;
import app.cast.CastModeParams;
import app.cast.CastModeUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.MiplayUtils;
import app.mirror.util.ReflectionUtils;
import app.mirror.util.SystemUtils;
import app.report.CarReportUtils;
import app.synergy4.MirrorGate;
import car.CarConnectManager;
import car.config.CarCloudConfig;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirrorcontrol.IMirrorCommon;
import com.xiaomi.mirrorcontrol.MirrorControlSource;
import encoder.ChangeReason;
import encoder.MediaEncoder;
import encoder.ScreenHardEncoder;

import java.util.Objects;

public class CarDisplay extends MirrorDisplay {

    /**
     * Volatile so a pending flag set by onConfigurationChanged is visible to onStartCapture on whichever
     * thread each runs.
     */
    public volatile boolean mConfigChangePending;

    @Override
    public boolean isLocalOnly() {
        return true;
    }

    /**
     * Last on/off value given to setAudioEnabled; it starts true, so a first call with true is not
     * treated as a change.
     */
    public boolean mDisplayOn = true;

    /**
     * Wall-clock milliseconds stamped by open. It is read once by the first-render event and reset
     * by that event and by destroy, so 0 means no measurement is pending.
     */
    public long mCaptureStartTime;

    @Override
    public void onDisplayInfo(int what, int extra) {
        // Read once into a local so every check and call below, including those in posted lambdas,
        // uses the same encoder even if detectMirror is replaced meanwhile.
        ScreenHardEncoder screenEncoder = detectMirror;
        if (what == IMirrorCommon.kDisplayInfoAdptiveBitrate && extra > 0) {
            MirrorLogger.debug3(logTag, "DISPLAY_" + screenId + "_INFO_ADPTIVE_BITRATE, bitrate: " + extra + " EnableAdaptive:" + (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()));
            // Only the bitrate side gets a value here; the fps argument is -1, just as the bitrate
            // argument is -1 in the fps branch below.
            updateMirrorControlLimit(-1, extra);
            if (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()) {// 是否支持根据码率调整策略
                // The control limit is updated either way, but the encoder only picks up the new
                // bitrate when its adaptive strategy is enabled.
                screenEncoder.setPendingBitrate(extra);
            }
        } else if (what == IMirrorCommon.kDisplayInfoAdptiveFps && extra > 0) {
            MirrorLogger.debug3(logTag, "DISPLAY_" + screenId + "INFO_ADPTIVE_FPS, fps: " + extra + " EnableAdaptive:" + (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()));

            // Fps changes run on the main thread, while bitrate changes above run on the calling
            // thread. postFrameRequest is given bitrate 0 together with the new fps.
            Mirror.getApp().getMainHandler().post(() -> {
                updateMirrorControlLimit(extra, -1);
                if (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()) {// 是否支持根据回传帧率调整编码器帧率策略
                    screenEncoder.postFrameRequest(0, extra, ChangeReason.FROM_MIPLAY_ADAPTIVE_CHANGED);
                }
            });
        } else if (what == IMirrorCommon.kDisplayInfoIsMpt && extra >= 0) {
            MirrorLogger.debug3(logTag, "DISPLAY_" + screenId + "_INFO_TRANS_ISMPT, ismpt: " + extra);
            // Only an extra of exactly 1 sets opened; any other non-negative value clears it, and
            // negative values are ignored.
            opened = extra == 1;
        } else if (what == IMirrorCommon.kDisplayInfoMatchVideoGamut) {//1 on ;  0 off
            MirrorLogger.debug3(logTag, "DISPLAY_" + screenId + "_INFO_MATCH_VIDEO_GAMU, gamut: " + extra);
            // lowResEnabled is passed to the ScreenHardEncoder constructor in onStartCapture, so
            // this only affects encoders built after it is set.
            lowResEnabled = extra == 1;
        } else if (what == IMirrorCommon.kMultiDisplayInfoPrepared) {
            MirrorLogger.debug3(logTag, "DISPLAY_" + screenId + "_INFO_PREPARED port: " + extra);
            setPort(extra);
        } else if (what == IMirrorCommon.kDisplayInfoFirstRender && mCaptureStartTime > 0) {
            CarReportUtils.reportTimeConsumeWithFunction(deviceKey, System.currentTimeMillis() - mCaptureStartTime, 1, sourceId, config, screenId);
            mCaptureStartTime = 0;
        }
    }

    @Override
    public void onDisplayInfo(int what, int bitrate, int fps) {
        ScreenHardEncoder screenEncoder = detectMirror;
        if (what == IMirrorCommon.kDisplayInfoAdptiveBitrateFps) {//根据帧率和码率一起调整
            MirrorLogger.debug3(logTag, "DISPLAY_" + screenId + "_INFO_ADPTIVE_BITRATE_FPS, bitrate:" + bitrate + " fps:" + fps + " EnableAdaptive:" + (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()));
            if (bitrate > 0 && fps > 0) {
                Mirror.getApp().getMainHandler().post(() -> {
                    updateMirrorControlLimit(fps, bitrate);
                    if (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()) {// 控制调整期间编码器
                        screenEncoder.postFrameRequest(bitrate, fps, ChangeReason.FROM_MIPLAY_ADAPTIVE_CHANGED);
                    }
                });
            } else if (bitrate > 0 && fps <= 0) {
                updateMirrorControlLimit(-1, bitrate);
                if (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()) {// 控制调整期间编码器
                    screenEncoder.setPendingBitrate(bitrate);
                }
            } else if (bitrate <= 0 && fps > 0) {
                Mirror.getApp().getMainHandler().post(() -> {
                    updateMirrorControlLimit(fps, -1);
                    if (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()) {// 控制调整期间编码器
                        screenEncoder.postFrameRequest(0, fps, ChangeReason.FROM_MIPLAY_ADAPTIVE_CHANGED);
                    }
                });
            }
        }
    }

    public CarDisplay(int screenId, DisplayConfig config,
                      String sourceId, AudioChannel3.AudioChannelFactory audioChannelFactory, StateListener listener) {
        super(screenId, config, sourceId, audioChannelFactory, listener);
    }

    /**
     * Starts from 6144 when SystemUtils.powerVersionSupported is set and ORs in two DisplayManager
     * flags read by reflection. A flag whose field can't be read is left out and logged, so on a
     * platform without either field and without power support the result is 0.
     */
    @Override
    public int getCaptureFlags() {
        int captureFlags = 0;
        if (SystemUtils.powerVersionSupported) {
            captureFlags = 6144;
        }
        try {
            // The reflected static int is boxed, so the cast unboxes it. A missing field surfaces
            // as NoSuchFieldException rather than a default value.
            int captureNoAnim = (int) ReflectionUtils.getStaticFieldValueTyped(
                    DisplayManager.class, "VIRTUAL_DISPLAY_FLAG_NO_ANIMATION", int.class);
            captureFlags |= captureNoAnim;
        } catch (NoSuchFieldException | IllegalAccessException ignore) {
            MirrorLogger.info3(logTag, "not support VIRTUAL_DISPLAY_FLAG_NO_ANIMATION");
        }

        try {
            int captureNoRotation = (int) ReflectionUtils.getStaticFieldValueTyped(
                    DisplayManager.class, "VIRTUAL_DISPLAY_FLAG_DISABLE_FOLLOW_SENSOR_ROTATION", int.class);
            captureFlags |= captureNoRotation;
        } catch (NoSuchFieldException | IllegalAccessException ignore) {
            MirrorLogger.info3(logTag, "not support VIRTUAL_DISPLAY_FLAG_DISABLE_FOLLOW_SENSOR_ROTATION");
        }

        return captureFlags;
    }

    /**
     * The first matching branch wins. Size and fps together, then fps alone, then size alone, then
     * bitrate alone. isBitrateChanged only matters when neither size nor fps changed, although the
     * fps branches also copy the mode's bitrate into the config.
     */
    @Override
    public void onMirrorConfigChanged(CastModeParams modeConfig, int realTimeWidth, int realTimeHeight,
                                      boolean isDisplaySizeChanged, boolean isBitrateChanged, boolean isFpsChanged, boolean fromInteractive) {
        // A reference to the display's current config, not a copy built with toBuilder, so the
        // setters below act on the config every other method reads.
        DisplayConfig displayConfig = this.config;

        if (isDisplaySizeChanged && isFpsChanged) {
            MirrorLogger.debug3(logTag, "updateForCastModeChanged, size and fps/bitrate change");
            displayConfig.setRealWidth(realTimeWidth);
            displayConfig.setRealHeight(realTimeHeight);
            displayConfig.setFps(modeConfig.fps);
            displayConfig.setBitrate(modeConfig.bitrate);

            // When size and fps change together, fromInteractive is passed as true whatever the
            // caller supplied.
            notifySizeChanged(displayConfig.getWidth(), displayConfig.getHeight(), true);
        } else if (isFpsChanged) {
            MirrorLogger.debug3(logTag, "updateForCastModeChanged, fps/bitrate change");
            displayConfig.setFps(modeConfig.fps);
            displayConfig.setBitrate(modeConfig.bitrate);

            // Size is unchanged here, so the encoder only gets the new config and a frame request;
            // no media format is posted.
            applyDisplayConfig(displayConfig, fromInteractive);
        } else if (isDisplaySizeChanged) {
            MirrorLogger.debug3(logTag, "updateForCastModeChanged, size change");
            displayConfig.setRealWidth(realTimeWidth);
            displayConfig.setRealHeight(realTimeHeight);

            notifySizeChanged(displayConfig.getWidth(), displayConfig.getHeight(), false);
        } else if (isBitrateChanged) {
            MirrorLogger.debug3(logTag, "updateForCastModeChanged, bitrate change");
            final ScreenHardEncoder screenEncoder = detectMirror;
            if (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()) {// 控制调整期间编码器
                // A bitrate-only change reaches the encoder only when it allows adaptive
                // adjustment; otherwise this call has no effect.
                detectMirror.setPendingBitrate(modeConfig.bitrate);
            }
        } else {
            MirrorLogger.debug3(logTag, "updateForCastModeChanged, nothing changes, should not arrive here.");
        }
    }

    @Override
    public String getTagPrefix() {
        return "CarDisplay";
    }

    /**
     * Adjust mode requires a mirror config plus either config support or desktop-display support
     * for deviceKey. Only in adjust mode is a running package looked up and passed on; otherwise
     * CastModeUtils.getDisplaySize gets null.
     */
    public final CastConfig getCastConfig() {
        MirrorLogger.info3("CastModeUtils",
                "getConfig().isMirror() " + getConfig().isMirror()
                        + " , getConfig().supportAdjustDisplay()" + getConfig().isSupportAdjustDisplay()
                        + " , TerminalHelper.isSupportDesktopDisplayAdjust(mDeviceId)"
                        + MirrorGate.supportsDesktopDisplay(deviceKey));
        boolean isMiPlay = getConfig().isMirror();

        final boolean isAdjustDisplay = isMiPlay && (getConfig().isSupportAdjustDisplay()
                || MirrorGate.supportsDesktopDisplay(deviceKey));

        String runningApp = isAdjustDisplay
                ? (config.isMirror()
                    ? RelayAppLocalHelper.getInstance().getRunAppPkg()
                    : sourceId)
                : null;

        // The relay helper may report no running package, so the top app package is used instead.
        if (isAdjustDisplay && config.isMirror() && TextUtils.isEmpty(runningApp)) {
            runningApp = RelayAppLocalHelper.getInstance().getTopAppPackage();
        }

        return CastModeUtils.getDisplaySize(isAdjustDisplay, getState(), runningApp);
    }

    /**
     * Compares the current config with getCastConfig and pushes any difference out. Differences in
     * width or height only raise sizeChanged and are not written back, while in mirror mode the
     * real size and rounded corners are copied into the config. A corner-only change notifies the
     * remote side but does not reformat the encoder.
     */
    public void invalidateDisplay() {
        MirrorLogger.info3(logTag, "invalidate");

        // Starts from encoder-versus-config mismatch, so a resize the encoder has not seen yet
        // still counts even when the cast config agrees with the current one.
        boolean sizeChanged = isSizeChanged();
        CastConfig castConfig = getCastConfig();

        int expectWidth = castConfig.width;
        int expectHeight = castConfig.height;

        if (getConfig().getWidth() != expectWidth) sizeChanged = true;
        if (getConfig().getHeight() != expectHeight) sizeChanged = true;


        int expectRealWidth = 0;
        int expectRealHeight = 0;

        boolean cornerChanged = false;
        boolean isMirror = getConfig().isMirror();

        if (isMirror) {
            expectRealWidth = castConfig.realWidth;
            expectRealHeight = castConfig.realHeight;

            // A non-positive real width from the cast config skips the real-size and corner
            // updates entirely.
            if (expectRealWidth > 0) {
                if (expectRealWidth != getConfig().getRealWidth()) {
                    getConfig().setRealWidth(castConfig.realWidth);
                    sizeChanged = true;
                }
                if (expectRealHeight != getConfig().getRealHeight()) {
                    getConfig().setRealHeight(castConfig.realHeight);
                    sizeChanged = true;
                }

                // Corners are rebuilt from the base rounded corners fetched with argument 0 and
                // scaled only when the factor exceeds 1. They are stored even when equal, but only
                // a difference sets cornerChanged.
                if (castConfig.cornerScale > 1.0) {
                    DisplayConfig.CornerRadii roundedCorner = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getRoundedCorners(0);
                    DisplayUtils.scaleRect(roundedCorner, castConfig.cornerScale);

                    cornerChanged = !Objects.equals(roundedCorner, getConfig().getRoundedCorners());
                    getConfig().setRoundedCorners(roundedCorner);
                }
            }
        }

        if (sizeChanged || cornerChanged) {
            if (sizeChanged) {
                MirrorLogger.debug3(logTag, "screen " + screenId + " resized to " + this.config.getWidth() + "w " + this.config.getHeight() + "h");
            }
            MessageManagerImpl.get().notifyDisplayChanged(this);
            if (sizeChanged) {
                ScreenHardEncoder screenEncoder = detectMirror;
                if (screenEncoder != null) {
                    screenEncoder.postMediaFormat(getConfig(), false, ChangeReason.FROM_SIZE_CHANGED);
                }
            }
        }
    }

    /**
     * False when no encoder exists, and true when the encoder has no config yet. Otherwise width
     * and height are compared: a 1920x1080 config against an encoder at 1080x1920 returns true.
     */
    public boolean isSizeChanged() {
        final ScreenHardEncoder screenEncoder = detectMirror;
        if (screenEncoder == null) return false;

        final DisplayConfig encoderConfig = screenEncoder.getDisplayConfig();
        if (encoderConfig == null) return true;

        if (getConfig().getWidth() != encoderConfig.getWidth()) return true;
        if (getConfig().getHeight() != encoderConfig.getHeight()) return true;
        return false;
    }

    /**
     * Without a top activity the resolved size is discarded and the current config size is
     * returned. Otherwise the shape of the resolved size picks the test. A width below the height
     * asks isPortrait and negates it, anything else, squares included, asks isLandscape, and the
     * answer becomes the fill flag for getSubscreenSize.
     */
    public Size computeDisplaySize(int captureWidth, int captureHeight, int from) {
        Size s = DisplayManagerImpl.getInstance().getScreenStateHelper().resolveSize(captureWidth, captureHeight, from);
        ComponentName startActivity = SystemUtils.getTopActivity(getState());
        if (startActivity == null) {
            return new Size(config.getWidth(), config.getHeight());
        }

        int taskId = SystemUtils.getAppTaskId(getState(), startActivity.getPackageName());
        ActivityInfo info = SystemUtils.getActivityInfo(Mirror.getApp(), startActivity);
        Integer taskOrientation = RelayAppLocalHelper.getInstance().getTaskOrientation(taskId, startActivity);
        // Cloud config decides per sourceId whether full-screen sharing is allowed; it is passed
        // to getSubscreenSize as the landscape video flag.
        boolean landscapeSharingVideo = CarCloudConfig.getInstance().isFullScreenSupported(sourceId);

        boolean fillScreenShare;
        if (s.getWidth() < s.getHeight()) {
            fillScreenShare = !DisplayManagerImpl.getInstance().getScreenStateHelper().isPortrait(s.getWidth(), s.getHeight(), from, sourceId,
                    config.getWidth() < config.getHeight(),
                    info, taskOrientation);
        } else {
            fillScreenShare = DisplayManagerImpl.getInstance().getScreenStateHelper().isLandscape(s.getWidth(), s.getHeight(), from, sourceId,
                    config.getWidth() > config.getHeight(),
                    info, taskOrientation);
        }

        return DisplayManagerImpl.getInstance().getScreenStateHelper().getSubscreenSize(s.getWidth(), s.getHeight(), fillScreenShare, landscapeSharingVideo, sourceId, from);
    }

    /**
     * width and height are only logged. The encoder is resized from getConfig().
     */
    public void notifySizeChanged(int width, int height, boolean fromInteractive) {
        MirrorLogger.debug3(logTag, "screen " + screenId + " resized to " + width + "w " + height + "h");

        // The remote side is told about the new display before the encoder is asked to switch
        // format.
        MessageManagerImpl.get().notifyDisplayChanged(this);
        final ScreenHardEncoder screenEncoder = detectMirror;
        if (screenEncoder != null) {
            screenEncoder.postMediaFormat(getConfig(), fromInteractive, ChangeReason.FROM_SIZE_CHANGED);
        }
    }

    /**
     * Does nothing without an encoder. Otherwise the encoder takes the whole config, then a frame
     * request carries its bitrate and fps, tagged as interactive or cast-mode depending on
     * fromInteractive.
     */
    public void applyDisplayConfig(DisplayConfig config, boolean fromInteractive) {
        final ScreenHardEncoder screenEncoder = detectMirror;
        if (screenEncoder != null) {
            screenEncoder.setDisplayConfig(config);
            ChangeReason reason = fromInteractive ? ChangeReason.FROM_INTERACTIVE_CHANGED : ChangeReason.FROM_CASTMODE_CHANGED;
            detectMirror.postFrameRequest(config.getBitrate(), config.getFps(), reason);
        }
    }

    @Override
    public void onActivityChanged(int taskId, ComponentName name, boolean delayed) {
        if (detectMirror == null) {
            return;
        }
        // Events within 1000 ms of the encoder's last resize are dropped. Example: resize at
        // uptime 5000 and event at 5600 gives 600, so it returns.
        long dua = SystemClock.uptimeMillis() - detectMirror.getLastResizeTime();
        if (dua < 1000) {
            MirrorLogger.info3(logTag, "onActivityOrientationChanged just resized, return");
            return;
        }

        if (virtualDisplay == null) return;
        if (deviceKey == null) return;
        // Only non-mirror displays with a known container size react to activity changes.
        if (getConfig().isMirror()) return;
        if (config.getContainerWidth() == 0 || config.getContainerHeight() == 0) {
            return;
        }
        final ComponentName foregroundActivity = SystemUtils.getTaskTopActivity(getState(), taskId);
        // Ignores events for an activity that is no longer on top of its task.
        if (!name.equals(foregroundActivity)) {
            return;
        }

        Integer taskOrientation = RelayAppLocalHelper.getInstance().getTaskOrientation(taskId, name);
        // A task locked to the opposite orientation keeps the current layout. Example: a 1920x1080
        // container with a portrait-locked task returns here.
        if (taskOrientation != null) {
            if (config.getContainerWidth() > config.getContainerHeight()
                    && SystemUtils.isPortraitOrientation(taskOrientation)) {
                MirrorLogger.info3(logTag, "force portrait, return");
                return;
            } else if (config.getContainerWidth() < config.getContainerHeight()
                    && SystemUtils.isLandscapeOrientation(taskOrientation)) {
                MirrorLogger.info3(logTag, "force landscape, return");
                return;
            }
        }

        if (isRestarting()) {
            MirrorLogger.debug3(logTag, "orientation locked");
            // delayed marks the retry itself, so each original event schedules at most one retry.
            if (!delayed) {
                // retry once after the lock may have been released
                Mirror.getApp().getMainHandler().postDelayed(()
                        -> onActivityChanged(taskId, name, true), 1000);
            }
        } else {

            boolean fillScreen;
            ActivityInfo info = SystemUtils.getActivityInfo(Mirror.getApp(), name);
            // A landscape container with an already landscape config, or a portrait container with
            // an already portrait config, needs no change. Otherwise the helper decides whether
            // the new size should fill the container.
            if (config.getContainerWidth() > config.getContainerHeight()) {
                if (config.getWidth() > config.getHeight()) {
                    MirrorLogger.debug3(logTag, "already landscape");
                    return;
                }
                fillScreen = DisplayManagerImpl.getInstance().getScreenStateHelper().isLandscape(config.getContainerWidth(),
                        config.getContainerHeight(), config.getFrom(), sourceId, false, info, taskOrientation);
            } else {
                if (config.getWidth() < config.getHeight()) {
                    MirrorLogger.debug3(logTag, "already portrait");
                    return;
                }
                fillScreen = !DisplayManagerImpl.getInstance().getScreenStateHelper().isPortrait(config.getContainerWidth(),
                        config.getContainerHeight(), config.getFrom(), sourceId, false, info, taskOrientation);
            }

            Size size = getDisplaySize(fillScreen);

            DisplayConfig newConfig = config.toBuilder()
                    .setWidth(size.getWidth())
                    .setHeight(size.getHeight())
                    .build();
            // The new size is stored first so invalidateDisplay sees it differ from the encoder's
            // config and then notifies the remote side and reformats the encoder.
            setConfig(newConfig);
            invalidateDisplay();
        }
    }

    @Override
    public void onSessionUpdate(CastMode castMode, boolean fromInteractive) {
        MirrorLogger.info3(logTag, screenId + " onCastModeChange " + castMode);
        // The current landscape-ness of the config is passed as the fill flag, and the full-screen
        // flag is passed as the video flag.
        Size size = DisplayManagerImpl.getInstance().getScreenStateHelper().getSubscreenSize(this.config.getContainerWidth(), this.config.getContainerHeight(),
                this.config.getWidth() > this.config.getHeight(), this.config.isFullScreen(), sourceId, this.config.getFrom());

        CastModeParams modeParams = CastModeUtils.resolveParams(castMode);

        DisplayConfig newConfig = this.config.toBuilder()
                .setWidth(size.getWidth()).setHeight(size.getHeight())
                .build();

        // The config is replaced before the comparisons below, so the width and height checks test
        // the new subscreen size against the cast config.
        setConfig(newConfig);

        CastConfig castConfig = getCastConfig();

        boolean isSizeChange = isSizeChanged()
                || newConfig.getWidth() != castConfig.width
                || newConfig.getHeight() != castConfig.height;

        // newConfig keeps the current bitrate and fps, so these flags report whether the current
        // values differ from those the cast mode resolves to.
        boolean isBitRateChange = newConfig.getBitrate() != modeParams.bitrate;
        boolean isFpsChange = newConfig.getFps() != modeParams.fps;

        onMirrorConfigChanged(modeParams, size.getWidth(), size.getHeight(), isSizeChange, isBitRateChange, isFpsChange, fromInteractive);
    }

    @Override
    public void onConfigurationChanged() {
        // Changes are applied only in state 2. In any other state the pending flag is set, and
        // onStartCapture replays this method once it sets state 2.
        int state = this.state;
        if (state != 2) {
            mConfigChangePending = true;
            MirrorLogger.debug3(logTag, "onConfigurationChanged cancel, mScreenId:" + screenId + " isOpen:" + isOpened() + ",mState=" + state);
            return;
        }
        mConfigChangePending = false;

        CastConfig castConfig = getCastConfig();
        int expectWidth = castConfig.width;
        int expectHeight = castConfig.height;
        int expectDensity = castConfig.density;

        int changedRealW = 0;
        int changedRealH = 0;
        int changedCornerSize = 0;

        DisplayConfig currentConfig = getConfig();
        DisplayConfig.Builder builder = currentConfig.toBuilder();

        boolean isSizeChanged = false;
        // The outScreen value is stored only when a size or corner change, or the full-screen
        // branch below, builds from this builder.
        builder.setOutScreen(DeviceUtils2.isTinyScreen());
        boolean isNextLowResolution = DisplayManagerImpl.getInstance().isSharingActive();
        MirrorLogger.debug3(logTag, "onConfigurationChanged config size:" + currentConfig.getWidth() + "w " + currentConfig.getHeight() +
                "h, realWidth=" + currentConfig.getRealWidth() + ",realHeight=" + currentConfig.getRealHeight() + ";display size:" + expectWidth + "w " + expectHeight + "h");

        if (!currentConfig.isMirror()) {
            if (currentConfig.getWidth() != expectWidth || currentConfig.getHeight() != expectHeight) {
                // In non-mirror mode any mismatch with the expected size counts as a size change,
                // even if getDisplaySize returns the current size. The orientation passed is
                // landscape when the expected width exceeds the height.
                Size size = getDisplaySize(expectWidth > expectHeight);
                builder.setWidth(size.getWidth());
                builder.setHeight(size.getHeight());
                builder.setDensity(expectDensity);
                isSizeChanged = true;
            }
        } else {
            if (currentConfig.getWidth() != expectWidth) {
                builder.setWidth(expectWidth);
                builder.setDensity(expectDensity);
            }

            if (currentConfig.getHeight() != expectHeight) {
                builder.setHeight(expectHeight);
                builder.setDensity(expectDensity);
            }

            MirrorLogger.debug3(logTag, "castModeConfig=" + castConfig);

            // The real size and corners are considered only when both real dimensions are
            // positive.
            if (castConfig.realWidth > 0 && castConfig.realHeight > 0) {
                if (castConfig.realWidth != currentConfig.getRealWidth()) {
                    builder.setRealWidth(castConfig.realWidth);
                    changedRealW = 1;
                }
                if (castConfig.realHeight != currentConfig.getRealHeight()) {
                    builder.setRealHeight(castConfig.realHeight);
                    changedRealH = 1;
                }

                if (castConfig.cornerScale > 1.0) {
                    DisplayConfig.CornerRadii cornerRect = DisplayManagerImpl.getInstance()
                            .getDisplayConfigHelper().getRoundedCorners(0);
                    DisplayUtils.scaleRect(cornerRect, castConfig.cornerScale);
                    builder.setRoundedCorners(cornerRect);

                    changedCornerSize = !Objects.equals(cornerRect, currentConfig.getRoundedCorners()) ? 1 : 0;
                }
            }
        }
        DisplayConfig newConfig = builder.build();

        // Width, height or real-size changes count as a resize; a corner-only change still adopts
        // the new config but does not reformat the encoder.
        if (newConfig.getHeight() != currentConfig.getHeight()
                || newConfig.getWidth() != currentConfig.getWidth()
                || changedRealW == 1
                || changedRealH == 1) {
            isSizeChanged = true;
            currentConfig = newConfig;
        } else if (changedCornerSize == 1) {
            currentConfig = newConfig;
        }

        if (isSizeChanged || changedCornerSize == 1) {
            setConfig(currentConfig);
            if (isSizeChanged) {
                MirrorLogger.debug3(logTag, "screen " + screenId + " resized to " + config.getWidth() + "w " + this.config.getHeight() + "h, mIsLowResolution:" + paused + ", isLowResolution:" + isNextLowResolution);
            }
            MirrorLogger.debug3(logTag, "notify remote size w:" + currentConfig.getWidth() + ", h:" + currentConfig.getHeight() + ", corner:" + currentConfig.getRoundedCorners());
            MessageManagerImpl.get().notifyDisplayChanged(this);
            if (isSizeChanged) {
                final ScreenHardEncoder screenEncoder = detectMirror;
                if (screenEncoder != null) {
                    screenEncoder.postMediaFormat(getConfig(), false, ChangeReason.FROM_SIZE_CHANGED);
                }
            }

            if (isSizeChanged && !getConfig().isMirror()) {
                // After a non-mirror resize, a rotation update is scheduled 1000 ms later.
                Mirror.getApp().getMainHandler().postDelayed(() -> SystemUtils.updateRotation(true, true), 1000);
            }
        } else if (getState() == 0) {
            boolean fullScreen = DisplayHelper.isAdjustDisplaySupported();
            if (currentConfig.isFullScreen() != fullScreen) {
                builder.setFullScreen(fullScreen);
                setConfig(builder.build());
                MessageManagerImpl.get().notifyFullScreenChanged(this);
            }
        }
        // The log above prints the previous paused value; this stores the sharing state read
        // earlier as the new one.
        paused = isNextLowResolution;
        final ScreenHardEncoder screenEncoder = detectMirror;
        MirrorLogger.debug3(logTag, "onConfigurationChanged=" + getConfig() + ", mBitrate:" + (screenEncoder == null ? "mScreenEncoder is null" : screenEncoder.getBitrate()));
    }

    @Override
    public void onReleaseResources() {
        super.onReleaseResources();
    }

    @Override
    public void onDisplayCreated(VirtualDisplay virtualDisplay) {
        // Mirror displays get no theme listener.
        if (!config.isMirror()) {
            setupThemeListener(virtualDisplay);
        }
    }

    @Override
    public void open(DisplayHost.OpenCallback listener, String reason) {
        // Stamped before super.open so the first-render event can measure the time from open.
        mCaptureStartTime = System.currentTimeMillis();
        super.open(listener, reason);
    }

    @Override
    public void release(int errorCode) {
        super.release(errorCode);

        // The field is cleared at once, so checks such as the null guard in onActivityChanged stop
        // using this display while the old one is still alive.
        final VirtualDisplay oldDisplay = virtualDisplay;
        virtualDisplay = null;

        if (oldDisplay == null) {
            return;
        }

        // the old virtual display is released after a short delay
        Mirror.getApp().getMainHandler().postDelayed(() -> {
            DisplayManagerImpl.releaseVirtualDisplay(oldDisplay);
        }, 1000);
    }

    @Override
    public void onDisplayConnected() {
        int temperature = ThermalStateManager.getInstance().getTemperature();
        DetectMirrorState.getInstance()
                .onTemperatureChanged(true, temperature);
        // Screen 0 in background mode reports reason 1; every other case reports 2.
        int reason = screenId == 0 && config.isBackgroundMode()
                ? 1
                : 2;
        DetectMirrorState.getInstance().onMirrorSourceChanged(true, screenId, reason);
      }

    /**
     * Only fatal error codes act, and they do so on a named task. The steps escalate: the display
     * manager destroys the display; if that fails, destroy runs here; if that also fails, the
     * mirror source is closed directly.
     */
    @Override
    public void onDisplayError(final int what, int extra) {
        MirrorLogger.info3(logTag, "onDisplayError what=" + what + ", extra=" + extra);
        if (Mirror.getMainService() == null) {
            MirrorLogger.debug3(logTag, "service is null.");
            return;
        }

        final DisplayManagerImpl displayManager = DisplayManagerImpl.getInstance();
        if (displayManager == null) {
            MirrorLogger.debug3(logTag, "displayManager is null.");
            return;
        }

        Mirror.runNamedTask("display-error", () -> {
            if (MiplayUtils.isFatalErrorCode(what)) {
                if (!displayManager.destroyDisplayWithError(screenId)) {
                    MirrorLogger.debug3(logTag, "try to destroy display directly.");

                    if (!destroy()) {
                        MirrorLogger.debug3(logTag, "try to close MirrorControlSource directly.");
                        final MirrorControlSource mirrorSource = this.mirrorSource;
                        // The field is cleared before closing, so a second error reaching this
                        // point finds null and does not close the source again.
                        this.mirrorSource = null;
                        if (mirrorSource != null) {
                            mirrorSource.closeMirror();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onStartCapture(int width, int height, int fps, int bitrate) {
        if (isClosing()) {
            MirrorLogger.debug3(logTag, "already close");
            return;
        }

        MirrorLogger.debug3(logTag, "on Display Ready, screenId=" + getScreenId() + ", width: " + width + ", height: " + height + ", fps: " + fps + ", bitrate: " + bitrate);

        MirrorLogger.debug3(logTag, "onStartCapture, mIsMpt=" + opened + " choseBitrate:" + bitrate + " fps:" + fps);
        // The encoder is built from the current source, display, config and the lowResEnabled
        // flag.
        detectMirror = new ScreenHardEncoder(mirrorSource, virtualDisplay, config,
                mimeType, lowResEnabled, true, fps, bitrate, screenId, recorderHelper, waitingMirror, 0);

        releaseTmpSurface();
        // For screen 0 in background mode the encoder is created but neither prepared nor started,
        // and encoderCreated is not set.
        if ((!config.isBackgroundMode()) || screenId != 0) {
            MirrorLogger.debug3(logTag, "DetectMirror mIsScreenEncoderPrepare:" + encoderCreated);
            encoderCreated = true;
            MediaEncoder fEncoder = detectMirror;
            if (fEncoder != null) {
                fEncoder.prepare();
                fEncoder.start();
            }
        }

        // State 2 must be set before the re-run is posted. onConfigurationChanged returns early and re-marks
        // itself pending whenever mState is not 2.
        setState(2);
        if (mConfigChangePending) {
            MirrorLogger.debug3(logTag, "redo configuration change");
            Mirror.getApp().getMainHandler().post(this::onConfigurationChanged);
        }
    }

    @Override
    public boolean destroy() {
        // Clearing the start time keeps a late first-render event from reporting a measurement for
        // a destroyed display.
        mCaptureStartTime = 0;
        return super.destroy();
    }

    /**
     * Tracks the display on/off state. The app check is updated only when the value changes. With
     * an encoder present, turning on creates the screen encoder before setDisplayState, and
     * turning off calls setDisplayState before destroying it.
     */
    @Override
    public void setAudioEnabled(boolean on) {
        MirrorLogger.debug3(logTag, "setDisplayState screenId:" + screenId + " isOn: " + on);
        boolean changed = mDisplayOn != on;
        if (changed) {
            mDisplayOn = on;
        }
        if (changed) {
            CarConnectManager.getInstance().updateAppCheck(screenId, config.isMirror(), sourceId, mDisplayOn);
        }

        ScreenHardEncoder screenEncoder = detectMirror;
        if (screenEncoder != null) {
            if (on) {
                createScreenEncoder();
            }
            screenEncoder.setDisplayState(on);
            if (!on) {
                destroyScreenEncoder();
            }
        }
    }
}
