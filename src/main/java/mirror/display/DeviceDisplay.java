/*
 * A mirror display for a connected device that drives the hardware screen encoder and keeps its
 * configuration in step with the local screen and with feedback from the remote side. open turns
 * the mirror switch on and keeps the device channel alive; onStartCapture then builds a
 * ScreenHardEncoder, stores it in detectMirror and moves the display to state 2, the only state in
 * which onConfigurationChanged resizes. Size changes flow from onConfigurationChanged into
 * setConfig, a remote notification and the encoder. onDisplayInfo callbacks adjust bitrate, frame
 * rate, gamut flags and port, while release, close and destroy undo the channel, switch, gamut
 * mode and virtual display.
 */
package mirror.display;

import cast.control.DeviceRegistry;
import cast.control.IslandStatus;

import android.hardware.display.VirtualDisplay;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDeviceWorkingInfo;
import com.xiaomi.mirror.cast.IslandUtils;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirrorcontrol.IMirrorCommon;
import com.xiaomi.mirrorcontrol.MirrorControlSource;

import app.lyra2.ChannelBinding;
import app.lyra2.DeviceChannelManager.ChannelCallback;

import app.audio.AudioChannel3.AudioChannelFactory;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.MiplayUtils;
import app.mirror.util.SystemUtils;

import app.dragdrop.DragDropCapabilitiesManager;
import app.dragdrop.ShellMirrorManager;

import app.share2.CrossFileShareManager;

import encoder.ChangeReason;
import encoder.ScreenHardEncoder;

import tracking2.PointTracker;

public class DeviceDisplay extends MirrorDisplay implements ScreenHardEncoder.DisplaySurfaceListener {
    /**
     * Set in open and cleared on channel release, on a failed keep, or in close; while non-null it
     * is the listener passed to keepChannel, which close must release.
     */
    public ChannelCallback channelListener;

    /**
     * Recomputes width and height from the display metrics, or uses the fixed 3048x2032 size when
     * needsLowResolution holds, and compares the rebuilt config with the current one; only a
     * change in width or height leads to setConfig, the remote notification and the encoder
     * resize.
     */
    @Override
    public void onConfigurationChanged() {
        int width;
        int height;
        if (this.state != 2) {
            MirrorLogger.debug3(this.logTag, "onConfigurationChanged cancel, mScreenId:" + this.screenId + " isOpen:" + isOpened() + ",mState=" + this.state);
            return;
        }

        // 获取屏幕尺寸
        DisplayMetrics metrics = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics(getState());
        if (needsLowResolution()) {
            width = 3048;
            height = 2032;
        } else {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        DisplayConfig config = getConfig();
        //目前尺寸大小
        DisplayConfig.Builder builder = config.toBuilder();
        builder.setOutScreen(DeviceUtils2.isTinyScreen());
        boolean isSharingActive = DisplayManagerImpl.getInstance().isSharingActive();
        if (isSharingActive && config.isMirror()) {
            // While sharing is active a mirror display is divided by 1.5 on both sides, e.g.
            // 2400x1080 becomes 1600x720; this path always sets both dimensions and leaves density
            // as it was.
            int scaledHeight = MiplayUtils.roundUpToEven((int) (height / 1.5d));
            int scaledWidth = MiplayUtils.roundUpToEven((int) (width / 1.5d));
            builder.setHeight(scaledHeight);
            builder.setWidth(scaledWidth);
        } else {
            // Density changes only together with a dimension that really differs, so an unchanged
            // size keeps the current density.
            if (config.getWidth() != width) {
                builder.setWidth(width);
                builder.setDensity(metrics.densityDpi);
            }
            if (config.getHeight() != height) {
                builder.setHeight(height);
                builder.setDensity(metrics.densityDpi);
            }
        }
        if (config.isMirror()) {
            builder.setRoundedCorners(DisplayManagerImpl.getInstance().getDisplayConfigHelper().getRoundedCorners(0));
        }
        DisplayConfig newConfig = builder.build();
        // Only width and height count here; a change limited to density, rounded corners or
        // out-screen is not stored by this branch, though applyFullScreenState below may still
        // build it into the config from the same builder.
        boolean sizeChanged = (newConfig.getHeight() == config.getHeight() && newConfig.getWidth() == config.getWidth()) ? false : true;
        // 比较前后尺寸是否不一样，不一样则进入对应的resizeDisplay
        config = sizeChanged ? newConfig : config;
        if (sizeChanged) {
            setConfig(config);
            MirrorLogger.debug3(this.logTag, "screen " + this.screenId + " resized to " + this.config.getWidth() + "w " + this.config.getHeight() + "h, mIsLowResolution:" + this.paused + ", isLowResolution:" + isSharingActive);
            // A non-mirror display always notifies the remote. A mirror display notifies only when
            // the sharing state equals the one kept in paused by the previous call, or the device
            // supports mirror; so the first resize after sharing starts on a device without mirror
            // support updates the encoder but sends no display change.
            if (!config.isMirror() || this.paused == isSharingActive || FusionUtils.isSupportMirror(this.deviceKey)) {
                MirrorLogger.debug3(this.logTag, "notify remote size w:" + config.getWidth() + ", h:" + config.getHeight());
                updateLowResolution();
                MessageManagerImpl.get().notifyDisplayChanged(this);
            }
            // PC devices get the new format posted to the encoder with FROM_SIZE_CHANGED; other
            // devices resize the encoder directly.
            if (this.detectMirror != null) {
                if (isPcDevice()) {
                    this.detectMirror.postMediaFormat(getConfig(), false, ChangeReason.FROM_SIZE_CHANGED);
                } else {
                    this.detectMirror.resizeDisplay(getConfig(), false);
                }
            }
        }
        // config is the new config when the size changed and the old one otherwise; the main
        // screen's full-screen flag is brought in line with DisplayHelper.isAdjustDisplaySupported
        // whenever the two differ.
        if (isMainScreen() && isDifferentScreen(config)) {
            applyFullScreenState(builder);
        }
        // Stored last so the next call's notify check compares against this call's sharing state.
        this.paused = isSharingActive;
        String tag = this.logTag;
        StringBuilder sb = new StringBuilder();
        sb.append("onConfigurationChanged=");
        sb.append(getConfig());
        sb.append(", mBitrate:");
        sb.append(this.detectMirror != null ? Integer.valueOf(this.detectMirror.getBitrate()) : "mScreenEncoder is null");
        MirrorLogger.debug3(tag, sb.toString());
    }

    public final boolean isMainScreen() {
        return getState() == 0;
    }

    public final boolean isDifferentScreen(DisplayConfig displayConfig) {
        return displayConfig.isFullScreen() != DisplayHelper.isAdjustDisplaySupported();
    }

    /**
     * True only for a non-mirror config on display id 1 of a device that supports audio;
     * onConfigurationChanged then uses its fixed size instead of the metrics.
     */
    public final boolean needsLowResolution() {
        return FusionUtils.isSupportAudio(this.deviceKey) && !getConfig().isMirror() && getConfig().getDisplayId() == 1;
    }

    /**
     * Builds from the caller's builder, so any size, density or corner values already set on it
     * are stored as well, then tells the remote that the full-screen state changed.
     */
    public final void applyFullScreenState(DisplayConfig.Builder builder) {
        builder.setFullScreen(DisplayHelper.isAdjustDisplaySupported());
        setConfig(builder.build());
        MessageManagerImpl.get().notifyFullScreenChanged(this);
    }

    /**
     * Runs the ready callback at most once, on the first surface-on event, and then drops it;
     * resizing follows the latest surface state. synchronized keeps two concurrent calls from both
     * firing the callback.
     */
    @Override
    public synchronized void onSurfaceChanged(boolean isOn) {
        MirrorLogger.debug3(this.logTag, "onSurfaceChange isOn: " + isOn);
        if (this.readyCallback != null && isOn) {
            this.readyCallback.onDisplayClosed(this);
            this.readyCallback = null;
        }
        this.resizing = isOn;
    }

    public DeviceDisplay(int screenId, DisplayConfig displayConfig, String sourceId, AudioChannelFactory audioChannelFactory, StateListener stateListener) {
        super(screenId, displayConfig, sourceId, audioChannelFactory, stateListener);
    }

    @Override // MirrorDisplay
    public String getTagPrefix() {
        return "DeviceDisplay";
    }

    /**
     * Releases the channel kept by open, using the binding found under deviceKey, clears the
     * cross-file share entries of type 1 for this source and device, then lets the superclass
     * close.
     */
    @Override
    public boolean close() {
        if (this.channelListener != null) {
            ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(this.deviceKey);
            if (channelBinding != null) {
                MirrorLogger.debug3("DeviceDisplay", "releaseChannel by DeviceDisplay. deviceId:" + this.deviceKey);
                channelBinding.releaseChannel(this.channelListener);
            }
            this.channelListener = null;
        }
        CrossFileShareManager.getInstance().clearFile(1, CrossFileShareManager.getInstance().hashKey(getSourceId(), getDeviceKey()));
        return super.close();
    }

    /**
     * Only screen 0 reports; it sends working mode -1 with drag version 0 before stopping the
     * shell mirror, and an exception from either call is logged and swallowed so shutdown goes on.
     */
    @Override
    public void onStopCleanup() {
        if (getScreenId() != 0) {
            // 只通知主屏关闭
            MirrorLogger.debug3(this.logTag, "notifyFwkMainScreenClosed return since it's not main screen");
            return;
        }
        try {
            RemoteDeviceWorkingInfo remoteDeviceWorkingInfo = new RemoteDeviceWorkingInfo();
            remoteDeviceWorkingInfo.workingMode = -1;
            remoteDeviceWorkingInfo.supportedDragFeatureVersion = 0;
            ShellMirrorManager.getInstance().notifyWorkingInfoChanged(remoteDeviceWorkingInfo);
            ShellMirrorManager.getInstance().stop();
            MirrorLogger.debug3(this.logTag, "notifyFwkMainScreenClosed");
        } catch (Exception e) {
            MirrorLogger.debug3(this.logTag, "IShellMirrorDelegate err:" + e);
        }
    }

    @Override
    // 投屏启动后主屏拖拽能力通知
    public void onOpened() {
        // Only screen 0 reports, and only when the device does not support input. Working mode is
        // 2 for a mirror-capable device, otherwise 1 in desktop mode and 0 outside it; the drag
        // feature version is looked up per device.
        if (getScreenId() != 0) {
            MirrorLogger.debug3(this.logTag, "notifyFwkMainScreenOpened return since it's not main screen");
            return;
        }
        if (!FusionUtils.isSupportInput(this.deviceKey)) {
            try {
                RemoteDeviceWorkingInfo remoteDeviceWorkingInfo = new RemoteDeviceWorkingInfo();
                if (FusionUtils.isSupportMirror(this.deviceKey)) {
                    remoteDeviceWorkingInfo.workingMode = 2;
                } else {
                    remoteDeviceWorkingInfo.workingMode = DragDropCapabilitiesManager.getInstance().isCurrentDeviceInDesktopMode() ? 1 : 0;
                }
                remoteDeviceWorkingInfo.supportedDragFeatureVersion = DragDropCapabilitiesManager.getInstance().getDragFeatureVersion(this.deviceKey);
                ShellMirrorManager.getInstance().notifyWorkingInfoChanged(remoteDeviceWorkingInfo);
                MirrorLogger.debug3(this.logTag, "notifyFwkMainScreenOpened featureVersion::" + remoteDeviceWorkingInfo.supportedDragFeatureVersion);
            } catch (Exception e) {
                MirrorLogger.debug3(this.logTag, "IShellMirrorDelegate err:" + e);
            }
        }
    }

    @Override
    public int getCaptureFlags() {
        // Returns 0 unless the device supports remote, control or input and
        // SystemUtils.powerVersionSupported is set; in that case it returns the fixed flag value
        // 6144.
        if (!(FusionUtils.isSupportRemote(this.deviceKey) || FusionUtils.isSupportControl(this.deviceKey) || FusionUtils.isSupportInput(this.deviceKey)) || !SystemUtils.powerVersionSupported) {
            return 0;
        }
        MirrorLogger.debug3("DeviceDisplay", "add flags to support subscreen locked screen");
        return 6144;
    }

    /**
     * The mirror switch is set before super.open, and the channel, looked up by sessionId, is kept
     * after it. An existing listener is reused; it clears itself on release or a failed keep, so
     * the next open builds a fresh one.
     */
    @Override // MirrorDisplay
    public void open(DisplayHost.OpenCallback listener, String sessionId) {
        openMirrorSwitch(sessionId);
        super.open(listener, sessionId);
        ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(sessionId);
        if (channelBinding != null) {
            if (this.channelListener == null) {
                this.channelListener = new ChannelCallback() {
                    @Override
                    public void onChannelRelease(Channel channel, int reason) {
                        DeviceDisplay.this.channelListener = null;
                    }

                    @Override
                    public void onKeepSucceeded(Channel channel) {
                    }

                    @Override
                    public void onKeepFailed(int errorCode, boolean fatal) {
                        DeviceDisplay.this.channelListener = null;
                    }
                };
            }
            MirrorLogger.debug3("DeviceDisplay", "keepChannel by DeviceDisplay. deviceId:" + sessionId);
            channelBinding.keepChannel(this.channelListener);
        }
    }

    /**
     * Undoes open: the mirror switch is closed before super.release, then the gamut mode started
     * in onStartCapture is stopped, P3 taking precedence over HDR just as it did at start.
     */
    @Override
    public void release(int reason) {
        closeMirrorSwitch(getDeviceKey());
        super.release(reason);
        if (this.mirrorSession != null) {
            if (this.lowResEnabled) {
                this.mirrorSession.requestP3Stop();
            } else if (this.waitingMirror) {
                this.mirrorSession.requestHdrStop();
            }
        }
        // The field is cleared before the display is handed off, so a second release sees null and
        // returns without touching it again.
        VirtualDisplay vd = this.virtualDisplay;
        this.virtualDisplay = null;
        if (vd == null) {
            return;
        }
        // Screen 0's virtual display is released 1000 ms later on the main handler; any other
        // screen's display is handed to DisplayManagerImpl under its display id instead of being
        // released.
        if (getScreenId() == 0) {
            Mirror.getApp().getMainHandler().postDelayed(() -> {
                DisplayManagerImpl.releaseVirtualDisplay(vd);
            }, 1000);
        } else {
            DisplayManagerImpl.getInstance().putVirtualDisplay(vd.getDisplay().getDisplayId(), vd);
        }
    }

    /**
     * Only PC devices report; the current temperature and a source type of 1 in background mode or
     * 2 otherwise are passed to DetectMirrorState for this screen.
     */
    @Override // MirrorDisplay
    public void onDisplayConnected() {
        if (isPcDevice()) {
            int temperature = ThermalStateManager.getInstance().getTemperature();
            DetectMirrorState.getInstance().onTemperatureChanged(true, temperature);
            int sourceType = 2;
            if (this.config.isBackgroundMode()) {
                sourceType = 1;
            }
            DetectMirrorState.getInstance().onMirrorSourceChanged(true, this.screenId, sourceType);
        }
    }

    @Override
    public void onDisplayError(int what, int extra) {
        MirrorLogger.info3(this.logTag, "onDisplayError what=" + what + ", extra=" + extra);
        // Returns early when the main service or display manager is missing; the rest runs on a
        // named task, and only fatal error codes lead to teardown.
        if (Mirror.getMainService() == null) {
            MirrorLogger.debug3(this.logTag, "service is null.");
            return;
        }
        DisplayManagerImpl displayManagerInstance = DisplayManagerImpl.getInstance();
        if (displayManagerInstance == null) {
            MirrorLogger.debug3(this.logTag, "displayManager is null.");
            return;
        }
        Mirror.runNamedTask("display-error", () -> {
            // Teardown falls back step by step: the manager's destroyDisplayWithError, then this
            // display's destroy, and only when both fail is the mirror source detached and closed
            // on its own named task. The field is nulled first, so a later error finds no source
            // to close.
            if (MiplayUtils.isFatalErrorCode(what) && !displayManagerInstance.destroyDisplayWithError(this.screenId)) {
                MirrorLogger.debug3(this.logTag, "try to destroy display directly.");
                if (!destroy()) {
                    MirrorLogger.debug3(this.logTag, "try to close MirrorControlSource directly : " + this.mirrorSource);
                    MirrorControlSource mirrorControlSource = this.mirrorSource;
                    this.mirrorSource = null;
                    if (mirrorControlSource != null) {
                        Mirror.runNamedTask("Display-destroy-by error:" + what, () -> {
                            mirrorControlSource.closeMirror();
                        });
                    }
                }
            }
        });
    }

    @Override
    // 启动编码器
    public void onStartCapture(int width, int height, int fps, int bitrate) {
        // Nothing is created once the display is closing.
        if (isClosing()) {
            MirrorLogger.debug3(this.logTag, "already close");
            return;
        }
        MirrorLogger.debug3(this.logTag, "on Display Ready, screenId=" + getScreenId() + ", width: " + width + ", height: " + height + ", fps: " + fps + ", bitrate: " + bitrate);
        if (this.mirrorSession != null) {
            if (this.lowResEnabled) {
                this.mirrorSession.requestP3Start();
            } else if (this.waitingMirror) {
                this.mirrorSession.requestHdrStart();
            }
        }
        // The bitrate passed in is used only after the remote reported IsMpt with value 1;
        // otherwise getVideoBitrate picks one from the mime type.
        int choseBitrate = this.opened ? bitrate : getVideoBitrate(this.mimeType);
        MirrorLogger.debug3(this.logTag, "onStartCapture, mIsMpt=" + this.opened + " choseBitrate:" + choseBitrate + " fps:" + fps + " isBackgroundMode:" + this.config.isBackgroundMode());
        // 创建编码器
        ScreenHardEncoder screenEncoder = new ScreenHardEncoder(this.mirrorSource, this.virtualDisplay, this.config, this.mimeType, this.lowResEnabled, false, fps, choseBitrate, this.screenId, this.recorderHelper, this.waitingMirror, this.rotation);
        // Stored before starting, so onConfigurationChanged, setAudioEnabled and onDisplayInfo act
        // on this encoder from here on.
        this.detectMirror = screenEncoder;
        releaseTmpSurface();
        screenEncoder.setSurfaceListener(this);
        // 后台模式下不启动编码
        if (!this.config.isBackgroundMode()) {
            MirrorLogger.debug3(this.logTag, "DetectMirror mIsScreenEncoderPrepare:" + this.encoderCreated);
            // encoderCreated is set only on this path, so background mode leaves it as it was.
            this.encoderCreated = true;
            // 准备并启动编码
            screenEncoder.prepare();
            screenEncoder.start();
        }
        // State 2 lets onConfigurationChanged resize from now on, also in background mode where
        // the encoder was not started.
        setState(2);
        if (!this.config.isMirror()) {
            // 检查是不是有子屏
            DisplayManagerImpl.getInstance().checkSubScreenTaskChanged();
        }
        IslandUtils.showConnectedIsland(false, Mirror.getApp().getApplicationContext(), getDeviceKey(), IslandStatus.getInstance().getIslandFirstFloat());
    }

    /**
     * After the superclass destroys this display, the connected island is dismissed once no open
     * screens remain.
     */
    @Override
    public boolean destroy() {
        boolean destroy = super.destroy();
        if (DisplayManagerImpl.getInstance().countOpenScreens() <= 0) {
            IslandUtils.onAllDisplaysClosed();
        }
        return destroy;
    }

    /**
     * Creates an encoder before switching the display state on and destroys it after switching
     * off, so the state change reaches a live encoder; does nothing while detectMirror is null.
     */
    @Override
    public void setAudioEnabled(boolean isOn) {
        MirrorLogger.debug3(this.logTag, "setDisplayState mScreenId:" + this.screenId + " isOn: " + isOn);
        if (this.detectMirror != null) {
            if (isOn) {
                createScreenEncoder();
            }
            this.detectMirror.setDisplayState(isOn);
            if (!isOn) {
                destroyScreenEncoder();
            }
        }
    }

    /**
     * On pads whose device supports the switch, a mirror_switch value of 0 or a missing value
     * becomes 2; any other existing value is left alone.
     */
    public final void openMirrorSwitch(String deviceId) {
        if (DeviceUtils2.isPad() && FusionUtils.isSupportSwitch(deviceId)) {
            int state = Settings.Global.getInt(Mirror.getApp().getContentResolver(), "mirror_switch", 0);
            MirrorLogger.debug3("DeviceDisplay", "open mirrorSwitch state = " + state);
            if (state == 0) {
                Settings.Global.putInt(Mirror.getApp().getContentResolver(), "mirror_switch", 2);
            }
        }
    }

    /**
     * Resets only the value 2 to 0, and only when no active screens remain; with another screen
     * still active, or a value such as 1, the setting stays.
     */
    public final void closeMirrorSwitch(String deviceId) {
        if (DeviceUtils2.isPad() && FusionUtils.isSupportSwitch(deviceId)) {
            int state = Settings.Global.getInt(Mirror.getApp().getContentResolver(), "mirror_switch", 0);
            MirrorLogger.debug3("DeviceDisplay", "close mirrorSwitch state= " + state);
            if (state == 2 && DisplayManagerImpl.getInstance().countActiveScreens() <= 0) {
                Settings.Global.putInt(Mirror.getApp().getContentResolver(), "mirror_switch", 0);
            }
        }
    }

    /**
     * The encoder is read once, so posted work uses the encoder that was current when the info
     * arrived. Bitrate updates run on the calling thread and frame rate updates are posted to the
     * main handler; values of zero or below are ignored for both.
     */
    @Override
    public void onDisplayInfo(int infoKey, int fpsOrBitrate) {
        ScreenHardEncoder screenEncoder = this.detectMirror;
        if (infoKey == IMirrorCommon.kDisplayInfoAdptiveBitrate && fpsOrBitrate > 0) {
            String tag = this.logTag;
            MirrorLogger.debug3(tag, "DISPLAY_" + this.screenId + "_INFO_ADPTIVE_BITRATE, bitrate: " + fpsOrBitrate + " EnableAdaptive:" + ((screenEncoder == null || !screenEncoder.isAdaptiveStrategyEnabled()) ? false : true));
            if (isPcDevice()) {
                updateMirrorControlLimit(-1, fpsOrBitrate);
            }
            if (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()) {
                screenEncoder.setPendingBitrate(fpsOrBitrate);
            }
        } else if (infoKey == IMirrorCommon.kDisplayInfoAdptiveFps && fpsOrBitrate > 0) {
            String tag = this.logTag;
            MirrorLogger.debug3(tag, "DISPLAY_" + this.screenId + "INFO_ADPTIVE_FPS, fps: " + fpsOrBitrate + " EnableAdaptive:" + ((screenEncoder == null || !screenEncoder.isAdaptiveStrategyEnabled()) ? false : true));
            Mirror.getApp().getMainHandler().post(() -> {
                if (isPcDevice()) {
                    updateMirrorControlLimit(fpsOrBitrate, -1);
                }
                if (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()) {
                    if (isPcDevice()) {
                        screenEncoder.postFrameRequest(0, fpsOrBitrate, ChangeReason.FROM_MIPLAY_ADAPTIVE_CHANGED);
                    } else {
                        screenEncoder.updateVideoEncoderFps(fpsOrBitrate);
                    }
                }
            });
        } else if (infoKey == IMirrorCommon.kDisplayInfoIsMpt && fpsOrBitrate >= 0) {
            MirrorLogger.debug3(this.logTag, "DISPLAY_" + this.screenId + "_INFO_TRANS_ISMPT, ismpt: " + fpsOrBitrate);
            // Any non-negative value other than 1 clears the flag, which decides in onStartCapture
            // whether the remote's bitrate is used.
            this.opened = fpsOrBitrate == 1;
        } else if (infoKey == IMirrorCommon.kDisplayInfoMatchVideoGamut) {
            // Bit 1 turns on P3 and bit 2 HDR, e.g. 3 sets both; a zero bit does not clear a flag
            // set earlier, and onStartCapture and release act on P3 only when both are set.
            if ((fpsOrBitrate & 1) != 0) {
                this.lowResEnabled = true;
            }
            if ((fpsOrBitrate & 2) != 0) {
                this.waitingMirror = true;
            }
            String tag = this.logTag;
            MirrorLogger.debug3(tag, "DISPLAY_" + this.screenId + "_INFO_MATCH_VIDEO_GAMU, gamut: " + fpsOrBitrate + " mUseGamutP3 " + this.lowResEnabled + " mUseGamutHdr " + this.waitingMirror);
        } else if (infoKey == IMirrorCommon.kMultiDisplayInfoPrepared) {
            MirrorLogger.debug3(this.logTag, "DISPLAY_" + this.screenId + "_INFO_PREPARED port: " + fpsOrBitrate);
            setPort(fpsOrBitrate);
        } else if (infoKey == IMirrorCommon.kDisplayInfoCodecSliceNum) {
            String tag = this.logTag;
            MirrorLogger.debug3(tag, "DISPLAY_" + this.screenId + "_SLICE_NUM, num: " + fpsOrBitrate);
            // The slice count is stored in rotation, which onStartCapture passes on to the
            // encoder.
            this.rotation = fpsOrBitrate;
        } else if (infoKey == IMirrorCommon.kDisplayInfoConnectSocket && this.screenId == 0) {
            // The tracking steps below are recorded only for screen 0.
            PointTracker.getInstance().moveToStep(32, "RTSP\u7f51\u7edc\u5efa\u8054", true, "");
        } else if (infoKey == IMirrorCommon.kDisplayInfoConnectConsult && this.screenId == 0) {
            PointTracker.getInstance().moveToStep(32, "RTSP\u534f\u5546\u5b8c\u6210", true, "");
        } else if (infoKey == IMirrorCommon.kDisplayInfoFirstEncode && this.screenId == 0) {
            PointTracker.getInstance().moveToStep(32, "\u9996\u5e27\u7f16\u7801", true, "");
        } else if (infoKey == IMirrorCommon.kDisplayInfoFirstRender && this.screenId == 0) {
            PointTracker.getInstance().finishPoint("\u9996\u5e27\u6e32\u67d3");
        }
    }

    /**
     * Both values positive are applied together on the main handler, a positive bitrate alone
     * becomes the pending bitrate at once, a positive frame rate alone is posted, and both at zero
     * or below are ignored. PC devices also update the mirror control limit, passing -1 for
     * whichever part is not changing.
     */
    @Override
    public void onDisplayInfo(int infoId, int bitrate, int fps) {
        ScreenHardEncoder screenEncoder = this.detectMirror;
        if (infoId == IMirrorCommon.kDisplayInfoAdptiveBitrateFps) {
            String tag = this.logTag;
            MirrorLogger.debug3(tag, "DISPLAY_" + this.screenId + "_INFO_ADPTIVE_BITRATE_FPS, bitrate:" + bitrate + " fps:" + fps + " EnableAdaptive:" + (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()));
            if (bitrate > 0 && fps > 0) {
                Mirror.getApp().getMainHandler().post(() -> {
                    if (isPcDevice()) {
                        updateMirrorControlLimit(fps, bitrate);
                    }
                    if (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()) {
                        if (isPcDevice()) {
                            // PC devices route the change through postFrameRequest with
                            // FROM_MIPLAY_ADAPTIVE_CHANGED and others update the encoder directly,
                            // in both cases only when the encoder's adaptive strategy is enabled.
                            screenEncoder.postFrameRequest(bitrate, fps, ChangeReason.FROM_MIPLAY_ADAPTIVE_CHANGED);
                        } else {
                            screenEncoder.updateVideoEncoder(bitrate, fps);
                        }
                    }
                });
            } else if (bitrate > 0 && fps <= 0) {
                if (isPcDevice()) {
                    updateMirrorControlLimit(-1, bitrate);
                }
                if (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()) {
                    screenEncoder.setPendingBitrate(bitrate);
                }
            } else if (bitrate <= 0 && fps > 0) {
                Mirror.getApp().getMainHandler().post(() -> {
                    if (isPcDevice()) {
                        updateMirrorControlLimit(fps, -1);
                    }
                    if (screenEncoder != null && screenEncoder.isAdaptiveStrategyEnabled()) {
                        if (isPcDevice()) {
                            screenEncoder.postFrameRequest(0, fps, ChangeReason.FROM_MIPLAY_ADAPTIVE_CHANGED);
                        } else {
                            screenEncoder.updateVideoEncoderFps(fps);
                        }
                    }
                });
            }
        }
    }
}
