/*
 * Shows a remote device's screen inside a FrameLayout: the remote stream is decoded onto a
 * SurfaceView by a MirrorControlSink, local touch, mouse, key and drag input goes back to the peer
 * as messages, and lock, abort and secure overlays are drawn over the video. A view is built by
 * create, which binds child views; init then picks one of two connection paths. If the connection
 * manager knows a terminal for the device, it uses an adv connection with a group listener;
 * otherwise it keeps a channel through a ChannelBinding. Both setPort and surfaceCreated post
 * startMirror, which only builds the sink once a surface, a non-zero port and a live connection
 * all exist. stopMirror and closeMirror close the sink on a named background task, and release
 * drops the listeners and the channel. A shared set of mask tags decides whether the video surface
 * sits above or below the overlay views.
 */
package com.xiaomi.mirror.sink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.PointerIcon;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.mirror.InputListener;
import com.xiaomi.mirror.MediaMetaInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorCallbackExt;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.OrientationRouter;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.ScreenLayout;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.CallbackHolder;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.GroupListener;
import com.xiaomi.mirror.connection.TerminalGroup;
import com.xiaomi.mirror.connection.WifiMccManager;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.FingerMessage;
import com.xiaomi.mirror.message.InputStateMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MouseMessage;
import com.xiaomi.mirror.message.PointerIconMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.ShareKeyboardRequestMessage;
import com.xiaomi.mirror.relay.MiTrustSdkHelper;
import com.xiaomi.mirror.relay.MirrorDisplayHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.widget.AbortLayout;
import com.xiaomi.mirror.widget.LockView;
import com.xiaomi.mirror.widget.ShortcutEditText;
import com.xiaomi.mirrorcontrol.IMirrorCommon;
import com.xiaomi.mirrorcontrol.MirrorControlSink;

import appinfo.BytePairUtils;
import business.BaseBusiness;
import settings.CapabilityChecker;
import cast.control.DeviceRegistry;
import app.lyra2.ChannelBinding;
import app.lyra2.DeviceChannelManager;
import mirror.display.DisplayManagerImpl;
import encoder.CpuInfoProvider;
import idm.AccountGroupInfo;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.report.EffectiveDurationTimer;
import app.report.MiReportUtils;
import app.mirror.share.DeviceDisplay;
import app.mirror.share.KeyboardShareController;
import app.mirror.share.RefreshRateObserver;
import app.mirror.share.SinkConfig;
import app.mirror.share.SinkDragHandler;
import app.share.ShareMirrorManager;
import app.statusbar2.StatusBarHelper;
import app.synergy4.DeviceStatusManager;
import tracking2.PointTracker;
import app.mirror.util.AddressUtils;
import app.mirror.util.AnimUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.GlobalInputUtils;
import app.mirror.util.InputUtils;
import app.mirror.util.MiplayUtils;
import app.mirror.util.MirrorUtils;
import app.mirror.util.RandomUtils;
import app.mirror.util.ScreenEffectUtils;
import app.mirror.util.SystemUtils;

import java.util.ArrayList;
import java.util.HashSet;

import miuix.animation.Folme;
import miuix.appcompat.app.AlertDialog;
import miuix.core.util.SystemProperties;

public class SinkView extends FrameLayout implements InputUtils.GenericInputHost {
    static final String TAG = "SinkView";
    /**
     * Each of these reason strings is a tag kept in maskTags. While any tag is present,
     * refreshSurfaceZOrder keeps the video surface below the sibling overlay views.
     */
    static final String LOCK_REASON_LOCK = "ShowLock";
    static final String LOCK_REASON_AUTH_TIPS = "ShowAuthTips";
    static final String LOCK_REASON_AUTH = "ShowAuth";
    static final String LOCK_REASON_FINGER_AUTH = "ShowFingerAuth";
    static final String LOCK_REASON_ABORT = "ShowAbort";
    static final String LOCK_REASON_MASK_VIEW = "ShowMaskView";
    /**
     * Layout chosen by OrientationRouter.selectLayout from the current config. It supplies the
     * maximum sizes used by updateLayoutParams and isLandscapeFit.
     */
    public ScreenLayout deviceProfile;
    public ShortcutEditText inputEditText;
    public String deviceId;
    public int sourceScreenId;
    public AbortLayout abortLayout;
    public View secureView;
    /**
     * Stream port from the peer. While it is 0, startMirror returns without doing anything, and
     * setPort ignores a value of 0.
     */
    public int port = 0;
    public InputUtils inputHandler;
    public InputManager inputManager;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    public SurfaceHolder.Callback surfaceCallback;
    public View backgroundView;
    public InputListener genericInputHandler;
    public PowerManager.WakeLock wakeLock;
    /**
     * Set in surfaceCreated. While it is null, startMirror returns early, and PixelCopy in
     * captureScreenBitmap reads from it.
     */
    public Surface surface;
    /**
     * Non-null only between a successful startMirror and the next stopMirror or closeMirror.
     * Readers copy it to a local before use because teardown sets it to null.
     */
    public MirrorControlSink mirrorSink;

    public RefreshRateObserver refreshRateHelper;
    public Terminal terminal;
    public AdvConnectionReference advConnectionRef;
    /**
     * Set once in init: true exactly when the connection manager has no terminal for deviceId. It
     * selects the channel path over the adv-connection path everywhere.
     */
    public boolean lyraMode = false;
    public boolean inputting;
    /**
     * Action of the last touch or mouse event forwarded by touchListener; isRotated reads it.
     */
    public int lastAction;

    /**
     * Lets only the first init call open a channel or connection; later calls just log to the
     * tracker.
     */
    public boolean firstInit = true;
    public boolean remoteKeyguardLock;

    public boolean gamutP3 = false;
    public boolean gamutHdr = false;

    public boolean hasInputDevice;

    /**
     * Split by BytePairUtils into two halves, which startMirror passes to the sink as 16-byte auth
     * options. When it does not split into a pair, no key options are set.
     */
    public com.google.protobuf.ByteString keyBytes = null;
    /**
     * Remote screen description shared with listeners. width and height scale local touch
     * coordinates, and screenId tags outgoing messages.
     */
    public final SinkConfig config = new SinkConfig();
    public GroupListener groupListener;
    /**
     * Holds the value of interactive at the last screen-off broadcast. On user-present, the window
     * is unfolded only if it is set.
     */
    public boolean screenOffPending;
    /**
     * Set in init from DeviceUtils2.isNotPad(). It gates input-listener registration, lock hiding,
     * app-icon handling, the secure overlay and the unlock delay in showLock.
     */
    public boolean keyguardFlag;
    public boolean attached;
    /**
     * Written on the caller's thread and read later inside a delayed main-thread runnable in
     * showLock, hence volatile.
     */
    public volatile boolean lockShowing;

    /**
     * -1 until setPort or setScreenId assigns it. stopMirror sends a destroy-screen message only
     * for values of 0 or more.
     */
    public int screenId = -1;

    public AlertDialog dialog;
    public LockView lockView;

    public ConfigListener configListener;

    public View touchArea;

    public final ScreenStateReceiver receiver = new ScreenStateReceiver();

    // The mouse tool type is forwarded as mouse events, any other tool type as finger events.
    public final View.OnTouchListener touchListener = (view, event) -> {
        // Only the first pointer's tool type picks the path. A mouse event becomes a MouseMessage,
        // and any other tool type becomes a FingerMessage with every pointer.
        int toolType = event.getToolType(0);
        if (toolType == MotionEvent.TOOL_TYPE_MOUSE) {
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            MouseMessage msg = MessageFactory.obtain(MouseMessage.class);
            msg.setSessionId(RandomUtils.nextRandomLong());
            msg.screenId = config.screenId;
            int sinkScreenWidth = config.width;
            int sinkScreenHeight = config.height;
            lastAction = event.getAction();
            msg.buttons = event.getActionButton();

            // Maps view pixels to remote pixels. For example, with a view 1000 wide, config.width
            // 2000 and a touch at x 250, the float product 500.0 is truncated to 500.
            msg.x = (int) (event.getX() * sinkScreenWidth / viewWidth);
            msg.y = (int) (event.getY() * sinkScreenHeight / viewHeight);
            // Remote action codes: a secondary-button press sends 4 and other presses 1; a
            // secondary release sends 5 and other releases 2; moves send 3. Other actions leave
            // msg.action at its default.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    msg.action = event.getActionButton() == MotionEvent.BUTTON_SECONDARY ? 4 : 1;
                    break;
                case MotionEvent.ACTION_UP:
                    msg.action = event.getActionButton() == MotionEvent.BUTTON_SECONDARY ? 5 : 2;
                    break;
                case MotionEvent.ACTION_MOVE:
                    msg.action = 3;
                    break;
            }
            // The full button state is sent, replacing the action button stored a few lines above.
            msg.buttons = event.getButtonState();
            sendMessage(msg);
            return true;
        }
        int viewHeight = view.getHeight();
        int viewWidth = view.getWidth();
        FingerMessage msg = MessageFactory.obtain(FingerMessage.class);
        // The finger path checks obtain for null and drops the event, yet still consumes it.
        if (msg == null) {
            MirrorLogger.error3(TAG, "msg is null!");
            return true;
        }
        msg.setSessionId(RandomUtils.nextRandomLong());
        msg.screenId = config.screenId;
        int sinkScreenWidth = config.width;
        int sinkScreenHeight = config.height;
        // Precision is scaled by the same view-to-remote ratio as the coordinates, so the peer
        // sees it in its own pixel units.
        msg.xPrecision = event.getXPrecision() * sinkScreenWidth / viewWidth;
        msg.yPrecision = event.getYPrecision() * sinkScreenHeight / viewHeight;
        lastAction = event.getAction();
        // The raw getAction value is forwarded unmasked, so pointer-index bits of
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP reach the peer unchanged.
        msg.action = lastAction;

        msg.pointerCount = event.getPointerCount();
        // One Coord per pointer, carrying its pointer id, so the peer can match multi-touch
        // pointers across events.
        if (msg.pointerCount > 0) {
            msg.coords = new ArrayList<>(msg.pointerCount);
            for (int i = 0; i < msg.pointerCount; i++) {
                FingerMessage.Coord c = new FingerMessage.Coord();
                c.x = (int) (event.getX(i) * sinkScreenWidth / viewWidth);
                c.y = (int) (event.getY(i) * sinkScreenHeight / viewHeight);
                c.pointerId = event.getPointerId(i);
                msg.coords.add(c);
            }
        }
        sendMessage(msg);
        return true;
    };


    /**
     * Built in init and fed only by lockView touches; a double tap there asks the peer to wake up.
     */
    public GestureDetector gestureDetector;

    public MirrorListener mirrorListener;

    public GamutListener gamutListener;
    public AppIconListener appIconListener;

    public boolean subScreen = false;
    public SinkViewController.LoadingCallback loadingCallback;
    /**
     * Raw set of String tags, so adding a tag twice or removing an absent tag changes nothing.
     * Emptiness is what refreshSurfaceZOrder tests.
     */
    public HashSet maskTags = new HashSet();

    /**
     * When true, onConfigChanged does not re-run refreshSurfaceZOrder after applying the new
     * config.
     */
    public boolean remoteConfiguration = false;

    public SinkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates and binds child views only. Fields set up in init, such as inputHandler, wakeLock,
     * surfaceCallback and statisticsReporter, stay null until init runs.
     */
    public static SinkView create(Context context) {
        SinkView view = (SinkView) View.inflate(context, R.layout.sink_view, null);
        view.bindViews();
        return view;
    }

    /**
     * Inflates, binds and runs init in one step, which starts the channel or connection work right
     * away.
     */
    public static SinkView create(Context context, String deviceId, int sourceScreenId,
                                  SinkViewController.LoadingCallback callback) {
        SinkView view = (SinkView) View.inflate(context, R.layout.sink_view, null);
        view.bindViews();
        view.init(deviceId, sourceScreenId, callback);
        return view;
    }

    /**
     * Posted so the surface swap runs on the view's thread after the current surface callback
     * returns.
     */
    private void postSurfaceUpdate(Surface surface) {
        post(() -> updateMirrorSurface(surface));
    }

    /**
     * Reads mirrorSink once into a local, so the null check and the call act on the same object.
     * Only the codec is released; the sink stays for a later surface update.
     */
    private void releaseVideoCodec() {
        MirrorControlSink sink = mirrorSink;
        if (sink != null) {
            sink.releaseVideoCodec();
        }
    }

    /**
     * Focuses the hidden edit text before asking the input method manager to show the soft
     * keyboard, since showSoftInput acts on the focused view. It then turns IME mode on.
     */
    private void getInputFocus() {
        inputEditText.requestFocus();
        Mirror.getInstance().getInputMethodManager().showSoftInput(inputEditText, 0);
        DeviceUtils2.setImeMode(true);
    }

    /**
     * Runs 100 ms after the first frame through MirrorStateListener. The loading callback fires
     * once and is cleared. On the default screen, the remote device status is checked.
     */
    private void resetLockState() {
        SinkViewController.LoadingCallback callback = loadingCallback;
        if (callback != null) {
            callback.onLoadingEnd();
            loadingCallback = null;
        }
        if (config.isDefaultScreen()) {
            MirrorLogger.debug3(TAG, "checkRemoteDeviceStatusWhenStartMirror.");
            MiTrustSdkHelper.getInstance().checkRemoteDeviceStatusWhenStartMirror(deviceId);
        }
        // The lock view is hidden only when neither the local keyguardFlag nor the remote keyguard
        // holds it. The abort layout and its mask tag are always cleared.
        Mirror.runOnMainThread(() -> {
            if (!keyguardFlag && !RelayAppRemoteHelper.getInstance().isRemoteKeyguardLocked(deviceId)) {
                lockView.setVisibility(GONE);
                setIsShowLock(false);
            }
            abortLayout.setVisibility(GONE);
            setIsShowAbort(false);
        });
    }

    private void updateMirrorSurface(Surface surface) {
        MirrorLogger.debug3(TAG, "updateMirrorSurface");
        MirrorControlSink sink = mirrorSink;
        if (sink != null) {
            sink.updateMirrorSurface(surface);
        }
    }

    /**
     * Uses its own tag, outside the LOCK_REASON set, so HDR loading also pushes the surface below
     * the overlays.
     */
    private void setIsShowHdrLoading(boolean isShow) {
        setMask(isShow, "ShowHdrLoading");
        refreshSurfaceZOrder();
    }

    /**
     * Has no effect when DeviceUtils2.isNotPad() is true. Otherwise a secure frame shows the
     * overlay, narrows the surface by one pixel on each side and announces it to accessibility.
     */
    private void setSecureViewVisibility(boolean secure) {
        if (!DeviceUtils2.isNotPad()) {
            if (secure) {
                secureView.setBackgroundResource(R.drawable.sink_view_secure_view_background);
            }
            setSurfaceViewParams(secure);
            secureView.setVisibility(secure ? VISIBLE : GONE);
            if (secure) {
                announceForAccessibility(new StringBuilder().append(getContext().getString(R.string.sink_view_text_2))
                        .append(getContext().getString(R.string.sink_view_text)));
            }
        }
    }

    /**
     * A margin of 1 while secure and 0 otherwise. The cast assumes the surface's parent uses
     * margin layout params.
     */
    private void setSurfaceViewParams(boolean secure) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
        layoutParams.leftMargin = secure ? 1 : 0;
        layoutParams.rightMargin = secure ? 1 : 0;
        surfaceView.setLayoutParams(layoutParams);
    }

    /**
     * Wires inputHandler to the edit text and surface, then registers its device listener on the
     * main handler. setPort calls this only when keyguardFlag is false, and release unregisters
     * under the same condition.
     */
    public void registerInputListeners() {
        inputHandler.setup(this, inputEditText, surfaceView, this, screenId, new InputUtils.InputEventListener() {
            @Override
            public void onPointerIconChanged(PointerIconMessage pointerIconMessage) {
                // A text-type pointer icon turns on the hover effect for the surface; any other
                // type turns off the magic-view hover.
                if (pointerIconMessage.type == PointerIcon.TYPE_TEXT) {
                    AnimUtils.setupHover(surfaceView, 3004);
                    return;
                }
                Folme.useAt(surfaceView).hover().setMagicView(false);
            }

            @Override
            public void onInputStateChanged(InputStateMessage msg) {
                // On the main screen while not interactive, the message is dropped whole, so
                // inputting keeps its old value.
                if (isMainScreen() && !interactive) {
                    MirrorLogger.debug3(TAG, "No need to open the input keyboard, return!");
                    return;
                }
                inputting = msg.inputting;
                // On the main screen in channel mode, a physical input device is checked for
                // instead of placing the edit text at the peer's caret coordinates.
                if (isMainScreen() && lyraMode) {
                    inputHandler.checkInputDevice();
                } else {
                    inputHandler.updateEditTextState(msg.x, msg.y, msg.inputting);
                }
            }
        });
        inputHandler.checkInputDevice();
        inputManager.registerInputDeviceListener(inputHandler.getDeviceListener(), Mirror.getInstance().getMainHandler());
    }


    public final void postCloseMirror(int screenId) {
        post(() -> closeMirror(screenId));
    }

    public final void postStartMirror(int screenId) {
        post(() -> startMirror(screenId));
    }

    /**
     * Stops the current stream first; a non-negative screenId also sends a destroy message to the
     * peer. It then reopens the channel or adv connection, and streaming resumes through the usual
     * setPort and surface callbacks.
     */
    public void startMirrorForScreen() {
        stopMirror(screenId);
        if (lyraMode) {
            initLyraChannel();
        } else {
            createAdvConnection();
        }
    }

    /**
     * With a binding, the trust status only picks which tracker step is logged. The callback is
     * created once and reused, so release can hand the same object to releaseChannel.
     */
    public final void initLyraChannel() {
        ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
        if (channelBinding != null) {
            PointTracker.getInstance().moveToStep(2, "解析布局完成", true, "");
            boolean trusted = Mirror.getInstance().getStatusReporter().isTrusted(deviceId);
            if (trusted) { // 已经keep过通道了
                PointTracker.getInstance().moveToStep(16, "通道已存在", true, "");
            } else {
                PointTracker.getInstance().moveToStep(4, "创建通道", true, "");
            }
            if (channelCallback == null) {
                channelCallback = new ChannelCallbackImpl(this, trusted);
            }
            MirrorLogger.debug3(TAG, "keepChannel by SinkView. deviceId:" + deviceId);
            channelBinding.keepChannel(channelCallback);
        } else {
            MirrorLogger.error3(TAG, "initLyraChannel but device is null");
            PointTracker.getInstance().moveToStep(8, "layer错误", false, "initLyraChannel but device is null");
            Mirror.runOnMainThread(() -> {
                SinkViewController.getInstance().onMainScreenDismissed(deviceId);
                KeyboardShareController.getInstance().closeSocketConnection();
            });
        }
    }

    /**
     * Both create methods call this before anything else touches these fields; the ids must exist
     * in R.layout.sink_view.
     */
    public void bindViews() {
        backgroundView = findViewById(R.id.window_background);
        surfaceView = findViewById(R.id.surface_view);
        inputEditText = (ShortcutEditText) findViewById(R.id.fake_auth_input);
        abortLayout = (AbortLayout) findViewById(R.id.sink_act_abort_layout);
        secureView = findViewById(R.id.secure_view);
        lockView = findViewById(R.id.sink_lock_view);
    }

    /**
     * In channel mode this is the status reporter's trust flag for the device, and false when
     * there is no reporter. Otherwise it is true only when the adv connection exists and its state
     * is 0.
     */
    public boolean isConnected() {
        if (lyraMode) {
            BaseBusiness business = Mirror.getInstance().getStatusReporter();
            if (business != null) {
                return business.isTrusted(deviceId);
            }
            return false;
        } else {
            return advConnectionRef != null && advConnectionRef.getState() == 0;
        }
    }

    public boolean isLyraMode() {
        return lyraMode;
    }

    /**
     * True when the last forwarded action was ACTION_UP or ACTION_CANCEL, meaning no forwarded
     * gesture is in progress.
     */
    public boolean isRotated() {
        return lastAction == MotionEvent.ACTION_UP || lastAction == MotionEvent.ACTION_CANCEL;
    }

    /**
     * Compares the remote aspect ratio with the profile's height-to-width ratio. For example, a
     * 2560 by 1600 profile gives 0.625, so an aspectRatio of 1.0 counts as a landscape fit.
     */
    public boolean isLandscapeFit() {
        return config.aspectRatio >= deviceProfile.height * 1.0f / deviceProfile.width;
    }

    public boolean isInit() {
        MirrorLogger.debug3(TAG, "isInit:" + hasInit);
        return hasInit;
    }

    public boolean interactive = true;

    public boolean isInteractive() {
        return interactive;
    }

    public boolean isMainScreen() {
        return mainScreen;
    }

    public boolean isMirrorRunning() {
        return mirrorStarted;
    }

    public boolean isConfigLocked() {
        return config.isWideAspect();
    }


    public boolean isSubScreen() {
        MirrorLogger.debug3(TAG, "isSubScreen:" + subScreen);
        return subScreen;
    }

    /**
     * Unlike showAbortView, this also hides the abort layout from accessibility and restores the
     * volume through the controller.
     */
    public void showAbort() {
        setIsShowAbort(true);
        abortLayout.initView(true, deviceId);
        abortLayout.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        abortLayout.setVisibility(VISIBLE);
        SinkViewController.getInstance().restoreVolume();
    }

    /**
     * Sends a type-11 DeviceStatusMessage over the P2P channel to tell the peer whether this
     * device's screen is locked.
     */
    public void notifyLock(boolean isLock) {
        MirrorLogger.debug3(TAG, "notifyLock " + isLock);
        DeviceStatusMessage msg = new DeviceStatusMessage();
        msg.type = 11;
        msg.deviceLock = isLock;
        FusionUtils.sendMessageByP2pWithChannel(msg, deviceId, false);
    }

    /**
     * Returns early when the value is unchanged. Turning interactive off hides the edit text, and
     * the new state goes to the sink as option 51. Needs init to have run, since
     * statisticsReporter is created there.
     */
    public void setInteractive(boolean interactive) {
        if (this.interactive == interactive) {
            return;
        }
        this.interactive = interactive;
        if (inputEditText.getVisibility() == VISIBLE && !interactive) {
            MirrorLogger.debug3(TAG, "Hide keyboard!");
            inputHandler.updateEditTextState(0, 0, false);
        }
        MirrorControlSink sink = mirrorSink;
        if (sink != null) {
            sink.setMirrorSinkOption(51, interactive ? 1 : 0);
        }
        if (interactive) {
            statisticsReporter.resume();
        } else {
            statisticsReporter.pause();
        }
    }

    /**
     * Full screen fills the parent. Any other size fits the view inside limits that depend on
     * whether this is the default screen, then refreshes the secure overlay and requests layout.
     */
    public void updateLayoutParams(boolean fullScreen) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (fullScreen) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (!config.isDefaultScreen()) {
            // Non-default screens are limited to the real screen height, minus 36 on tiny screens.
            // The full height is used when the forced navigation bar setting is on.
            int maxHeight = DeviceUtils2.getScreenHeightReal(Mirror.getInstance())
                    - (DeviceUtils2.isTinyScreen() ? 36 : 0);
            if (SystemUtils.getForceFsgNavBar(Mirror.getInstance().getContentResolver())) {
                maxHeight = DeviceUtils2.getScreenHeightReal(Mirror.getInstance());
            }
            ScreenLayout profile = deviceProfile;
            // keepRatio profiles in wide aspect fill the height and derive the width from it;
            // other keepRatio profiles fill the parent. Profiles without keepRatio are fitted
            // inside the profile width and the limited height.
            if (profile.keepRatio) {
                if (config.isWideAspect()) {
                    layoutParams.height = maxHeight;
                    layoutParams.width = (int) deviceProfile.getWidthForHeight(maxHeight);
                } else {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            } else {
                fitLayoutParams(layoutParams, profile.width, maxHeight);
            }
        } else {
            // Default screen: in a landscape fit the height loses 240, or 170 on tiny screens;
            // otherwise the width loses 100. For example, a 2560 by 1600 profile in landscape fit
            // on a normal screen is fitted into 2560 by 1360.
            ScreenLayout profile = deviceProfile;
            int maxWidth = profile.width;
            int maxHeight = profile.height;
            if (isLandscapeFit()) {
                maxHeight -= DeviceUtils2.isTinyScreen() ? 170 : 240;
            } else {
                maxWidth -= 100;
            }
            fitLayoutParams(layoutParams, maxWidth, maxHeight);
        }
        setSecureViewVisibility(config.secure);
        requestLayout();
    }

    /**
     * Returns quietly unless every precondition holds: a surface, a non-zero port, a live
     * connection and a known peer address. Setup runs only when no sink exists, so repeated posts
     * from setPort and surfaceCreated build a single sink.
     */
    public final void startMirror(int sourceScreenId) {
        if (surface == null || port == 0) {
            MirrorLogger.debug3(TAG, "startMirror-> return.mSurface = " + surface + " mport = " + port);
            return;
        }
        // Channel mode needs the status reporter to trust the device. Adv mode needs a connection
        // whose state is 0.
        if (lyraMode) {
            BaseBusiness business = Mirror.getInstance().getStatusReporter();
            if (business == null || !business.isTrusted(deviceId)) {
                MirrorLogger.debug3(TAG, "lyra startMirror-> return. no channel exist");
                PointTracker.getInstance().moveToStep(32, "miplay错误", false, "lyra startMirror-> return. no channel exist");
                return;
            }
        } else if (advConnectionRef == null || advConnectionRef.getState() != 0) {
            MirrorLogger.debug3(TAG, "idm startMirror-> return. no idm channel");
            return;
        }
        // A missing trusted device or remote IP in channel mode, or a missing terminal address
        // otherwise, shows the abort layout through hideLockView(false).
        if (lyraMode) {
            ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
            if ((channelBinding != null ? channelBinding.getTrustedDevice() : null) == null
                    || TextUtils.isEmpty(LyraUtils.getRemoteIp(deviceId))) {
                hideLockView(false);
                PointTracker.getInstance().moveToStep(32, "miplay错误", false, "lyraDevice or getRemoteIp is null");
                return;
            }
        } else {
            if (terminal == null || terminal.getAddress() == null) {
                hideLockView(false);
                return;
            }
        }
        MirrorLogger.debug3(TAG, "startMirror-> mMirrorStarted:" + mirrorStarted);
        // The status bar icon is refreshed even when the mirror is already running.
        StatusBarHelper.getInstance().updateIcon(deviceId, true);
        if (!mirrorStarted) {
            mirrorStarted = true;
            // The sink reports back through SinkCallbackImpl, and the refresh-rate observer is
            // attached before any options are set.
            mirrorSink = new MirrorControlSink(new SinkCallbackImpl(this));
            refreshRateHelper.startObserving(mirrorSink);
            DeviceDisplay.applySinkQuirks(mirrorSink);
            mirrorSink.setSinkAudioInfo(48000, 16, 2, 3, 192000);
            // Tag is deviceId, a dash and screenId, for example "abc-0" for device "abc" on screen
            // 0.
            String tagPid = deviceId + "-" + screenId;
            mirrorSink.setMirrorSinkOption(32, tagPid); // Set tag
            mirrorSink.setLogManager(MiplayUtils.MiplayLogger.getInstance());
            // Gamut bitmask: bit 0 when P3 decode is allowed and bit 1 when HDR decode is allowed,
            // so both allowed gives 3.
            int gamutType = DisplayManagerImpl.getInstance().isP3DecodeAllowed() ? 1 : 0;
            if (DisplayManagerImpl.getInstance().isHdrDecodeAllowed()) {
                gamutType = gamutType | 2;
                // With HDR allowed, the color-aspects property name handed to the sink depends on
                // Build.HARDWARE, then a system property value, then the CPU platform id. Other
                // platforms get no property.
                String hardware = SystemProperties.get("Build.BRAND");
                if ("qcom".equals(Build.HARDWARE)) {
                    mirrorSink.setMirrorSinkOption(40, "vendor.qti-ext-coloraspects-force-client.value");
                } else if ("MTK".equals(hardware)) {
                    mirrorSink.setMirrorSinkOption(40, "vendor.mtk.vdec.color.aspects.force.client.value");
                } else {
                    int platformId = CpuInfoProvider.getPlatformId(Mirror.getInstance().getApplicationContext());
                    if (platformId == 9) {
                        mirrorSink.setMirrorSinkOption(40, "vendor.x.ext.force.coloraspects.client.value");
                    }
                }

            }
            mirrorSink.setVideoSinkOption(19, gamutType);
            int ref = refreshRateHelper.readRefreshRate();
            MirrorLogger.debug3(TAG, "getCurRefreshRate:" + ref + "gamut " + gamutType);
            mirrorSink.setMirrorSinkOption(37, ref);
            mirrorSink.setMirrorSinkOption(39, 200);
            if (!CapabilityChecker.isDisabledFeature()) {
                mirrorSink.setMirrorSinkOption(46, 4);
            }
            // Both halves are passed with a length of 16 together with the related auth options. A
            // null pair skips all of them.
            Pair<byte[], byte[]> keyPair = BytePairUtils.splitPair(keyBytes);
            if (keyPair != null) {
                MirrorLogger.debug3(TAG, "set auth key");
                mirrorSink.setMirrorSinkOption(41, keyPair.first, 16);
                mirrorSink.setMirrorSinkOption(43, 3);
                mirrorSink.setMirrorSinkOption(7, keyPair.first, 16);
                mirrorSink.setMirrorSinkOption(8, keyPair.second, 16);
                mirrorSink.setMirrorSinkOption(9, 0);
                mirrorSink.setMirrorSinkOption(23, 1);
            }
            // Peers that support input get the two jitter-buffer options.
            if (FusionUtils.isSupportInput(deviceId)) {
                MirrorLogger.debug3(TAG, "set jitter buffer enable");
                mirrorSink.setMirrorSinkOption(45, 1);
                mirrorSink.setMirrorSinkOption(54, 1);
            }
            // The non-channel branch can read terminal's address here because the checks above
            // already returned when the terminal or its address was null.
            String remoteIp = lyraMode ? LyraUtils.getRemoteIp(deviceId) : terminal.getAddress().getHostAddress();

            mirrorSink.setMirrorSinkOption(49, 28);
            // Only a masked form of the address is logged.
            MirrorLogger.debug3(TAG, "remoteIp=" + AddressUtils.maskAddress(remoteIp));
            PointTracker.getInstance().moveToStep(32, "PAD开启miplay", true, "");
            MediaMetaInfo info = MediaMetaInfo.createLocalAudioVideo(MirrorMetaInfo.AudioDesc.MIX,
                    MirrorMetaInfo.VideoDesc.MAIN, "", MirrorMetaInfo.DeviceType.PAD, MirrorMetaInfo.DeviceType.PHONE);
            // HEVC use follows the display manager's permission. screenId is registered with
            // MirrorController so stopMirror can remove it.
            mirrorSink.startMirror(info, remoteIp, port, DisplayManagerImpl.getInstance().isHevcDecodeAllowed(), surface);
            MirrorController.getInstance().addScreenId(screenId);


            // In channel mode with input support, Wi-Fi channel info is synced for the device
            // after the stream starts.
            if (lyraMode && FusionUtils.isSupportInput(deviceId)) {
                WifiMccManager.getInstance(Mirror.getInstance()).syncChannelInfo(deviceId);
            }
        }
    }

    /**
     * Tears down in order: icon and volume, a destroy message for a non-negative id, the sink, the
     * adv connection, the listener, the controller notice, the wake lock, then the display-end
     * report. The fields are cleared right away, so a later startMirror builds a fresh sink.
     */
    public final void stopMirror(int lastScreenId) {
        MirrorLogger.debug3(TAG, "stopMirror screenId=" + lastScreenId + ",deviceId=" + deviceId);
        StatusBarHelper.getInstance().updateIcon(deviceId, false);
        SinkViewController.getInstance().restoreVolume();

        boolean stopMirror = false;
        if (lastScreenId >= 0) {
            ScreenActionMessage msg = ScreenActionMessage.generateDestroyMirrorScreenMsg(lastScreenId);
            FusionUtils.sendMessageByP2pWithChannel(msg, deviceId, false);
        }

        if (mirrorStarted) {
            stopMirror = true;
            // HDR content had switched screen effect 28 on; it is reset to -1 before the sink goes
            // away.
            if (gamutHdr) {
                ScreenEffectUtils.setScreenEffect(28, -1);
            }
            // The sink is captured in a local because mirrorSink is set to null before the
            // background task runs. That task notifies the controller after closing.
            MirrorControlSink sink = mirrorSink;
            MirrorController.getInstance().removeScreenId(screenId);
            Mirror.runNamedTask("SinkView-stopMirror", () -> {
                sink.closeMirror();
                SinkViewController.getInstance().notifySinkView();
            });
            mirrorStarted = false;
            refreshRateHelper.stopObserving();
            mirrorSink = null;
            // A buffering duration deferred by onSinkInfo is reported here when not zero.
            if (0 != firstFrameTs) {
                MiReportUtils.reportLag(firstFrameTs);
            }
        }
        if (advConnectionRef != null) {
            advConnectionRef.release();
            advConnectionRef = null;
        }
        // onMirrorStop in MirrorStateListener shows the abort layout and unbinds input listeners.
        if (mirrorListener != null) {
            mirrorListener.onMirrorStop();
        }
        // When no sink was running, no background task will notify the controller, so it is
        // notified here.
        if (!stopMirror) {
            SinkViewController.getInstance().notifySinkView();
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Pending start reasons 12 and 14 produce an end-of-display report, flagged by whether
        // screenId is 0, and the reason is then reset to 0.
        if (MirrorDisplayHelper.getInstance().pendingStartReason.get() == 14 ||
                MirrorDisplayHelper.getInstance().pendingStartReason.get() == 12) {
            MiReportUtils.reportEndDisplay(System.currentTimeMillis(), screenId == 0);
            MirrorDisplayHelper.getInstance().pendingStartReason.set(0);
        }

    }

    public boolean mirrorStarted;

    /**
     * Acquires only while mirroring and not already held. The lock is not reference counted, so a
     * single release drops it.
     */
    public void acquireWakeLock() {
        if (wakeLock != null && mirrorStarted && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public boolean isNotKeyguardLocked() {
        return !keyguardFlag;
    }

    /**
     * Every mask change re-evaluates the surface Z order at once.
     */
    public void setMask(boolean isSet, String tag) {
        if (isSet) {
            maskTags.add(tag);
        } else {
            maskTags.remove(tag);
        }
        refreshSurfaceZOrder();
    }

    public boolean isLockOrAbortVisible() {
        return (lockView.getVisibility() == VISIBLE)
                || abortLayout.getVisibility() == VISIBLE;
    }

    /**
     * A P3 gamut already reported by the sink is replayed to gamutListener, which must be set by
     * then. A fresh MirrorStateListener is created on each attach and cleared on detach.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        MirrorLogger.debug3(TAG, "onAttachedToWindow GamutTypeP3: " + gamutP3);

        if (gamutP3) {
            MirrorLogger.debug3(TAG, "setGamutP3");
            gamutListener.onGamutChanged();
        }

        mirrorListener = new MirrorStateListener(this);

        attached = true;
        // Re-adds the surface callback when an earlier detach dropped the holder.
        if (surfaceView != null && surfaceHolder == null) {
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(surfaceCallback);
        }
        GlobalInputUtils.getInstance().onSinkStatusChanged(true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MirrorLogger.debug3(TAG, "onDetachedFromWindow");
        announceForAccessibility(getContext().getString(R.string.mirror_screen_close));
        attached = false;
        boolean isMainScreen = isMainScreen();

        // Without keyguardFlag, a sub screen hides the app icon on the peer as it goes away.
        if (!keyguardFlag && !isMainScreen) {
            RelayAppRemoteHelper.getInstance().showAppIcon(deviceId, 0, false);
        }

        // With keyguardFlag, only a main screen that is not relaunching leaves the controller,
        // stops mirroring and drops the surface callback. A relaunch or a sub screen just notifies
        // the controller.
        if (keyguardFlag) {
            if (isMainScreen) {
                if (!relaunching) {
                    // 把自己从管理器中释放
                    SinkViewController.getInstance().onSinkViewDetached(deviceId);
                    post(() -> stopMirror(screenId));
                    if (surfaceHolder != null) {
                        surfaceHolder.removeCallback(surfaceCallback);
                        surfaceHolder = null;
                    }
                } else {
                    SinkViewController.getInstance().notifySinkView();
                }
            } else {
                SinkViewController.getInstance().notifySinkView();
            }
        } else {
            // onSinkViewDetached runs only for the main screen, because of short-circuit
            // evaluation. When it returns true, the controller is only notified and the stream
            // keeps going; otherwise the stream is stopped.
            if (!isMainScreen || SinkViewController.getInstance().onSinkViewDetached(deviceId)) {
                SinkViewController.getInstance().notifySinkView();
            } else {
                post(() -> stopMirror(screenId));
                if (surfaceHolder != null) {
                    surfaceHolder.removeCallback(surfaceCallback);
                    surfaceHolder = null;
                }
            }
        }

        mirrorListener = null;
        GlobalInputUtils.getInstance().onSinkStatusChanged(false);
    }

    /**
     * Unlike stopMirror, this always sends the destroy message and only closes the sink. The
     * connection, wake lock, listener and controller are left alone, which suits the port switch
     * in setPort.
     */
    public final void closeMirror(int lastScreenId) {
        MirrorLogger.debug3(TAG, "closeMirror-> mMirrorStarted:" + mirrorStarted + ", screenId:" + lastScreenId);

        ScreenActionMessage msg = ScreenActionMessage.generateDestroyMirrorScreenMsg(lastScreenId);
        FusionUtils.sendMessageByP2pWithChannel(msg, deviceId, false);

        if (mirrorStarted) {
            if (gamutHdr) {
                ScreenEffectUtils.setScreenEffect(28, -1);
            }
            MirrorControlSink sink = mirrorSink;
            Mirror.runNamedTask("SinkView-closeMirror", sink::closeMirror);
            mirrorStarted = false;
            refreshRateHelper.stopObserving();
            mirrorSink = null;
        }
    }

    /**
     * Undoes init and setPort registrations. The input-device listener is unregistered under the
     * same keyguard condition used to register it.
     */
    public void release() {
        if (isNotKeyguardLocked()) {
            inputManager.unregisterInputDeviceListener(inputHandler.getDeviceListener());
        }
        receiver.unregister();
        dragListener.reset();
        Mirror.getInstance().setDragListener(null);
        Mirror.getInstance().setInputListener(null);
        // Channel mode releases the channel with the same callback object given to keepChannel.
        // Adv mode removes the group listener.
        if (lyraMode) {
            if (channelCallback != null) {
                ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
                if (channelBinding != null) {
                    MirrorLogger.debug3(TAG, "releaseChannel by SinkView. deviceId:" + deviceId);
                    channelBinding.releaseChannel(channelCallback);
                }
                channelCallback = null;
            }
        } else {
            ConnectionManagerImpl manager = ConnectionManagerImpl.getInstance();
            if (manager != null) {
                manager.removeListener(groupListener);
            }
        }
        if (!keyguardFlag) {
            RelayAppRemoteHelper.getInstance().showAppIcon(deviceId, 0, false);
        }
        // Clearing the label stops the next reportOrientation from reporting a change against a
        // previous session.
        orientationLabel = "";
    }

    /**
     * The surface goes below the overlays when any mask tag is set, or when the frame is secure
     * and keyguardFlag is false; && binds tighter than ||. Otherwise it goes on top and mirror
     * sharing is announced.
     */
    public final void refreshSurfaceZOrder() {
        MirrorLogger.debug3(TAG, "updateSurfaceTopZ mMaskTags:" + maskTags);
        if (!maskTags.isEmpty() || !keyguardFlag && config.secure) {
            surfaceView.setZOrderOnTop(false);
        } else {
            surfaceView.announceForAccessibility(getContext().getString(R.string.mirror_screen_share));
            surfaceView.setZOrderOnTop(true);
        }
    }

    /**
     * Copies the current surface into an ARGB bitmap the size of the surface view, with the result
     * delivered on the view's handler. On failure the background view is hidden.
     * Bitmap.createBitmap throws for a zero width or height.
     */
    public void captureScreenBitmap(ScreenBitmapCallback callback) {
        if (null == surfaceView) {
            return;
        }
        int width = surfaceView.getWidth();
        int height = surfaceView.getHeight();
        MirrorLogger.debug3(TAG, "getScreenBitmap width " + width + " height " + height);
        Bitmap bit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        PixelCopy.request(surface, bit, result -> {
            if (result == PixelCopy.SUCCESS) {
                callback.onBitmap(bit);
            } else {
                backgroundView.setVisibility(GONE);
                MirrorLogger.debug3(TAG, "bitmap catch error:" + result);
            }
        }, getHandler());
    }

    public boolean hasMask() {
        return !maskTags.isEmpty();
    }

    /**
     * Only member updates and group exits act; the other callbacks only log.
     */
    private GroupListener createGroupListener() {
        return new GroupListener() {
            @Override
            public void onTerminalJoined(TerminalGroup group, Terminal terminal) {
                MirrorLogger.debug3(TAG, "onGroupJoinTobeConfirmed");
            }

            @Override
            public void onGroupJoined(TerminalGroup group) {
                MirrorLogger.debug3(TAG, "onGroupJoined");
            }

            @Override
            public void onLocalChanged(MirrorCallbackExt f, Terminal terminal) {
                MirrorLogger.debug3(TAG, "onGroupJoinFailed");
            }

            @Override
            public void onGroupMemberUpdated(int errCode, TerminalGroup group, Terminal terminal) {
                MirrorLogger.debug3(TAG, "onGroupMemberUpdated, state:" + errCode + ", terminal is phone:" + (terminal == null ? null : terminal.isAndroidPhone()));
                // Only phone terminals count. The first phone seen is adopted as this view's
                // terminal, and updates about any other phone are ignored.
                if (terminal != null && terminal.isAndroidPhone()) { // judge the terminal is phone or not
                    if (SinkView.this.terminal == null) {
                        SinkView.this.terminal = terminal;
                    } else if (!SinkView.this.terminal.equals(terminal)) {
                        return;
                    }
                    MirrorLogger.debug3(TAG, "onGroupMemberUpdate, isAdv:" + terminal.hasSecondaryFlag() + ", isBasic:" + terminal.hasPrimaryFlag());
                    // State 3 starts mirroring when the terminal has the secondary flag and shows
                    // the abort layout when it does not. State 2 shows the abort layout. State 4
                    // dismisses the sink window when no sink activity exists.
                    if (errCode == 3) {
                        if (!terminal.hasSecondaryFlag()) {
                            hideLockView(false);
                            return;
                        } else {
                            postStartMirror(sourceScreenId);
                        }
                    } else if (errCode == 2) {
                        hideLockView(false);
                        return;
                    } else if (errCode == 4) {
                        if (!SinkViewController.getInstance().hasSinkActivity()) {
                            SinkViewController.getInstance().dismissSinkWindow();
                        }
                    }
                }
            }

            @Override
            public void onGroupExited(TerminalGroup group) {
                // Exits of account groups whose device is not a phone are ignored. Otherwise the
                // abort layout appears when no terminal is known or it lacks the secondary flag.
                if (group != null && group.getConnection() instanceof AccountGroupInfo) {
                    Terminal checkTerminal = ((AccountGroupInfo) group.getConnection()).getDevice();
                    if (checkTerminal != null && !checkTerminal.isAndroidPhone()) {
                        return;
                    }
                }
                MirrorLogger.debug3(TAG, "-----onGroupExited");
                if ((terminal != null && !terminal.hasSecondaryFlag()) || terminal == null) {
                    hideLockView(false);
                }
            }
        };
    }

    /**
     * Messages go over the P2P channel addressed by deviceId; the delayed variant sends a session
     * message after the given delay.
     */
    public void sendMessage(Message msg) {
        FusionUtils.sendMessageByP2pWithChannel(msg, deviceId, false);
    }

    public void sendMessageDelayed(Message msg, long delay) {
        FusionUtils.sendSessionMessage(msg, delay, deviceId);
    }

    /**
     * Kept from initLyraChannel until release or a channel failure or release callback clears it.
     */
    public DeviceChannelManager.ChannelCallback channelCallback;
    public final SinkDragHandler dragListener = new SinkDragHandler(this);

    /**
     * touchArea must already be set. The generic-motion listener is bound only once inputHandler
     * exists, that is, after init.
     */
    public void bindTouchListeners() {
        touchArea.setOnTouchListener(touchListener);
        if (inputHandler != null) {
            touchArea.setOnGenericMotionListener(inputHandler.getMotionListener());
        }
        touchArea.setOnDragListener(dragListener);
    }

    /**
     * Shows the abort layout and hides the lock view. With isReady, the loading callback gets
     * onLoadingStart once and is cleared. The abort mask is set at once, and the views change on
     * the main thread.
     */
    public final void hideLockView(boolean isReady) {
        if (loadingCallback != null && isReady) {
            loadingCallback.onLoadingStart();
            loadingCallback = null;
        }
        setIsShowAbort(true);
        Mirror.runOnMainThread(() -> {
            MirrorLogger.debug3(TAG, "hide lock view");
            lockView.setVisibility(GONE);
            setIsShowLock(false);
            abortLayout.initView(isReady, deviceId);
            abortLayout.setVisibility(VISIBLE);
            SinkViewController.getInstance().restoreVolume();
        });
    }


    /**
     * Posted to the view's thread; the listener is read when the runnable runs, and the icon
     * change is dropped if it is null then.
     */
    public void notifyAppIcon(int resId) {
        post(() -> {
            if (appIconListener != null) {
                appIconListener.onIconChanged(resId);
            }
        });
    }

    /**
     * Scales the remote size to the largest size that fits the limits with the aspect kept, using
     * 1080 by 2340 when config has no size yet. For example, 1080 by 2340 into 2560 by 1360 gives
     * a scale of about 0.581, which yields about 627 by 1360.
     */
    public final void fitLayoutParams(ViewGroup.LayoutParams params, int maxWidth, int maxHeight) {
        int sinkWidth = config.width == 0 ? 1080 : config.width;
        int sinkHeight = config.height == 0 ? 2340 : config.height;
        contentRect.set(0, 0, sinkWidth, sinkHeight);
        viewRect.set(0, 0, maxWidth, maxHeight);
        matrix.setRectToRect(contentRect, viewRect, Matrix.ScaleToFit.CENTER);
        matrix.getValues(matrixValues);

        // We keep the scale same for both x and y direction. As the view width and height has the
        // same proportion as content, we can just pick one.
        params.width = (int) (sinkWidth * matrixValues[Matrix.MSCALE_X]);
        params.height = (int) (sinkHeight * matrixValues[Matrix.MSCALE_Y]);
    }

    /**
     * Scratch objects reused by fitLayoutParams to avoid allocating on every layout pass; each
     * call overwrites them.
     */
    public final Matrix matrix = new Matrix();
    public final RectF contentRect = new RectF();
    public final RectF viewRect = new RectF();
    public final float[] matrixValues = new float[9];

    /**
     * Posted to the view's thread. The profile is reselected first, and the listener, abort
     * layout, secure overlay and surface order are updated only when a configListener is set. The
     * orientation is always reported.
     */
    public void onConfigChanged(boolean fold) {
        post(() -> {
            MirrorLogger.debug3(TAG, "callConfigChanged " + fold);
            updateDeviceProfile(deviceProfile.screenMetrics);
            if (configListener != null) {
                configListener.onConfig(config, fold);
                abortLayout.updateOrientation(config);
                setSecureViewVisibility(config.secure);
                if (!remoteConfiguration) {
                    refreshSurfaceZOrder();
                }
            }
            reportOrientation(config);
        });
    }

    public String orientationLabel = "";

    /**
     * Portrait means height greater than width, so a square frame counts as landscape. The inner
     * or outer variant follows isFlipped or isFold. A change is reported only when an earlier
     * label exists and differs.
     */
    public final void reportOrientation(SinkConfig config) {
        boolean portType = config.height > config.width;
        String label;
        if (portType) { //竖屏
            label = (config.isFlipped || config.isFold) ? "竖外" : "竖内";
        } else {
            label = (config.isFlipped || config.isFold) ? "横外" : "横内";
        }
        if (!TextUtils.isEmpty(orientationLabel) && !orientationLabel.equals(label)) {
            //状态有变化
            MiReportUtils.reportChange(orientationLabel, label);
        }
        orientationLabel = label;
    }

    /**
     * keyguardFlag is set first because later branches and listeners depend on it. The terminal
     * lookup then decides lyraMode, and a device unknown on both paths gets the abort layout. The
     * receiver and drag listener are registered on every call.
     */
    public void init(String deviceId, int sourceScreenId, SinkViewController.LoadingCallback callback) {
        MirrorLogger.info3(TAG, "init");
        PointTracker.getInstance().moveToStep(2, "解析布局开始", true, "");
        keyguardFlag = DeviceUtils2.isNotPad();
        inputHandler = new InputUtils(deviceId);
        inputManager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        setDeviceId(deviceId);
        this.sourceScreenId = sourceScreenId;
        loadingCallback = callback;
        refreshRateHelper = new RefreshRateObserver(Mirror.getInstance());
        OrientationRouter orientationRouter = new OrientationRouter(getContext());
        updateDeviceProfile(orientationRouter);
        // Screen-bright wake lock that also wakes the screen; it is not reference counted, so one
        // release undoes any number of acquires.
        wakeLock = Mirror.getInstance().getPowerManager().newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SinkView:wakelock");
        wakeLock.setReferenceCounted(false);
        surfaceHolder = surfaceView.getHolder();
        // The surface starts on top; mask tags later push it down through refreshSurfaceZOrder.
        surfaceView.setZOrderOnTop(true);
        SystemUtils.setCornerRadius(surfaceView, Mirror.getInstance().getResources().getDimension(R.dimen.app_popup_rounded_corner_radius));
        surfaceCallback = new SurfaceCallback(this);
        surfaceHolder.addCallback(surfaceCallback);
        abortLayout.setOnBtnCloseListener(() -> SinkViewController.getInstance().dismissMirror(this.deviceId, "click close"));
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (config.isDefaultScreen()) {
                    DeviceStatusManager.sendWakeUpRequest(SinkView.this.deviceId);
                    SinkViewController.getInstance().showSinkWindowLock();
                }
                return true;
            }
        });
        // With touch exploration on, any touch on the lock view asks for a wake-up on the default
        // screen. Otherwise touches go to the gesture detector, which needs a double tap. Both
        // paths consume the event.
        lockView.setOnTouchListener((v, event) -> {
            AccessibilityManager am = (AccessibilityManager)
                    Mirror.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am != null && am.isTouchExplorationEnabled()) {
                if (config.isDefaultScreen()) {
                    DeviceStatusManager.sendWakeUpRequest(SinkView.this.deviceId);
                    SinkViewController.getInstance().showSinkWindowLock();
                    announceForAccessibility(getContext().getString(R.string.unlock));
                }
                return true;
            }
            gestureDetector.onTouchEvent(event);
            return true;
        });

        hasInputDevice = inputHandler.hasKeyboardDevice();
        ConnectionManagerImpl manager = ConnectionManagerImpl.getInstance();
        if (manager != null) {
            terminal = manager.findTerminalById(this.deviceId);
        }
        // Channel mode is chosen only by the absence of a terminal, so it is also true when the
        // connection manager instance is null.
        lyraMode = (terminal == null);

        LyraManager mLyraManager = LyraManager.getInstance();
        // The trusted device info is queried only when LyraManager exists and is available.
        TrustedDeviceInfo lyraDevice = (mLyraManager != null && mLyraManager.isAvailable())
                ? FusionUtils.getDeviceInfo(deviceId) : null;
        if (terminal == null && lyraDevice == null) {
            hideLockView(false);
            PointTracker.getInstance().moveToStep(2, "mirror错误", false, "lyraDevice or mTerminal is null");
        } else if (firstInit) {
            surfaceView.setVisibility(View.VISIBLE);
            firstInit = false;
            if (lyraMode) {
                initLyraChannel();
            } else {
                PointTracker.getInstance().moveToStep(2, "mirror错误", false, "start sinkView by idm device");
                createAdvConnection();
            }
        } else {
            PointTracker.getInstance().moveToStep(2, "mirror错误", false, "init sinkView but isNot First");
        }
        receiver.register();
        Mirror.getInstance().setDragListener(dragListener);
        setLockViewEnabled(DeviceUtils2.isDarkMode());
        if (statisticsReporter == null) {
            statisticsReporter = new EffectiveDurationTimer();
        }
        abortLayout.setDisPlayName(LyraUtils.getDeviceDisplayName(deviceId));
    }


    /**
     * Requires a non-null terminal, which init and startMirrorForScreen ensure by calling this
     * only outside channel mode. A connection error dismisses the main screen, and success closes
     * the main mirror.
     */
    public final void createAdvConnection() {
        MirrorLogger.debug3(TAG, "create AdvConnectionReference deviceId=" + terminal.getDeviceId());
        advConnectionRef = ConnectionManagerImpl.getInstance().getGroupSessionForAdv(terminal);
        if (advConnectionRef == null) {
            MirrorLogger.debug3(TAG, "requestAdvConnection null");
        } else {
            advConnectionRef.attachCallback(new CallbackHolder.CodeListener() {
                @Override
                public void onError(int errorCode) {
                    MirrorLogger.debug3(TAG, "requestAdvConnection onFailure " + errorCode);
                    SinkViewController.getInstance().onMainScreenDismissed(deviceId);
                }

                @Override
                public void onSuccess() {
                    MirrorLogger.debug3(TAG, "requestAdvConnection onSuccess");
                    SinkViewController.getInstance().closeMainMirror(deviceId);
                }
            });


        }
        // Any earlier group listener is removed before a new one is added, so one listener stays
        // registered per view.
        if (groupListener != null) {
            ConnectionManagerImpl.getInstance().removeListener(groupListener);
        }
        groupListener = createGroupListener();
        ConnectionManagerImpl.getInstance().addListener(groupListener);
    }

    /**
     * Always closes the main mirror first. The keyboard-share request goes out only when
     * keyguardFlag is false, a channel exists, a keyboard is present and the share version is 2 or
     * more.
     */
    public final void sendShareKeyboard(Channel channel) {
        SinkViewController.getInstance().closeMainMirror(deviceId);
        if (isNotKeyguardLocked() && channel != null && hasInputDevice && ShareMirrorManager.getInstance().getDeviceShareVersion() >= 2) {
            ShareKeyboardRequestMessage msg = ShareKeyboardRequestMessage.create(true);
            LyraManager.getInstance().sendMessage(channel, msg);
        }
    }


    public void setColorGmtLister(GamutListener listener) {
        gamutListener = listener;
    }

    public void setConfigListener(ConfigListener configListener) {
        this.configListener = configListener;
    }


    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Uses the root view's context, so the profile follows the window this view is attached to.
     */
    public void updateDeviceProfile(OrientationRouter orientationRouter) {
        deviceProfile = orientationRouter.selectLayout(getRootView().getContext(), config);
    }


    @Override
    public void setGenericInputHandler(InputListener listener) {
        genericInputHandler = listener;
        // the peer's pointer icon and input state reach it through the app (release clears it)
        Mirror.getInstance().setInputListener(listener);
    }


    public void setHasInit(boolean hasInit) {
        this.hasInit = hasInit;
    }

    /**
     * Each call with a keyboard present and share version 2 or more sends a new share request over
     * P2P.
     */
    public void setHasInputDevice(boolean hasInput) {
        hasInputDevice = hasInput;
        if (hasInputDevice && ShareMirrorManager.getInstance().getDeviceShareVersion() >= 2) {
            FusionUtils.sendMessageByP2pWithChannel(ShareKeyboardRequestMessage.create(true), deviceId, false);
        }
    }

    /**
     * While true, onDetachedFromWindow with keyguardFlag on the main screen keeps the stream
     * running and only notifies the controller.
     */
    public boolean relaunching = false;

    public void setIsRelaunch(boolean relaunching) {
        this.relaunching = relaunching;
    }

    public void setIsShowAbort(boolean isAbort) {
        setMask(isAbort, LOCK_REASON_ABORT);
        refreshSurfaceZOrder();
    }

    public void setIsShowAuth(boolean isAuth) {
        setMask(isAuth, LOCK_REASON_AUTH);
        refreshSurfaceZOrder();
    }

    public void setIsShowAuthTips(boolean isAuthTips) {
        setMask(isAuthTips, LOCK_REASON_AUTH_TIPS);
        refreshSurfaceZOrder();
    }

    public void setIsShowFingerAuth(boolean isFingerAuth) {
        setMask(isFingerAuth, LOCK_REASON_FINGER_AUTH);
        refreshSurfaceZOrder();
        MirrorLogger.debug3(TAG, "setIsShowFingerAuth: isShowFingerAuth=" + isFingerAuth);
    }

    public void setIsShowLock(boolean isLock) {
        setMask(isLock, LOCK_REASON_LOCK);
        refreshSurfaceZOrder();
    }

    public void setIsShowMaskView(boolean isShow) {
        setMask(isShow, LOCK_REASON_MASK_VIEW);
        refreshSurfaceZOrder();
    }

    public void setKeyBytes(com.google.protobuf.ByteString keyBytes) {
        MirrorLogger.debug3(TAG, "setKeyBytes");
        this.keyBytes = keyBytes;
    }

    public void setLoadingCallBack(SinkViewController.LoadingCallback callback) {
        this.loadingCallback = callback;
    }

    /**
     * A port of 0 is ignored. Switching from one non-zero port to another posts closeMirror before
     * startMirror, and both posts run in that order. screenId is then taken from config.
     */
    public void setPort(int port) {
        if (port != 0) {
            if (this.port != 0 && this.port != port) {

                postCloseMirror(this.screenId);
            }
            this.port = port;
            this.screenId = config.screenId;
            postStartMirror(this.sourceScreenId);
            if (isNotKeyguardLocked()) {
                registerInputListeners();
            }
        }
    }

    public void setRemoteConfiguration(boolean remote) {
        this.remoteConfiguration = remote;
    }

    public void setRemoteDeviceKeyguardLock(boolean remoteLock) {
        remoteKeyguardLock = remoteLock;
    }

    /**
     * The view clips to the full radius. Children and the surface use the radius minus the top
     * padding; for example, 24 with 4 of padding gives 20. The surface leaves the top layer while
     * the new corners apply, and refreshSurfaceZOrder then restores the order.
     */
    public void setRoundCorner(float value) {
        MirrorLogger.info3(TAG, "setRoundCorner " + value);
        setOutlineProvider(new RoundCornerOutlineProvider(value));
        setClipToOutline(true);
        value -= getPaddingTop();
        surfaceView.setZOrderOnTop(false);
        SystemUtils.setCornerRadius(surfaceView, value);
        refreshSurfaceZOrder();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.setOutlineProvider(new RoundCornerOutlineProvider(value));
            child.setClipToOutline(true);
        }
    }

    public void setScreenId(int screenId) {
        MirrorLogger.info3(TAG, "screenId =  " + screenId);
        this.screenId = screenId;
    }

    /**
     * Keeps subScreen and mainScreen opposite to each other.
     */
    public void setSubScreen(boolean isSub) {
        subScreen = isSub;
        mainScreen = !isSub;
    }

    /** Called by the floating relay window; the view keeps no small-window state. */
    public void setSmallWindow(boolean small) {
    }

    /**
     * Listeners bind at once, and onMirrorStart binds them again after the first frame.
     */
    public void setTouchArea(View view) {
        touchArea = view;
        bindTouchListeners();
    }


    /**
     * Screen off records whether the view was interactive, folds the sink window and tells the
     * peer the device is locked. User-present unfolds only if that flag was set, then tells the
     * peer it is unlocked.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        public ScreenStateReceiver() {
        }

        public void register() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Registered with RECEIVER_EXPORTED for the two system screen broadcasts; init
            // registers it and release unregisters it.
            Mirror.getInstance().registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        }

        public void unregister() {
            Mirror.getInstance().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_USER_PRESENT)) {
                if (screenOffPending) {
                    SinkViewController.getInstance().toggleSinkWindowFold(false);
                }
                notifyLock(false);
            } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                screenOffPending = interactive;
                SinkViewController.getInstance().toggleSinkWindowFold(true);
                notifyLock(true);
            }
        }
    }

    public boolean hasMaskTag(String tag) {
        return maskTags.contains(tag);
    }

    /**
     * True for either the plain or the fingerprint auth tag.
     */
    public boolean getIsShowAuth() {
        return maskTags.contains(LOCK_REASON_AUTH) || maskTags.contains(LOCK_REASON_FINGER_AUTH);
    }

    public int getMaskTagCount() {
        return maskTags.size();
    }


    /**
     * Rounds the view's full bounds with a fixed radius.
     */
    public static class RoundCornerOutlineProvider extends ViewOutlineProvider {
        public final float radius;

        public RoundCornerOutlineProvider(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), radius);
        }
    }

    /**
     * Created once in init. It is paused and resumed by setInteractive, started on the first
     * frame, and reported and reset on disconnect.
     */
    public EffectiveDurationTimer statisticsReporter = null;

    /**
     * Set from sink info type 100014: the last HDR status and whether any has arrived.
     */
    public boolean hdrReported = false;
    public long hdrStatus = 0;
    /**
     * Holds a buffering duration deferred inside the ten-second window of onSinkInfo; stopMirror
     * reports it when not zero.
     */
    public long firstFrameTs = 0;
    /**
     * Wall-clock time of the last buffering report; 0 until the first one.
     */
    public long lastReportTs = 0;
    public boolean hasInit = false;
    /**
     * -1 until the sink reports info type 100024; it is passed to the duration report on
     * disconnect.
     */
    public long pictureLatency = -1;
    public boolean mainScreen = true;

    public interface GamutListener {
        void onGamutChanged();
    }

    public interface ConfigListener {
        void onConfig(SinkConfig config, boolean foldChanged);

    }

    public interface MirrorListener {
        void onMirrorStart();

        void onMirrorStop();
    }

    public interface ScreenBitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    public interface AppIconListener {
        void onIconChanged(int resId);
    }

    public void setAppIconListener(AppIconListener listener) {
        appIconListener = listener;
    }

    public void setLockViewEnabled(boolean enabled) {
        lockView.setDarkMode(enabled);
    }

    /**
     * Runs on the main thread and shows at most one dialog at a time. The overlay window type lets
     * it appear from the main service context. The device name is empty when LyraManager is
     * unavailable.
     */
    public void showAuthDialog(String deviceId) {
        Mirror.runOnMainThread(() -> {
            if (dialog == null || !dialog.isShowing()) {
                LyraManager mLyraManager = LyraManager.getInstance();
                String name = "";
                if (mLyraManager != null && mLyraManager.isAvailable()) {
                    name = LyraUtils.getDeviceDisplayName(deviceId);
                }
                dialog = new AlertDialog.Builder(Mirror.getMainService(), R.style.AlertDialogTheme)
                        .setTitle(R.string.unlock_permission_denied)
                        .setMessage(getContext().getString(R.string.unlock_permission_denied_message, name))
                        .setPositiveButton(R.string.confirm, null)
                        .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                dialog.show();
            }
        });
    }

    /**
     * Unlike showAbort, this passes false to initView and changes neither accessibility nor
     * volume.
     */
    public void showAbortView() {
        setIsShowAbort(true);
        abortLayout.initView(false, deviceId);
        abortLayout.setVisibility(VISIBLE);
    }

    public ScreenLayout getDeviceProfile() {
        return deviceProfile;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public SinkConfig getConfig() {
        return config;
    }

    public InputListener getGenericInputHandler() {
        return genericInputHandler;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public int getPort() {
        return port;
    }

    /**
     * Locking applies at once on the main thread. Unlocking waits 750 ms when keyguardFlag is set,
     * and the runnable reads lockShowing when it runs, so a lock during the delay wins. The soft
     * keyboard is hidden either way.
     */
    public void showLock(boolean locked) {
        MirrorLogger.info3(TAG, "showLock " + locked);
        lockShowing = locked;
        if (locked) {
            Mirror.runOnMainThread(() -> {
                MirrorLogger.debug3(TAG, "mLockView.showLock");
                lockView.setScreenStyle(config.isDefaultScreen());
                setIsShowLock(true);
            });
        } else {
            long delay = keyguardFlag ? 750 : 0;
            Mirror.runOnMainThreadDelayed(() -> {
                if (lockShowing) {
                    MirrorLogger.debug3(TAG, "mLockView.showLock");
                    lockView.setScreenStyle(config.isDefaultScreen());
                } else {
                    MirrorLogger.debug3(TAG, "mLockView.showLock hide");
                    lockView.setVisibility(GONE);
                }
                setIsShowLock(lockShowing);
            }, delay);
        }
        if (inputHandler != null) {
            inputHandler.hideSoftInput();
        }
    }

    public void addMask(String tag) {
        maskTags.add(tag);
        refreshSurfaceZOrder();
    }

    public boolean getAttached() {
        return attached;
    }

    public boolean getRemoteDeviceKeyguardLock() {
        return remoteKeyguardLock;
    }


    /**
     * Returns config.screenId rather than the screenId field.
     */
    public int getScreenId() {
        return config.screenId;
    }

    /**
     * When the controller does not take the detach, the stream is stopped for the current
     * screenId.
     */
    public void releaseSinkView() {
        MirrorLogger.debug3(TAG, "releaseSinkView");
        if (!SinkViewController.getInstance().onSinkViewDetached(deviceId)) {
            MirrorLogger.debug3(TAG, "stopMirror");
            stopMirror(screenId);
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void removeMask(String tag) {
        maskTags.remove(tag);
        refreshSurfaceZOrder();
    }

    /**
     * Sends a key message with the meta state and the remote screen id from config.
     */
    public void sendDisplayState(int metaState, boolean isKeydown) {
        inputHandler.sendKeyMessage(metaState, isKeydown, getScreenId(), getDeviceId());
    }

    /**
     * Receives sink events and turns them into UI changes, screen effects and reports.
     */
    public class SinkCallbackImpl implements MirrorControlSink.SinkCallback {
        public SinkCallbackImpl(SinkView sinkView) {
            this.sinkView = sinkView;
        }

        private final SinkView sinkView;

        @Override
        public void onSinkConnected() {
            PointTracker.getInstance().moveToStep(32, "PAD_RTSP协商完成", true, "");
            // After connecting, the current interactive flag is sent again; mirrorSink is read
            // when the posted runnable runs because it may be cleared by then.
            post(() -> {
                MirrorControlSink sink = sinkView.mirrorSink;
                if (sink != null) {
                    sink.setMirrorSinkOption(51, sinkView.interactive ? 1 : 0);
                }
            });
        }

        @Override
        public void onSinkDisconnected() {
            // The duration report includes the last picture latency, which is -1 if none has
            // arrived.
            statisticsReporter.reportAndReset(sinkView.deviceId, true, "", pictureLatency);
        }

        @Override
        public void onSinkError(int error, int extra) {
            MirrorLogger.debug3(TAG, "onSinkError " + error + ", extra=" + extra);
            PointTracker.getInstance().reportSuccess("miplay错误", " onSinkError " + error + ", extra=" + extra);
        }

        @Override
        public void onSinkInfo(int type, long value) {
            // The first displayed picture starts the mirror listener's work and the duration
            // timer.
            if (type == IMirrorCommon.kSinkInfoFirstPicDisplay) {
                MirrorLogger.debug3(TAG, "SINk_INFO_FIRST_PICDISPLAY");
                if (mirrorListener != null) {
                    mirrorListener.onMirrorStart();
                }
                statisticsReporter.start();
                PointTracker.getInstance().finishPoint("PAD_首帧渲染");
            }
            if (type == 100024) {
                pictureLatency = value;
            }
            // The gamut flags only ever become true here. Either flag notifies gamutListener, and
            // onAttachedToWindow replays P3 for a later attach.
            if (type == IMirrorCommon.kSinkInfoVideoGamutType) {
                if ((value & 0x1) != 0) {
                    gamutP3 = true;
                }
                if ((value & 0x2) != 0) {
                    gamutHdr = true;
                }
                MirrorLogger.debug3(TAG, "SINKVIEW_" + screenId + "_INFO_MATCH_VIDEO_GAMU, gamut: " + value + " mGamutTypeP3 " + gamutP3 + " mGamutTypeHdr " + gamutHdr);
                if (gamutP3 || gamutHdr) {
                    gamutListener.onGamutChanged();
                }
            }
            if (type == 100014) {//HDR
                MirrorLogger.debug3(TAG, "SINK_INFO_HDR_STATUS " + value);
                // Status 2 or 3 sets screen effect 28 to 12, and status 1 resets it to -1. Other
                // values are only recorded.
                if (value == 3 || value == 2) {
                    ScreenEffectUtils.setScreenEffect(28, 12);
                } else if (value == 1) {
                    ScreenEffectUtils.setScreenEffect(28, -1);
                }
                hdrStatus = value;
                hdrReported = true;
            }
        }

        @Override
        public void onSinkInfo(int type, long timestamp, long value) {
            // Buffering durations are divided by 1000 and throttled. The first is reported at
            // once; later ones within 10 s of the last report overwrite firstFrameTs; the next one
            // after 10 s reports both. For example, reports at 0 s, a stored value at 4 s and a
            // double report at 12 s.
            if (type == IMirrorCommon.kSinkInfoVideoBufferingEnd) {
                long curTs = value / 1000L;
                if (lastReportTs == 0) {
                    lastReportTs = System.currentTimeMillis();
                    MiReportUtils.reportLag(curTs);
                } else {
                    if (System.currentTimeMillis() - lastReportTs > 10000) {
                        lastReportTs = System.currentTimeMillis();
                        MiReportUtils.reportLag(curTs);
                        MiReportUtils.reportLag(firstFrameTs);
                        firstFrameTs = 0;
                    } else {
                        firstFrameTs = curTs;
                    }
                }
                // Every buffering duration is added to the duration timer, whether or not it was
                // reported.
                statisticsReporter.addExtraDuration(curTs);
            } else if (type == IMirrorCommon.kSinkInfoVideoDelayNet) { //Video Network Latency
                // The delay types report timestamp and value divided by 1000, each under its own
                // metric label.
                MiReportUtils.reportTimeDelay(deviceId, timestamp / 1000L, value / 1000L, "视频网络");
            } else if (type == IMirrorCommon.kSinkInfoVideoDelayDecode) { //Video  Decoding  Latency
                MiReportUtils.reportTimeDelay(deviceId, timestamp / 1000L, value / 1000L, "视频解码");
            } else if (type == IMirrorCommon.kSinkInfoVideoDelayRender) { //Video Smooth Render  Latency
                MiReportUtils.reportTimeDelay(deviceId, timestamp / 1000L, value / 1000L, "视频平滑渲染");
            }
        }
    }

    public class SurfaceCallback implements SurfaceHolder.Callback {
        public SurfaceCallback(SinkView sinkView) {
            this.sinkView = sinkView;
        }

        private final SinkView sinkView;

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            MirrorLogger.debug3(TAG, "surfaceChanged: " + width + "x" + height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            MirrorLogger.debug3(TAG, "surfaceCreated");
            // The wake lock is acquired only when the main service exists and reports the keyguard
            // unlocked.
            if (wakeLock != null && Mirror.getMainService() != null
                    && !Mirror.getMainService().getDeviceStatusManager().isKeyguardLocked()) {
                wakeLock.acquire();
            }
            // The first surface starts mirroring. Later surfaces replace the target of the running
            // sink, which keeps its connection across surface recreation.
            surface = holder.getSurface();
            if (!mirrorStarted) {
                postStartMirror(SinkView.this.sourceScreenId);
            } else {
                postSurfaceUpdate(surface);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            MirrorLogger.debug3(TAG, "surfaceDestroyed");
            if (wakeLock != null) {
                wakeLock.release();
            }
            // While mirroring, the last frame is copied into the background view so the area stays
            // filled. Only the codec is released, and surfaceCreated later hands the sink a new
            // surface.
            if (mirrorStarted) { // mirror is running
                captureScreenBitmap(bit -> {
                    backgroundView.setBackground(new BitmapDrawable(sinkView.getResources(), bit));
                    backgroundView.setVisibility(VISIBLE);
                });
                releaseVideoCodec();
            }
        }
    }

    /**
     * Static so it holds the view only through its field; onAttachedToWindow creates it and
     * onDetachedFromWindow drops it.
     */
    public static class MirrorStateListener implements MirrorListener {
        public MirrorStateListener(SinkView sinkView) {
            this.sinkView = sinkView;
        }

        private final SinkView sinkView;

        @Override
        public void onMirrorStart() {
            MirrorUtils.sendMirrorDevicesBroadcast(Mirror.getInstance(), sinkView.deviceId, 1);
            // After a 100 ms delay, the lock state is reset and touch listeners bound to
            // touchArea, which falls back to the surface view. The text watcher is removed before
            // it is added so it is never attached twice.
            sinkView.postDelayed(() -> {
                MirrorLogger.debug3(TAG, "onMirrorStart");
                sinkView.resetLockState();

                if (sinkView.touchArea == null) {
                    sinkView.touchArea = sinkView.surfaceView;
                }
                sinkView.bindTouchListeners();
                sinkView.inputEditText.setOnKeyListener(sinkView.inputHandler.getKeyListener());
                sinkView.inputEditText.removeTextChangedListener(sinkView.inputHandler.getTextWatcher());
                sinkView.inputEditText.addTextChangedListener(sinkView.inputHandler.getTextWatcher());
            }, 100);
        }

        @Override
        public void onMirrorStop() {
            MirrorLogger.debug3(TAG, "onMirrorStop");
            // hideLockView(true) shows the abort layout in its ready form. Listeners are cleared
            // from the surface view, not from a custom touchArea.
            sinkView.hideLockView(true);
            sinkView.surfaceView.setOnTouchListener(null);
            sinkView.surfaceView.setOnGenericMotionListener(null);
            sinkView.surfaceView.setOnDragListener(null);
            sinkView.inputEditText.setOnKeyListener(null);
            sinkView.inputEditText.removeTextChangedListener(sinkView.inputHandler.getTextWatcher());
        }
    }

    /**
     * channelExisted only decides whether a channel-created tracker step is logged on success.
     */
    public static class ChannelCallbackImpl implements DeviceChannelManager.ChannelCallback {

        public ChannelCallbackImpl(SinkView sinkView, boolean trusted) {
            this.sinkView = sinkView;
            channelExisted = trusted;
        }

        private final SinkView sinkView;
        private final boolean channelExisted;

        @Override
        public void onKeepFailed(int reason, boolean requestClose) {
            PointTracker.getInstance().moveToStep(8, "layer错误", false, "channel 创建失败" + reason);
            Mirror.runOnMainThread(() -> {
                SinkViewController.getInstance().onMainScreenDismissed(sinkView.deviceId);
                KeyboardShareController.getInstance().closeSocketConnection();
                sinkView.channelCallback = null;
            });
        }

        @Override
        public void onKeepSucceeded(Channel channel) {
            if (!channelExisted) {
                PointTracker.getInstance().moveToStep(8, "通道创建成功", true, "");
            }
            Mirror.runOnMainThread(() -> sinkView.sendShareKeyboard(channel));
        }

        @Override
        public void onChannelRelease(Channel channel, int type) {
            Mirror.runOnMainThread(() -> {
                SinkViewController.getInstance().onMainScreenClosed(sinkView.deviceId, type);
                sinkView.channelCallback = null;
            });
        }
    }
}
