/*
 * Drives one mirrored or secondary screen from start to teardown. It creates a virtual display
 * sized from a DisplayConfig and builds a MirrorControlSource that streams to the local IP and a
 * port derived from the screen id. That source is tuned with numbered options chosen by device
 * kind. A volatile int state moves through INIT, READY, OPENED, CLOSING and DESTROYED, driven by
 * open or reopen, closeDisplay and destroy, and setState reports each change it makes to the
 * StateListener. Subclasses supply the tag prefix, capture flags, audio switching and
 * onConfigurationChanged, which a delayed main-thread task and a rotation watcher invoke. Rate
 * limits and codec requests go to detectMirror when it is set, and audio goes through a channel
 * built by the factory when the config carries audio.
 */
package mirror.display;

import app.cast.CastMode;
import app.cast.CastModeParams;

import android.content.ComponentName;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.Surface;

import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.MediaMetaInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.MirrorPortMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.relay.EcdhKeyExchanger;
import com.xiaomi.mirror.relay.KeyData;
import com.xiaomi.mirrorcontrol.MirrorControlSource;

import app.audio.AudioChannel3;
import app.audio.PlaybackPauser;
import app.audio.focus.AudioFocusProxy;
import app.audio2.AudioSyncManager;
import app.audioroute.StubAudioRouteStrategy;
import app.mirror.util.AddressUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.DragDropUtils;
import app.mirror.util.FusionUtils;
import app.mirror.util.MiplayUtils;
import app.mirror.util.NetworkUtils;
import app.mirror.util.RandomUtils;
import app.mirror.util.ReflectionUtils;
import app.mirror.util.SystemUtils;
import app.mirror.util.WindowProjectionUtil;
import app.message3.DeviceStatus2;
import app.message3.LyraUtils;
import app.message3.RemoteDeviceStatusManager;
import app.statusbar2.StatusBarHelper;

import car.CarConnectManager;
import cast.mirror.SubScreenAppNameManager;
import encoder.ChangeReason;
import encoder.EncoderInfoProcessor;
import encoder.ScreenHardEncoder;
import mirror.relay.AppleCastHelper;
import tracking2.PointTracker;

import app.json.GsonParser;
import session.SessionStore;
import settings.CapabilityChecker;

import java.util.Arrays;

/**
 * The constructor calls getTagPrefix and, through setConfig, isLocalOnly, so subclass overrides of
 * these run before the subclass's own fields are initialized.
 */
public abstract class MirrorDisplay implements DisplayHost, MirrorControlSource.Callback {
    /**
     * Lifecycle states as raw ints. isStopped treats INIT and DESTROYED alike, closeDisplay skips
     * teardown in INIT and CLOSING, and destroy refuses to run in INIT or DESTROYED.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_OPENED = 2;
    private static final int STATE_CLOSING = 3;
    private static final int STATE_DESTROYED = 4;

    /**
     * Created and started in open only for local-only or PC devices, and stopped in closeDisplay
     * under the same condition.
     */
    public EncoderInfoProcessor recorderHelper;
    /**
     * Set by open and reopen and cleared by destroy, so device capability checks made after
     * destroy see null.
     */
    public volatile String deviceKey;
    public String deviceName;
    /**
     * Raised at the start of open and lowered by setState(STATE_OPENED) or by closeDisplay.
     */
    public volatile boolean opening;
    /**
     * Re-entry guard for destroy, which calls close and setState while it is held.
     */
    public volatile boolean destroying;
    public DisplayHost.DisplayCloseListener readyCallback;
    public DisplayManager.DisplayListener displayListener;
    public EcdhKeyExchanger relayKeys;
    /**
     * Built in open and set to null in destroy before closeMirror runs on a named worker task, so
     * later callers see null rather than a source being shut down.
     */
    public volatile MirrorControlSource mirrorSource;
    public HdrDisplayManager mirrorSession;
    public DisplayConfig config;
    public VirtualDisplay virtualDisplay;
    public String displayName;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public int foregroundUid;
    public volatile boolean active;
    /**
     * May be null. When it is, the limit, resize and frame callbacks do nothing and isEncodeReady
     * reports true.
     */
    public ScreenHardEncoder detectMirror;
    public volatile int state = STATE_INIT;
    public String mimeType = "video/avc";
    public boolean lowResEnabled = false;
    public boolean resizing = false;
    public boolean waitingMirror = false;
    public int rotation = 0;
    public int flags = 0;
    /**
     * -1 while the display is not running. It takes the current wall-clock time when the mirror
     * starts or reopens, and release resets it after passing it to the task stack cleanup.
     */
    public long startTime = -1L;
    /**
     * True during the one-second window after open or reopen, until the delayed main-thread task
     * clears it.
     */
    public boolean pendingRestart = false;
    public boolean opened = false;
    public int audioSampleRate = 48000;
    public int audioChannels = 2;
    public int audioEncType = 1;
    public int audioEncBitrate = 192000;
    public boolean paused = false;
    /**
     * Whether the rotation watcher is registered.
     */
    public volatile boolean postedReady = false;
    public volatile boolean encoderCreated = false;
    /**
     * Index 0 holds the audio stream state and index 1 the video stream state, as written by
     * setMediaStreamState.
     */
    public boolean[] sourceOptionSet = new boolean[2];
    public final IRotationWatcher rotationWatcher = new RotationWatcher(this);
    /**
     * Starts as a stub. open and reopen replace it through audioFactory only when the config has
     * audio.
     */
    public AudioChannel3 audioChannel = new StubAudioRouteStrategy();
    /**
     * Either assigned from outside or replaced by sendKeyBytes with an encoded public key. The
     * key-half getters need at least 32 bytes.
     */
    public byte[] keyBytes = null;
    public final int screenId;
    public String logTag;
    public String displayTag;
    public int port;
    public String sourceId;
    public String sourceName;
    public final StateListener stateListener;
    public final AudioChannel3.AudioChannelFactory audioFactory;

    /**
     * Option ids passed to setMirrorSourceOption. open also uses bare ids, such as 41 and 43, and
     * VISION_KEY + 1 and + 2, which are the ids 8 and 9.
     */
    @interface MirrorSourceOption {
        int BUFFER_FULL = 36;
        int GAMUT = 19;
        int MIPLAY_ADAPTIVE_STRATEGY = 35;
        int ENCRPTED_CHANNEL = 42;
        int VISION_KEY = 7;
        int GCC_DELTA = 54;
        int SOURCE_TAG = 32;
        int AI_MIRROR_COOPERATION = 46;
        int POLICY_FLAG_HDR = 44;
        int POLICY_FLAG_P2P_FC_ALLOW = 47;
    }

    public MirrorDisplay(int screenId, DisplayConfig config, String sourceId, AudioChannel3.AudioChannelFactory audioFactory, StateListener stateListener) {
        this.screenId = screenId;
        // Tags carry "-0" until createVirtualDisplay rewrites them with the real display id.
        this.logTag = getTagPrefix() + ": " + screenId + "-0";
        this.displayTag = "Display: " + screenId + "-0";
        // Port derivation, for example screen 1 gives 7237. setPort can later replace it.
        this.port = screenId + 7236;
        setConfig(config);
        MirrorLogger.info3(this.logTag, "config:" + config);
        this.sourceId = sourceId;
        this.sourceName = sourceId;
        this.stateListener = stateListener;
        this.audioFactory = audioFactory;
        // Both streams start as valid, so BUFFER_FULL 2 is sent only after both audio and video
        // have later been reported invalid.
        boolean[] sourceOptionSet = this.sourceOptionSet;
        sourceOptionSet[1] = true;
        sourceOptionSet[0] = true;
    }

    /**
     * Theme 1 maps to true and theme 2 to false. Any other value returns -1 without touching the
     * system, and the theme listener treats that as final.
     */
    public static int setThemeMode(int displayId, int theme) {
        switch (theme) {
            case 1:
                return SystemUtils.setThemeMode(displayId, true);
            case 2:
                return SystemUtils.setThemeMode(displayId, false);
            default:
                return -1;
        }
    }

    public static String getDisplayTag(MirrorDisplay display) {
        return display.displayTag;
    }

    public static int getDisplayIdFrom(MirrorDisplay display) {
        return display.queryDisplayId();
    }

    public static DisplayManager.DisplayListener getDisplayListener(MirrorDisplay display) {
        return display.displayListener;
    }

    public static DisplayManager.DisplayListener setDisplayListener(MirrorDisplay display, DisplayManager.DisplayListener displayListener) {
        return display.displayListener = displayListener;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setMediaStreamState(boolean isAudioMedia, boolean status) {
        // Any other thread re-posts the same call to the main thread, so sourceOptionSet and the
        // option calls are only touched there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(() -> setMediaStreamState(isAudioMedia, status));
            return;
        }
        MirrorLogger.debug3(this.displayTag, "setMediaStreamState, is audio: " + isAudioMedia + ", is valid： " + status);
        if (this.mirrorSource == null) {
            MirrorLogger.warn3(this.displayTag, "mMirrorSourceControl is null");
            return;
        }
        boolean[] sourceOptionSet = this.sourceOptionSet;
        // Records this stream's state before deciding, e.g. audio false while video is still true
        // sends nothing, and a later video false then sends BUFFER_FULL 2.
        sourceOptionSet[isAudioMedia ? 0 : 1] = status;
        if (status) {
            this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.BUFFER_FULL, 1);
        } else {
            if (!sourceOptionSet[isAudioMedia ? 1 : 0])
                this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.BUFFER_FULL, 2);
        }
    }

    public abstract int getCaptureFlags();

    /**
     * Low-resolution background mode is turned on only for the mirror display while sharing is
     * active, and it records the config size as the low-resolution target. Every other case turns
     * background mode off.
     */
    public void updateLowResolution() {
        boolean sharingActive = DisplayManagerImpl.getInstance().isSharingActive();
        if (getConfig().isMirror() && sharingActive) {
            MirrorLogger.debug3(this.displayTag, "enable remoteLowResolution");
            DisplayManagerImpl.getInstance().setInBackground(true);
            DisplayManagerImpl.getInstance().lowResolutionWidth = getConfig().getWidth();
            DisplayManagerImpl.getInstance().lowResolutionHeight = getConfig().getHeight();
        } else {
            DisplayManagerImpl.getInstance().setInBackground(false);
        }
    }

    @Override
    public void onNotifyAudioInfo(int sampleRate, int bitsPerSample, int channels, int encType, int encBitrate) {
        // Audio info arriving after close starts is dropped so the channel is not reopened during
        // teardown.
        if (isClosing()) {
            MirrorLogger.debug3(this.displayTag, "already close");
            return;
        }
        audioSampleRate = sampleRate;
        audioChannels = channels;
        audioEncType = encType;
        audioEncBitrate = encBitrate;
        MirrorLogger.debug3(this.displayTag, "onNotifyAudioInfo audioSampleRate:" + sampleRate + " mAudioBitspersample:" + bitsPerSample + " audioChannels:" + channels + " audioEncType:" + encType + " audioEncBitrate:" + encBitrate);
        // bitsPerSample is only logged; the codec is set up from the stored encoding type,
        // bitrate, rate and channel count, then linked to this display and opened.
        if (config.hasAudio()) {
            audioChannel.configureCodec(audioEncType, audioEncBitrate, audioSampleRate, audioChannels, 2);
            audioChannel.onLinked(this);
            audioChannel.open();
        }
    }

    public String getSourceName() {
        return sourceName;
    }

    @Override
    public void onDisplayDisconnected() {

    }

    /**
     * Assigns without validating the value. Reaching OPENED also ends the opening phase, and the
     * listener gets the value just stored.
     */
    public void setState(int state) {
        MirrorLogger.debug3(this.displayTag, "setState state:" + state);
        this.state = state;
        if (state == STATE_OPENED) {
            this.opening = false;
        }
        if (this.stateListener != null) {
            this.stateListener.onStateChanged(this, this.state);
        }
    }

    public void setKeyBytes(byte[] bytes) {
        this.keyBytes = bytes;
    }

    /**
     * Bytes 16 to 31 of keyBytes. Any bytes past 32 are ignored, and null is returned when fewer
     * than 32 exist.
     */
    public final byte[] getSecondKeyHalf() {
        if (keyBytes == null || keyBytes.length < 32) return null;
        return Arrays.copyOfRange(keyBytes, 16, 32);
    }

    /**
     * Bytes 0 to 15 of keyBytes, or null under the same length rule.
     */
    public final byte[] getFirstKeyHalf() {
        if (keyBytes == null || keyBytes.length < 32) return null;
        return Arrays.copyOfRange(keyBytes, 0, 16);
    }

    public abstract void setAudioEnabled(boolean enabled);

    /**
     * Rebuilds the config with the new theme rather than mutating it, then applies the theme to
     * the display id that getState returns.
     */
    public void setConfigLevel(int level) {
        DisplayConfig config = new DisplayConfig.Builder(this.config).setTheme(level).build();
        setConfig(config);
        setThemeMode(getState(), level);
    }

    public MirrorControlSource getMirrorSource() {
        return mirrorSource;
    }

    public void setCameraLimit(boolean paused, int fps, int bitrate) {
        if (this.detectMirror != null) {
            MirrorLogger.info3(this.displayTag, "display_" + this.screenId + " DetectMirror setCameraLimitFpsAndBitrate fps=" + fps + ", bitrate=" + bitrate + ", enable=" + paused);
            this.detectMirror.setPresetLimit(paused, fps, bitrate);
        }
    }

    /**
     * Returns 0 for direct devices or when screen mirroring is disabled. Otherwise the result is
     * the fixed bits 0x40100, plus a platform flag when the device lacks input support.
     */
    public final int getVirtualDisplayFlags(String device) {
        int flags = 0;
        if (FusionUtils.isDirectDevice(device)) {
            return flags;
        }
        if (!DragDropUtils.isScreenMirrorEnabled()) {
            return flags;
        }
        if (!FusionUtils.isSupportInput(device)) {
            // Reads the flag constant by reflection from the display service. If it is missing or
            // not an Integer, the value stays 0 and only the fixed bits are used.
            Object object = ReflectionUtils.getFieldValue(Mirror.getApp().getSystemService("display"), "VIRTUAL_DISPLAY_FLAG_PROJECTION_DISPLAY");
            if (object != null && object instanceof Integer) {
                flags = (int) object;
            }
        }
        flags |= 0x40100;
        return flags;
    }

    public void updateCastModeLimit(int fps, int bitrate) {
        if (this.detectMirror != null) {
            MirrorLogger.info3(this.displayTag, "display_" + this.screenId + " DetectMirror updateCastModeLimitCodecInfo fps=" + fps + ", bitrate=" + bitrate);
            this.detectMirror.setSinkLimit(fps, bitrate);
        }
    }

    /**
     * Below SDK 35 this returns 0. Otherwise it reads the rotate-with-content flag by reflection
     * and falls back to 0 when the field is absent or not an Integer.
     */
    public final int getRotateFlag() {
        if (!SystemUtils.sdkAtLeast35) {
            return 0;
        }
        Object object = ReflectionUtils.getFieldValue(Mirror.getApp().getSystemService("display"), "VIRTUAL_DISPLAY_FLAG_ROTATES_WITH_CONTENT");
        if (object != null && object instanceof Integer) {
            return (int) object;
        }
        return 0;
    }

    public void onMirrorConfigChanged(CastModeParams Param, int enbleZen, int isInSmallWindow, boolean isMultWindowMode, boolean isRunInPink, boolean isWifiDisconnect, boolean isHdrEnabled) {
    }

    public long getStartTime() {
        return startTime;
    }

    public void updateMirrorControlLimit(int fps, int bitrate) {
        if (this.detectMirror != null) {
            MirrorLogger.info3(this.displayTag, "display_" + this.screenId + " DetectMirror updateMirrorControlLimitCodecInfo fps=" + fps + ", bitrate=" + bitrate);
            this.detectMirror.setEncoderLimit(fps, bitrate);
        }
    }

    public int getState2() {
        return state;
    }

    public void setKeyBytesNoop() {
    }

    public Display getDisplay() {
        if (this.virtualDisplay == null) {
            return null;
        }
        return this.virtualDisplay.getDisplay();
    }

    public void updateTemperatureLimit(boolean paused, int fps, int bitrate) {
        if (this.detectMirror != null) {
            MirrorLogger.info3(this.displayTag,"display_" + this.screenId + " DetectMirror updateTemperatureLimitCodecInfo fps=" + fps + ", bitrate=" + bitrate + ", enable=" + paused);
            this.detectMirror.setProfileLimit(paused, fps, bitrate);
        }
    }

    /**
     * Returns Display.INVALID_DISPLAY until createVirtualDisplay has run.
     */
    public final int queryDisplayId() {
        if (this.virtualDisplay == null) {
            return Display.INVALID_DISPLAY;
        }
        return this.virtualDisplay.getDisplay().getDisplayId();
    }

    public abstract String getTagPrefix();

    public int getRotationMode() {
        return this.config.getTheme();
    }

    /**
     * Registers a one-shot listener that applies the configured theme the first time the new
     * display reports a change. Theme level 0 means no theme, and nothing is registered on devices
     * without night-mode support.
     */
    public void setupThemeListener(VirtualDisplay display) {
        final int themeLevel = this.config.getTheme();
        if (themeLevel == 0) {
            return;
        }
        if (!SystemUtils.isNightModeSupported()) {
            MirrorLogger.info3(this.displayTag, "initTheme not support");
            return;
        }
        // The id is captured now, so the listener keeps matching this display even if
        // virtualDisplay is later replaced.
        final int displayId = display.getDisplay().getDisplayId();
        this.displayListener = new DisplayManager.DisplayListener() {
            public boolean themeSet = false;

            public void applyTheme() {
                // Guard for a change event that arrives after a successful set but before
                // unregistering has taken effect.
                if (themeSet) {
                    removeListener();
                    return;
                }
                int ret = MirrorDisplay.setThemeMode(displayId, MirrorDisplay.this.config.getTheme());
                themeSet = (ret == 0);
                MirrorLogger.info3(MirrorDisplay.getDisplayTag(MirrorDisplay.this), "trySetTheme " + displayId + " " + (themeSet ? "success" : "fail"));
                // Result 0 (applied) or -1 (unknown theme) ends the attempts. Any other failure
                // keeps the listener registered so the next change event retries.
                if (ret != 0 && ret != -1) {
                    return;
                }
                removeListener();
            }

            public void removeListener() {
                DisplayManagerImpl.getInstance().getDisplayConfigHelper().unregisterListener(this);
                // Clears the field only if it still points at this listener, so a newer listener
                // installed meanwhile is kept.
                if (getDisplayListener(MirrorDisplay.this) == this) {
                    setDisplayListener(MirrorDisplay.this, null);
                }
            }

            @Override
            public void onDisplayAdded(int addedDisplayId) {
            }

            @Override
            public void onDisplayChanged(int changedDisplayId) {
                if (changedDisplayId != displayId) {
                    return;
                }
                MirrorLogger.info3(MirrorDisplay.getDisplayTag(MirrorDisplay.this), "onDisplayChanged " + changedDisplayId);
                applyTheme();
            }

            @Override
            public void onDisplayRemoved(int removedDisplayId) {
            }
        };
        DisplayManagerImpl.getInstance().getDisplayConfigHelper().registerListener(this.displayListener);
    }

    public void checkResize(boolean force) {
        int widthChanged;
        int heightChanged;
        // Compares the config size with the current metrics of the display whose id getState
        // returns. A mismatch in either dimension, or force, triggers the update.
        DisplayMetrics displayMetrics = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics(getState());
        if (getConfig().getWidth() != displayMetrics.widthPixels) {
            widthChanged = 1;
        } else {
            widthChanged = 0;
        }
        if (getConfig().getHeight() != displayMetrics.heightPixels) {
            heightChanged = 1;
        } else {
            heightChanged = 0;
        }
        if (widthChanged != 0 || heightChanged != 0 || force) {
            // The log prints the config size, not the measured metrics.
            MirrorLogger.debug3(this.displayTag, "screen " + this.screenId + " resized to " + this.config.getWidth() + "w " + this.config.getHeight() + "h");
            // Re-evaluates low-resolution mode, notifies listeners and makes the encoder resize to
            // the current config.
            updateLowResolution();
            MessageManagerImpl.get().notifyDisplayChanged(this);
            if (this.detectMirror != null) {
                this.detectMirror.resizeDisplay(getConfig(), false);
            }
        }
    }

    public boolean isLocalOnly() {
        return false;
    }

    /**
     * True in INIT or DESTROYED, and also while destroy is running.
     */
    public boolean isStoppedOrDestroying() {
        return isStopped() || this.destroying;
    }

    public boolean isStopped() {
        return this.state == STATE_DESTROYED || this.state == STATE_INIT;
    }

    public boolean isActive2() {
        return active;
    }

    /**
     * Opened and not in background mode.
     */
    public boolean isPendingStart() {
        return isOpened() && !getConfig().isBackgroundMode();
    }

    public boolean isClosing() {
        return this.state == STATE_CLOSING;
    }

    /**
     * Reports ready when no encoder is attached; otherwise it reflects whether the encoder says
     * its display is on.
     */
    public boolean isEncodeReady() {
        return this.detectMirror != null ? this.detectMirror.isDisplayOn() : true;
    }

    public boolean isOpened() {
        return this.state == STATE_OPENED;
    }

    public boolean isOpening() {
        MirrorLogger.debug3(this.displayTag, "is opening:" + this.opening);
        return this.opening;
    }

    public boolean isRestarting() {
        return this.pendingRestart;
    }

    public boolean isPcDevice() {
        return FusionUtils.isSupportRemote(this.deviceKey);
    }

    /**
     * True while resizing, or whenever the device is not classed as a non-pad.
     */
    @Override
    public boolean isActive() {
        return this.resizing || !DeviceUtils2.isNotPad();
    }

    public boolean isRemoteVideo() {
        return FusionUtils.isSupportInput(this.deviceKey);
    }

    @Override
    public DisplayConfig getConfig() {
        return this.config;
    }

    public boolean isReady() {
        return this.state == STATE_READY;
    }

    @Override
    public boolean close() {
        return closeDisplay(0);
    }

    /**
     * When isActive is already true, the callback fires at once and is not kept. Otherwise it is
     * stored in readyCallback.
     */
    @Override
    public void setListener(DisplayHost.DisplayCloseListener readyCallback) {
        this.readyCallback = readyCallback;
        if (isActive()) {
            if (readyCallback != null) {
                readyCallback.onDisplayClosed(this);
                this.readyCallback = null;
            }
        }
    }

    public void onStopCleanup() {
    }

    /**
     * The mirror display always reports 0 here. Other displays report the virtual display id, so
     * this value is used as the display id throughout the class.
     */
    @Override
    public int getState() {
        if (getConfig().isMirror()) {
            return 0;
        }
        return queryDisplayId();
    }

    public void onOpened() {
    }

    /**
     * Only an actual change sends a MirrorPortMessage with a fresh random session id to the
     * device. All virtual displays are released either way.
     */
    public void setPort(int port) {
        if (this.port != port) {
            this.port = port;
            MirrorPortMessage message = new MirrorPortMessage();
            message.mPort = port;
            message.mScreenId = screenId;
            message.setSessionId(RandomUtils.nextRandomLong());
            FusionUtils.sendMessageByP2pWithChannel(message, deviceKey, false);
        }
        DisplayManagerImpl.getInstance().releaseAllVirtualDisplays();
    }

    public void onActivityChanged(int uid, ComponentName componentName, boolean isResume) {
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public int getScreenId() {
        return screenId;
    }

    public void onSessionUpdate(CastMode mode, boolean hideKeyguard) {
    }

    public abstract void onConfigurationChanged();

    /**
     * Remote-video devices move the sub-screen app record from the old source name to the new
     * package before sourceName is overwritten.
     */
    public void onForegroundChanged(int uid, String pkg) {
        MirrorLogger.debug3(this.displayTag, " foregroundUid " + uid + ", displayId " + getState());
        if (isRemoteVideo()) {
            SubScreenAppNameManager.getInstance().onSubScreenStop(this.sourceName);
            SubScreenAppNameManager.getInstance().onSubScreenStart(pkg);
        }
        this.sourceName = pkg;
        if (config.hasAudio()) {
            Mirror.getApp().getMainHandler().post(() -> {
                MirrorLogger.debug3(MirrorDisplay.this.displayTag, "do handle message");
                // Runs later on the main thread, so it rechecks the uid and skips repeats of the
                // current foreground app.
                if (foregroundUid == uid) {
                    return;
                }
                AudioSyncManager.getInstance().dispatchMessage(5, getState(), null, uid);
                // The foreground uid is updated only when the audio channel accepts the route
                // change, so a rejected uid is tried again on its next change.
                if (audioChannel.acceptsRoute(foregroundUid, uid)) {
                    foregroundUid = uid;
                }
            });
        }
    }

    public void onReleaseResources() {

    }

    public void onDisplayCreated(VirtualDisplay display) {
    }

    /**
     * Opens in two phases. The virtual display, audio channel and control source are set up on the
     * calling thread, and starting the mirror then runs on a named task. onOpened runs right after
     * that task is queued, not after it finishes.
     */
    public void open(DisplayHost.OpenCallback callback, String device) {

        SubScreenAppNameManager.getInstance().onSubScreenStart(sourceId);
        this.deviceKey = device;
        this.deviceName = ConnectionManagerImpl.getInstance().resolveDisplayName(device);
        this.opening = true;
        if (isLocalOnly() || isPcDevice()) {
            this.recorderHelper = new EncoderInfoProcessor();
            this.recorderHelper.start();
        }
        // Listeners hear about the main mirror display opening only for devices with remote,
        // mirror or wakeup support.
        if (FusionUtils.isSupportRemote(this.deviceKey) || FusionUtils.isSupportMirror(this.deviceKey) || FusionUtils.isSupportWakeup(device)) {
            if (this.config.isMirror()) {
                MirrorLogger.debug3("Display", "open: notify mirror display changed");
                DisplayManagerImpl.getInstance().notifyListeners(true);
            }
        }
        // Any failure while creating the display or audio channel destroys the display, clears the
        // opening-main flag for mirror displays and returns before a control source is built.
        try {
            this.virtualDisplay = createVirtualDisplay(device);
            if (this.config.hasAudio()) {
                this.audioChannel = this.audioFactory.create(device, this.config);
            }
            this.pendingRestart = true;
            // After one second it clears the restart flag, applies the configuration and registers
            // the rotation watcher. postedReady makes sure registration happens only once until
            // closeDisplay unregisters it.
            Mirror.getApp().getMainHandler().postDelayed(() -> {
                this.pendingRestart = false;
                if (this.virtualDisplay != null) {
                    onConfigurationChanged();
                    if (!postedReady) {
                        postedReady = true;
                        SystemUtils.registerRotationWatcher(rotationWatcher, queryDisplayId());
                    }
                }
            }, 1000);
        } catch (Exception e) {
            MirrorLogger.error2(this.displayTag, "open Display fail", e);
            destroy();
            if (this.config.isMirror()) {
                DisplayManagerImpl.getInstance().setOpeningMain(false);
            }
            return;
        }
        String ip = FusionUtils.getLocalIp(device);
        MirrorLogger.debug3(this.displayTag, "get Ip is " + AddressUtils.maskAddress(ip));

        int maxWidth, maxHeight;
        // A local-only mirror prefers the real panel size when both real dimensions are positive.
        // All other cases use the config size.
        if (isLocalOnly() && this.config.isMirror()) {
            if (this.config.getRealWidth() > 0 && this.config.getRealHeight() > 0) {
                maxWidth = this.config.getRealWidth();
                maxHeight = this.config.getRealHeight();
            } else {
                maxWidth = this.config.getWidth();
                maxHeight = this.config.getHeight();
            }
        } else {
            maxWidth = this.config.getWidth();
            maxHeight = this.config.getHeight();
        }
        MirrorLogger.debug3(this.displayTag, "maxWidth=" + maxWidth + ",maxHeight=" + maxHeight);

        int fps = DisplayManagerImpl.getInstance().getEncodeFrameRate();
        int bitrate = DisplayManagerImpl.getInstance().getEncodeBitrate();
        // These devices get a fixed 60 fps, and 8,000,000 bps on a 5 GHz link or 6,000,000 bps
        // otherwise, in place of the manager's encode settings.
        if (AppleCastHelper.containsDevice(device)) {
            fps = 60;
            bitrate = NetworkUtils.isConnectedTo5Ghz() ? 8000000 : 6000000;
        }

        boolean isMain = this.getConfig().isMirror();
        boolean isVehicleDevice  = LyraUtils.isAndroidPadCarById(device);
        MediaMetaInfo metaInfo = null;
        // Vehicle pads get video-only metadata, and other devices get mixed audio plus video. The
        // extra field is empty for the main display and holds the source id for sub displays.
        if (isVehicleDevice){
            var videoDesc = isMain ? MirrorMetaInfo.VideoDesc.MAIN : MirrorMetaInfo.VideoDesc.SUB;
            var extra = isMain ? "" : this.sourceId;
            var sourceType = DeviceUtils2.isPad() ? MirrorMetaInfo.DeviceType.PAD : MirrorMetaInfo.DeviceType.PHONE;
            metaInfo = MediaMetaInfo.createVideo(videoDesc,extra,sourceType, FusionUtils.getDeviceType(device));
        } else {
            var audioDesc =  MirrorMetaInfo.AudioDesc.MIX;
            var videoDesc = isMain ? MirrorMetaInfo.VideoDesc.MAIN : MirrorMetaInfo.VideoDesc.SUB;
            var extra = isMain ? "" : this.sourceId;
            var sourceType = DeviceUtils2.isPad() ? MirrorMetaInfo.DeviceType.PAD : MirrorMetaInfo.DeviceType.PHONE;
            metaInfo = MediaMetaInfo.createLocalAudioVideo(audioDesc,videoDesc, extra, sourceType,FusionUtils.getDeviceType(device));
        }
        // The audio flag passed to the source is true only for a mirror display whose config has
        // audio.
        this.mirrorSource = new MirrorControlSource(metaInfo, ip, this.port, DisplayManagerImpl.getInstance().isHevcEncodeAllowed(), maxWidth, maxHeight, fps, bitrate, this.config.hasAudio() && this.config.isMirror(), this);
        this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.MIPLAY_ADAPTIVE_STRATEGY, 1);
        // Bit 0 is set when P3 is allowed and bit 1 when HDR is allowed for a non-secure mirror
        // display. For example, both allowed on a non-secure mirror gives 3.
        int gamutA = DisplayManagerImpl.getInstance().isP3EncodeAllowed() ? 1 : 0;
        if (DisplayManagerImpl.getInstance().isHdrEncodeAllowed()) {
            if (this.config.isMirror() && (this.flags & DisplayManager.VIRTUAL_DISPLAY_FLAG_SECURE) == 0)
                gamutA |= 2;
        }
        MirrorLogger.debug3("Display", "gamut " + gamutA);
        this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.GAMUT, gamutA);

        // Enables the encrypted channel for these device kinds. Option 43 becomes 3 when key bytes
        // are present and 1 otherwise.
        if (AppleCastHelper.containsDevice(device) || LyraUtils.canBuildWlanChannel(device) || (DeviceUtils2.isPad() && LyraUtils.isAndroidPadCarById(device))) {
            this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.ENCRPTED_CHANNEL, 1);

            if (keyBytes != null) {
                MirrorLogger.debug3("Display","device " + device + " screen " + this.screenId + " display set keyBytes.");
                // Both option 41 and VISION_KEY get the first 16 key bytes, VISION_KEY + 1 gets
                // the second 16, and VISION_KEY + 2 is set to 0. With fewer than 32 key bytes, the
                // halves passed are null.
                this.mirrorSource.setMirrorSourceOption(40 + 1, getFirstKeyHalf(), 16);
                this.mirrorSource.setMirrorSourceOption(42+1, 3);

                this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.VISION_KEY, getFirstKeyHalf(), 16);
                this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.VISION_KEY + 1, getSecondKeyHalf(), 16);
                this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.VISION_KEY + 2, 0);
            } else {
                this.mirrorSource.setMirrorSourceOption(42+1, 1);
            }
        }

        // Remote-capable devices set option 42 to 1. GCC_DELTA is also set for the mirror display.
        if (FusionUtils.isSupportRemote(device)) {
            MirrorLogger.debug3("Display","device " + device + " gcc delta enable.");
            this.mirrorSource.setMirrorSourceOption(42, 1);
            if (this.config.isMirror())
                this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.GCC_DELTA, 1);
        }
        // Fixed source audio parameters, set regardless of what onNotifyAudioInfo later reports.
        this.mirrorSource.setSourceAudioInfo(48000, 16, 2, 3, 192 * 1000, 1240);
        // Tag built as screen id and display id, for example "2-15" for screen 2 on display 15, or
        // "0-0" for the mirror display.
        String sourceTag = getScreenId() + "-" + getState();
        this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.SOURCE_TAG, sourceTag);
        this.mirrorSource.setLogManager(MiplayUtils.MiplayLogger.getInstance());
        // Background mode starts with BUFFER_FULL 2, foreground with 1, matching the values
        // setMediaStreamState sends.
        this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.BUFFER_FULL, this.config.isBackgroundMode() ? 2 : 1);
        if (!CapabilityChecker.isDisabledFeature() && this.config.isMirror()) {
            this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.AI_MIRROR_COOPERATION, 1 << 2);
        }
        // For local-only displays the flow-control policy is 0x08. A non-pad remote device then
        // overrides it with 0x0f.
        if (isLocalOnly()) {
            if (DeviceUtils2.isNotPad() && FusionUtils.isTrustedDevice(device)) {
                this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.POLICY_FLAG_HDR, 99);
            }
            this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.POLICY_FLAG_P2P_FC_ALLOW, 0x08);
        }
        if (DeviceUtils2.isNotPad() && FusionUtils.isSupportRemote(device)) {
            this.mirrorSource.setMirrorSourceOption(MirrorSourceOption.POLICY_FLAG_P2P_FC_ALLOW, 0x0f);
        }
        MirrorLogger.debug3(this.displayTag, "Open cur display=" + getScreenId() + "-" + getState());

        // The status bar icon is shown only when this is the first pending screen.
        if (DisplayManagerImpl.getInstance().isPendingScreenIdsEmpty()) {
            StatusBarHelper.getInstance().updateIcon(device, true);
        }
        DisplayManagerImpl.getInstance().addPendingScreenId(getState());
        Mirror.runNamedTask("Display-open", () -> {
            mirrorSession = new HdrDisplayManager(this);
            mirrorSession.setDisplayName(displayName);
            mirrorSession.startHandler();

            PointTracker.getInstance().moveToStep(32, "手机开启miplay", true, "");

            // On success the start time is stamped and the state moves to READY before the
            // callback, so the callback sees a ready display.
            if (mirrorSource.startMirror()) {
                startTime = System.currentTimeMillis();
                MirrorLogger.debug3(displayTag, "setState STATE_READY");
                setState(STATE_READY);
                if (callback != null) {
                    callback.onOpen(this);
                }
            } else {
                MirrorLogger.error3(displayTag, "openNew display ret=false");
                // State is forced to READY without setState so that destroy, which refuses to run
                // in INIT, does the teardown.
                state = STATE_READY;
                destroy();
            }
            // Cleared for the mirror display on both success and failure.
            if (this.config.isMirror()) {
                DisplayManagerImpl.getInstance().setOpeningMain(false);
            }
        });
        onOpened();
    }

    /**
     * Task stacks are released with the current start time before it is reset to -1.
     */
    public void release(int closeReason) {
        Mirror.getApp().getServiceHelper().notifyDialogs(this.screenId);
        TaskStackManager.get().releaseAllStacksInDisplay(this, this.startTime, closeReason);
        startTime = -1;
    }

    public void releaseTmpSurface() {
        // When the temporary surface mode is on, the encoder receives the current texture and
        // surface, and this display then drops its references to them.
        if (this.isTmpSurfaceEnabled()) {
            MirrorLogger.info3(this.displayTag, "releaseTmpSurface");
            if (this.detectMirror != null) {
                this.detectMirror.setSurfaceConfig(true, this.surfaceTexture, this.surface);
            }
            this.surfaceTexture = null;
            this.surface = null;
        }
    }

    @Override
    public void onInitMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void onRequestIDRFrame() {
        if (this.detectMirror != null) {
            this.detectMirror.setResizePending(true);
        }
    }

    @Override
    public void onSliceFrameDone(long ptsUs, int sliceType) {
        if (this.detectMirror != null) {
            this.detectMirror.onFrameReady(ptsUs, sliceType);
        }
    }

    @Override
    public void onStopCapture() {
    }

    public Size getDisplaySize(boolean useFullScreenMode) {
        return DisplayManagerImpl.getInstance().getScreenStateHelper().getSubscreenSize(this.config.getContainerWidth(), this.config.getContainerHeight(), useFullScreenMode, this.config.isFullScreen(), this.sourceId, this.config.getFrom());
    }

    /**
     * Works only from CLOSING and returns false otherwise. It rebuilds the virtual display and
     * audio channel and rebinds an existing encoder instead of building a new control source.
     */
    public boolean reopen(DisplayHost.OpenCallback callbackOnSuccess, String device) {
        if (!this.isClosing()) {
            return false;
        }
        this.deviceKey = device;
        this.deviceName = ConnectionManagerImpl.getInstance().resolveDisplayName(device);
        try {
            if (FusionUtils.isSupportRemote(device) || FusionUtils.isSupportWakeup(device)) {
                if (this.config.isMirror()) {
                    DisplayManagerImpl.getInstance().notifyListeners(true);
                }
            }
            // A failure here returns false and leaves the state at CLOSING, with no destroy.
            virtualDisplay = createVirtualDisplay(device);
            if (config.hasAudio()) {
                audioChannel = audioFactory.create(device, config);
            }
            if (detectMirror != null) {
                detectMirror.setVirtualDisplay(virtualDisplay);
                detectMirror.setDisplayConfig(getConfig());
            }
            this.pendingRestart = true;
            Mirror.getApp().getMainHandler().postDelayed(() -> {
                pendingRestart = false;
                if (virtualDisplay != null) {
                    this.onConfigurationChanged();
                    if (!postedReady) {
                        postedReady = true;
                        SystemUtils.registerRotationWatcher(rotationWatcher, queryDisplayId());
                    }
                }
            }, 1000);
        } catch (Exception e) {
            MirrorLogger.error2(displayTag, "reopen Display fail", e);
            return false;
        }
        releaseAudioPending();
        MirrorLogger.debug3(displayTag, "reOpen cur display=" + getScreenId() + "-" + getState());
        if (DisplayManagerImpl.getInstance().isPendingScreenIdsEmpty()) {
            StatusBarHelper.getInstance().updateIcon(device, true);
        }
        DisplayManagerImpl.getInstance().addPendingScreenId(getState());
        if (callbackOnSuccess != null) {
            callbackOnSuccess.onOpen(this);
        }
        // With no encoder the display only reaches READY, and the group exit message is sent when
        // there is no control source either. With an encoder it restarts, relinks audio and goes
        // straight to OPENED.
        if (detectMirror == null) {
            if (mirrorSource == null) {
                ConnectionHelper.getInstance().onExitPCGroupAndSendMsg();
            }
            setState(STATE_READY);
        } else {
            detectMirror.start();
            if (config.hasAudio()) {
                audioChannel.onLinked(this);
            }
            setState(STATE_OPENED);
        }
        onOpened();
        // The start time is stamped after onOpened, at the end of a successful reopen.
        this.startTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Always returns true. Sub-screen, session and pending-id cleanup runs on every call, but the
     * full teardown runs only when the state is neither INIT nor CLOSING, so a second call skips
     * it. removed is passed to release as the close reason.
     */
    public boolean closeDisplay(int removed) {
        SubScreenAppNameManager.getInstance().onSubScreenStop(this.sourceId);
        SubScreenAppNameManager.getInstance().onSubScreenStop(this.sourceName);
        SessionStore.getInstance().removeSession(this.sourceId);

        MirrorLogger.debug3(this.displayTag, "close cur display=" + getScreenId() + "-" + getState());
        this.opening = false;
        this.resizing = false;
        DisplayManagerImpl.getInstance().removePendingScreenId(getState());
        if (DisplayManagerImpl.getInstance().isPendingScreenIdsEmpty()) {
            StatusBarHelper.getInstance().updateIcon(getDeviceKey(), false);
        }
        // The earlier state is saved before switching to CLOSING, because an encoder is stopped
        // only when the display got past READY.
        int prevState = this.state;
        if (this.state != STATE_CLOSING) {
            if (this.state != STATE_INIT) {
                if (isLocalOnly() || isPcDevice()) {
                    DetectMirrorState.getInstance().onMirrorSourceChanged(true, this.screenId, 0);
                    CarConnectManager.getInstance().cancelAppCheck(this.screenId);
                    if (this.recorderHelper != null) {
                        this.recorderHelper.stop();
                    }
                }
                // CLOSING is entered before resources are released, so audio callbacks arriving
                // meanwhile are ignored by onNotifyAudioInfo.
                setState(STATE_CLOSING);
                if (postedReady) {
                    postedReady = false;
                    SystemUtils.unregisterRotationWatcher(rotationWatcher);
                }
                if (FusionUtils.isSupportRemote(this.deviceKey) && this.config.isMirror()) {
                    DisplayManagerImpl.getInstance().notifyListeners(false);
                }
                onReleaseResources();
                if (this.config.hasAudio()) {
                    this.audioChannel.onUnlinked(this);
                }
                if (prevState != STATE_READY && this.detectMirror != null) {
                    this.detectMirror.stop();
                }
                release(removed);
                releaseAudioPending();
                // The source id is cleared after release and audio cleanup, so getSourceId returns
                // null from here until updateSourceId.
                sourceId = null;
                this.active = false;
                onStopCleanup();
                // Screens other than 0 on non-direct devices disconnect the projection that
                // createVirtualDisplay connected.
                if (getScreenId() != 0 && !FusionUtils.isDirectDevice(getDeviceKey())) {
                    WindowProjectionUtil.disconnectProjection(isRemoteVideo());
                }
            }
        }
        return true;
    }

    /**
     * Posted to the main thread. If a foreground uid is held, it is handed to the channel and
     * reset to 0; otherwise the mirror display, whose getState is 0, reopens the channel.
     * Exceptions are only printed.
     */
    public void releaseAudioPending() {
        if (!config.hasAudio()) {
            return;
        }
        Mirror.getApp().getMainHandler().post(() -> {
            try {
                if (foregroundUid != 0) {
                    audioChannel.supports(foregroundUid);
                    foregroundUid = 0;
                } else if (MirrorDisplay.this.getState() == 0) {
                    audioChannel.open();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Devices with display support get 5,000,000 bps for HEVC and 8,000,000 otherwise. Other
     * devices get 7,000,000 for HEVC and 20,000,000 otherwise. The mime match ignores case.
     */
    public int getVideoBitrate(String mime) {
        if (FusionUtils.isSupportDisplay(this.deviceKey)) {
            if (mime.equalsIgnoreCase("video/hevc")) {
                return 5 * 1000000;
            } else {
                return 8 * 1000000;
            }
        } else {
            if (mime.equalsIgnoreCase("video/hevc")) {
                return 7 * 1000000;
            } else {
                return 20 * 1000000;
            }
        }
    }

    public void notifyHdrStatus(int type) {
        if (this.mirrorSource != null) {
            this.mirrorSource.sendHdrStatus(type);
        }
    }

    /**
     * Runs once until destroyScreenEncoder clears the flag. It marks the video stream valid, so
     * BUFFER_FULL 1 is sent, then calls stopCodec. Without an encoder the flag stays false.
     */
    public void createScreenEncoder() {
        if (encoderCreated) return;
        if (detectMirror != null) {
            MirrorLogger.debug3(displayTag, "DetectMirror createScreenEncoder");
            setMediaStreamState(false, true);
            encoderCreated = true;
            detectMirror.stopCodec();
        }
    }

    /**
     * Synchronized so concurrent calls do not interleave key generation and sending. Each call
     * makes a new key pair.
     */
    public synchronized void sendKeyBytes(String device) {
        MirrorLogger.info3("Display","sendKeyBytes");

        if (relayKeys == null) relayKeys = new EcdhKeyExchanger();
        relayKeys.generateKeyPair();
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = 23;
        KeyData keyData = new KeyData();
        // keyBytes is overwritten with the encoded public key, which getFirstKeyHalf and
        // getSecondKeyHalf later split when the display opens.
        this.keyBytes = relayKeys.getPublicKeyEncoded();
        keyData.keyBytes = this.keyBytes;
        // Sent as event 23 with the key data serialized to JSON.
        message.strValue = new GsonParser().toJson(keyData);
        FusionUtils.sendMessageByP2pWithChannel(message, device, false);
    }

    /**
     * Builds the display flags, creates the display through reflection with a plain fallback, and
     * retags the logs with the real display id.
     */
    public final VirtualDisplay createVirtualDisplay(String device) {
        boolean isMainScreen = this.getConfig().isMirror();
        int baseFlags = getVirtualDisplayFlags(device);
        int windowingMode = this.getConfig().getActivityMode();
        FusionUtils.isDirectDevice(device);
        DeviceStatus2 status = RemoteDeviceStatusManager.getInstance().getDeviceStatus(device);
        // A missing device status counts as not version 10 or later.
        boolean isVersion10 = (status != null) && status.isVersion10OrLater();
        int flags;
        // The main screen gets base | 0x14 unless it is a PC device on version 10 or later, which
        // gets base | 0x10. For example, with base 0 on a non-PC device at SDK 32 the final value
        // is 0x414.
        if (isMainScreen) {
            flags = baseFlags | 0x10;
            if (!isPcDevice() || !isVersion10) {
                flags = baseFlags | 0x14;
            }
        } else {
            // Sub screens always get 4 and 8 with the capture flags, plus 1 when the config is not
            // secure.
            flags = baseFlags | 4
                | getCaptureFlags()
                | ((getConfig().isSecure() ? 0 : 1) | 8);
        }
        // Windowing modes 5 and 6 add 0x80000.
        if (windowingMode == 5 || windowingMode == 6) {
            MirrorLogger.debug3(displayTag, "virtual display add WINDOWING_MODE flags: " + windowingMode);
            flags = flags | 0x80000;
        }
        if (SystemUtils.sdkAtLeast32) {
            flags = flags | 0x400;
        }
        if (SystemUtils.sdkAtLeast35) {
            flags = flags | getRotateFlag();
        }
        // The flags are kept in this.flags, which open reads to decide whether HDR gamut is
        // allowed.
        this.displayName = isMainScreen ? "screen-mirror-ScreenRecorder" : LyraUtils.getDeviceLabel(device);
        MirrorLogger.debug3(displayTag, "virtual display flags " + String.format("0X%08X", Integer.valueOf(flags)) + " displayName " + displayName);
        this.flags = flags;
        if (getScreenId() != 0 && !FusionUtils.isDirectDevice(getDeviceKey())) {
            WindowProjectionUtil.connectProjection();
        }
        // Only sub screens can get a temporary surface, sized to the config, when both the
        // temporary surface mode and car phone display support are on. Otherwise the surface
        // passed on stays whatever the field holds, possibly null.
        if (!isMainScreen) {
            if (isTmpSurfaceEnabled() && SystemUtils.carPhoneConnectDisplaySupported) {
                MirrorLogger.info3(this.displayTag, "enable tmp surface on creating virtual display");
                surfaceTexture = new SurfaceTexture(false);
                surfaceTexture.setDefaultBufferSize(config.getWidth(), config.getHeight());
                surface = new Surface(surfaceTexture);
            }
        }
        this.resizing = false;
        // The reflective path also passes the source id. If it returns null, the plain creation
        // path is used without it.
        VirtualDisplay virtualDisplay = DisplayManagerImpl.getInstance().getDisplayConfigHelper().createVirtualDisplayByReflection(displayName, this.config.getWidth(), this.config.getHeight(), this.config.getDensity(), surface, flags, this.sourceId);
        if (virtualDisplay == null) {
            virtualDisplay = DisplayManagerImpl.getInstance().getDisplayConfigHelper().createVirtualDisplay(displayName, this.config.getWidth(), this.config.getHeight(), this.config.getDensity(), surface, flags);
        }
        onDisplayCreated(virtualDisplay);
        // The tags switch from "-0" to the real display id for all later logging.
        this.logTag = getTagPrefix() + ": " + this.screenId + "-" + virtualDisplay.getDisplay().getDisplayId();
        this.displayTag = "Display: " + this.screenId + "-" + virtualDisplay.getDisplay().getDisplayId();
        return virtualDisplay;
    }

    /**
     * Resets both the id and the displayed name, which onForegroundChanged may have replaced with
     * a package name.
     */
    public void updateSourceId(String sourceId) {
        this.sourceId = sourceId;
        this.sourceName = sourceId;
    }

    @Override
    public String toString() {
        return "Display{mDisplayId=" + getState() + ", mScreenId=" + this.screenId + ", mPort=" + this.port + ", mState=" + this.state + ", mStartRunAppTime=" + this.startTime + '}';
    }

    /**
     * Returns false when the display never opened, is already destroyed or is being destroyed.
     * Otherwise it closes first if needed, marks DESTROYED, releases the encoder and session, and
     * closes the control source on a named task.
     */
    public boolean destroy() {
        MirrorLogger.debug3(this.displayTag, "destroy cur display=" + getScreenId() + "-" + getState() + ", state=" + this.state + ",mIsDestroying=" + this.destroying);

        // Screen 0 leaves background mode even when destroy returns early.
        if (getScreenId() == 0) {
            DisplayManagerImpl.getInstance().setInBackground(false);
        }

        if (this.state == STATE_DESTROYED || this.state == STATE_INIT) {
            MirrorLogger.debug3(this.displayTag, "destroy state is not open:" + this.state);
            return false;
        }
        if (this.destroying) {
            return false;
        }
        // Set before close so a destroy call reached again during close returns at once.
        this.destroying = true;
        if (this.state != STATE_CLOSING) {
            close();
        }
        this.setState(STATE_DESTROYED);
        this.destroying = false;
        if (detectMirror != null) {
            detectMirror.release();
            detectMirror = null;
        }
        if (mirrorSession != null) {
            mirrorSession.stopHandler();
            mirrorSession = null;
        }
        // The source is copied to a local and the field cleared first, so the worker closes this
        // instance while other code already sees null.
        final MirrorControlSource cachedSource = mirrorSource;
        mirrorSource = null;
        if (cachedSource != null) {
            Mirror.runNamedTask("Display-destroy", () -> cachedSource.closeMirror());
        }
        deviceKey = null;
        return true;
    }

    /**
     * Toggles background mode. The config is rebuilt, audio is muted while in the background, and
     * local playback is paused on entry or resumed with focus restored on exit. Calling it with
     * the current mode does nothing.
     */
    public void setHdrMode(boolean background, String device) {
        if (background == this.config.isBackgroundMode()) {
            return;
        }
        this.config = new DisplayConfig.Builder(this.config).setBackgroundMode(background).build();
        if (this.config.hasAudio()) {
            this.audioChannel.setMuted(background);
        }
        if (background) {
            PlaybackPauser.getInstance().tryPausePlayback(device);
        } else {
            AudioFocusProxy.getInstance().onMirrorShown();
            PlaybackPauser.getInstance().tryResumePlayback();
        }
        DisplayManagerImpl.getInstance().setInBackground(background);
    }

    /**
     * Reverses createScreenEncoder: it reports the video stream invalid, clears the flag and
     * restarts the codec. It does nothing unless the encoder was marked created.
     */
    public void destroyScreenEncoder() {
        if (encoderCreated) {
            if (detectMirror != null) {
                MirrorLogger.debug3(displayTag, "DetectMirror destroyScreenEncoder");
                setMediaStreamState(false, false);
                encoderCreated = false;
                detectMirror.startCodec();
            }
        }
    }

    /**
     * A null config is ignored and the old one kept. For non-local displays the passed object
     * itself is modified, for example a width of 1083 becomes 1080.
     */
    public void setConfig(DisplayConfig config) {
        if (config == null) {
            MirrorLogger.warn3(this.displayTag, "ignored, config is null");
            return;
        }
        if (!isLocalOnly()) {
            // Round width and height down to a multiple of 4.
            config.setWidth(config.getWidth()  & 0x7ffffffc );
            config.setHeight(config.getHeight() & 0x7ffffffc );
        }
        this.config = config;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * True on display-fixed builds or when screen mirroring is enabled. Every call writes a log
     * line.
     */
    public boolean isTmpSurfaceEnabled() {
        boolean isDisplayFixedVersion = Mirror.getApp().isDisplayFixedVersion();
        MirrorLogger.info3(this.displayTag, "enableTmpSurface isDisplayFixedVersion: " + isDisplayFixedVersion);
        return isDisplayFixedVersion || DragDropUtils.isScreenMirrorEnabled();
    }

    public void setAdaptiveStrategy(boolean enable) {
        if (this.detectMirror != null) {
            MirrorLogger.info3(this.displayTag,"display_" + this.screenId + " DetectMirror setEnableMiplayAdaptiveStrategy " + enable);
            this.detectMirror.setAdaptiveStrategyEnabled(enable);
        }
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * Local-only and PC displays queue a frame request with the reason. Others update the encoder
     * directly and the reason is only logged. Both calls take bitrate before fps.
     */
    public void setFpsAndBitrate(int fps, int bitrate, ChangeReason reason) {
        if (this.detectMirror != null) {
            MirrorLogger.info3(this.displayTag, "display_" + this.screenId + " DetectMirror setFpsAndBitrate fps=" + fps + ", bitrate=" + bitrate + ", reason:" + reason);
            if (isLocalOnly() || isPcDevice()) {
                this.detectMirror.postFrameRequest(bitrate, fps, reason);
            } else {
                this.detectMirror.updateVideoEncoder(bitrate, fps);
            }
        }
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    /**
     * The adaptive setting is applied before the new rate so the rate takes effect under the new
     * strategy.
     */
    public void setFpsBitrateAndAdaptive(int fps, int bitrate, boolean enable, ChangeReason reason) {
        setAdaptiveStrategy(enable);
        setFpsAndBitrate(fps, bitrate, reason);
    }

    /**
     * Receives the display and the value just stored by setState.
     */
    public interface StateListener {
        void onStateChanged(MirrorDisplay display, int state);
    }

    /**
     * Restarts the encoder when the device rotation changes.
     */
    public static class RotationWatcher extends IRotationWatcher.Stub {
        /**
         * Holds the display so rotation events can reach it from the binder thread.
         */
        public final MirrorDisplay display;

        public RotationWatcher(MirrorDisplay display) {
            this.display = display;
        }

        @Override
        public void onRotationChanged(int rotation) {
            MirrorLogger.warn3(MirrorDisplay.getDisplayTag(display), "onRotationChanged " + rotation + ", displayId:" + MirrorDisplay.getDisplayIdFrom(display));
            // Rotation events arrive off the main thread, so the configuration update is posted to
            // the main handler.
            Mirror.getApp().getMainHandler().post(() -> display.onConfigurationChanged());
        }
    }
}
