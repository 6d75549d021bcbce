/*
 * Shows a mirrored video stream from a remote host inside a SurfaceView and sends the user's
 * touch, stylus, mouse and screen-lock events back to that host as messages. create() inflates the
 * layout and runs initViews, which sets up the wake lock, blurred background, surface callbacks
 * and loading spinner, and arms a 20-second timeout. surfaceCreated stores the surface and leads
 * to startMirror. startMirror only proceeds when a surface, a positive display id from
 * SinkPCController's ScreenConfig and a ready channel or group session all exist. It builds a
 * MirrorControlSink, starts it and consumes the display id. The sink's first-picture callback
 * reveals the content and attaches the input listeners, while sink errors, timeouts and host
 * failure states show the abort layout and tear connections down.
 */
package com.xiaomi.mirror.sinkpc;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.mirror.MediaMetaInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.CallbackHolder;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.HidMouseMessage;
import com.xiaomi.mirror.message.HidStylusMessage;
import com.xiaomi.mirror.message.HidTouchScreenMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.StateChangePCMessage;
import com.xiaomi.mirror.message.proto.ScreenCastPc;
import com.xiaomi.mirror.widget.LoadingLayout;
import com.xiaomi.mirrorcontrol.IMirrorCommon;
import com.xiaomi.mirrorcontrol.MirrorControlSink;

import app.lyra2.ChannelBinding;
import app.lyra2.DeviceChannelManager;
import app.mirror.util.AddressUtils;
import app.mirror.util.BuildSelector;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.MiplayUtils;
import app.mirror.util.WallpaperUtils;
import app.lyra3.LyraManager;
import app.mirror.share.DeviceDisplay;
import app.ui.MessageListener;
import app.ui.RemoteControlView;
import app.ui.ScreenConfig;
import app.ui.SinkKeyHolder;
import app.ui.StateChangeListener;
import app.ui.UserActionListener;
import business.BaseBusiness;
import mirror.display.DisplayManagerImpl;

/**
 * Acts as the MessageListener that the append view and the input listeners send through, and as
 * the StateChangeListener that SinkPCController is given in initViews, so host state updates
 * arrive in onStateChanged.
 */
public class SinkMacView extends RemoteControlView implements MessageListener, StateChangeListener {

    private static final String TAG = "SinkMacView";
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    /**
     * Kept in a field so onAttachedToWindow can register the same callback again when
     * surfaceHolder is null.
     */
    public SurfaceHolder.Callback surfaceCallback;
    public MirrorStateListener mirrorListener;
    /**
     * Assigned in surfaceCreated; while it is null, isReadyToMirror is false and startMirror
     * returns early.
     */
    public Surface mirrorSurface;
    /**
     * Looked up in onPause. When non-null, handleMessage and every state message are sent to it
     * through MessageManagerImpl.
     */
    public Terminal hostTerminal;
    public SinkPCController.SinkViewListener userCallback;
    public UserActionListener userActionListener;
    /**
     * Set to true in startMirror before the sink is built and cleared in stopConnections. It
     * decides whether surfaceCreated hands the new surface to the running sink or starts over, and
     * whether surfaceDestroyed releases the codec.
     */
    public boolean mirrorStarted;
    public View containerView;
    /**
     * Last non-zero container size seen by the global layout listener; it is only used to detect
     * that the size changed.
     */
    public int viewWidth;
    public int viewHeight;
    public PowerManager.WakeLock wakeLock;
    public final ScreenStateReceiver screenReceiver = new ScreenStateReceiver();
    public LinearLayout backgroundLayout;
    public LinearLayout abortLayout;
    public LoadingLayout loadingLayout;
    /**
     * Group session obtained in onPause; it counts as ready only while getState() returns 0, and
     * it is released and nulled in stopConnections.
     */
    public AdvConnectionReference advConnection;
    /**
     * Set through setChannel; when present it takes precedence over advConnection for readiness
     * and for the host address.
     */
    public Channel channel;
    public DeviceChannelManager.ChannelCallback mChannelListener;
    public MacAppendView appendView = null;

    /**
     * Size of the surface view read in updateLayoutSize, used by motionListener to turn hover
     * positions into fractions.
     */
    public int videoWidth;
    public int videoHeight;
    public boolean attached;
    /**
     * True for 5000 ms after onStart; while set, showAbort logs and returns without changing the
     * UI.
     */
    public boolean abortSuppressed;

    public ResetAbortRunnable resetAbortRunnable;

    public SinkMacView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The inflated root must be a SinkMacView, or the cast throws ClassCastException; initViews
     * must run before the view is used, because it assigns the child views that the other methods
     * use.
     */
    public static SinkMacView create(Context context,
                                         SinkPCController.SinkViewListener listener) {
        SinkMacView view = (SinkMacView) View.inflate(context, R.layout.sink_mac_layout, null);
        view.initViews(listener);
        return view;
    }

    @Override
    public void handleMessage(Message message) {
        // The host terminal wins over the channel; when neither is set the message is dropped
        // without any log.
        if (hostTerminal != null) {
            MessageManagerImpl.get().send(message, hostTerminal, null);
        } else if (channel != null){
            LyraManager.getInstance().sendMessage(channel, message);
        }
    }

    /**
     * The wake lock is created before setupSurface because surfaceCreated reads it. The global
     * layout listener installed there reads containerView, which is assigned further down; it only
     * fires on a later layout pass.
     */
    public final void initViews(SinkPCController.SinkViewListener listener) {
        PowerManager powerManager = Mirror.getApp().getPowerManager();
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on, not just keep it on.
        @SuppressLint("InvalidWakeLockTag")
            PowerManager.WakeLock tempWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SinkView:wakelock");
        wakeLock = tempWakeLock;

        abortLayout = (LinearLayout) findViewById(R.id.abort_layout);
        ((TextView) abortLayout.findViewById(R.id.txt_no_support)).setText(BuildSelector.selectByBuild(R.string.pc_conn_failed_mac_h, R.string.pc_conn_failed_mac_v));

        backgroundLayout = (LinearLayout) findViewById(R.id.background_layout);
        loadBackground();
        userCallback = listener;
        surfaceView = (SurfaceView) findViewById(R.id.sink_mac_surface_view);
        surfaceHolder = surfaceView.getHolder();
        setupSurface();
        // Clips the surface to a rounded rectangle with a 7 dp corner radius.
        surfaceView.setOutlineProvider(new RoundOutlineProvider(DeviceUtils2.dpToPx(Mirror.getApp(), 7f)));
        surfaceView.setClipToOutline(true);
        appendView = findViewById(R.id.append_view);
        appendView.setMessageSender(this);

        containerView = findViewById(R.id.mirror_container);

        loadingLayout = (LoadingLayout) findViewById(R.id.mirror_loading);
        // The loading layout is visible from the start; TimeoutRunnable only aborts while it is
        // still visible.
        loadingLayout.showLoading(true, "");

        findViewById(R.id.img_mirror_close)
                .setOnClickListener(v -> SinkPCController.getInstance().finishActivity());

        // Registered once here and unregistered in onStop.
        screenReceiver.register();
        SinkPCController.getInstance().setStateListener(this);
        updateLayoutPosition();
        timeoutTask = new TimeoutRunnable();
        // If no first frame has hidden the loading layout after 20000 ms, the timeout shows the
        // abort layout and stops connections.
        Mirror.getApp().getMainHandler().postDelayed(timeoutTask, 20000L);
        resetAbortRunnable = new ResetAbortRunnable();
    }

    /**
     * A non-null channel is enough by itself. Otherwise the group session must exist and report
     * state 0.
     */
    public final boolean isConnectionReady() {
        return channel != null
                || (advConnection != null
                && advConnection.getState() == 0);
    }

    /**
     * The display id must be positive. startMirror sets it to -1 after starting, so a second call
     * fails here until the controller supplies a new id.
     */
    public final boolean isReadyToMirror() {
        return mirrorSurface != null && SinkPCController.getInstance().getState().getDisplayId() > 0;
    }

    public final void loadBackground() {
        // The blurred wallpaper is produced on a named background task. It is then applied on the
        // main handler, because views may only be touched there; one drawable is shared by the
        // view and both layouts.
        Mirror.runNamedTask("SinkMacView", () -> {
            BitmapDrawable tempBitmap = WallpaperUtils.getBlurredWallpaper();
            Mirror.getApp().getMainHandler().post(() -> {
                setBackground(tempBitmap);
                abortLayout.setBackground(tempBitmap);
                backgroundLayout.setBackground(tempBitmap);
            });
        });
    }
    /**
     * Sends state value 2 to the host terminal. It is called from onDetachedFromWindow when the
     * controller does not keep the view.
     */
    public final void sendPauseState() {
        StateChangePCMessage stateMsg = MessageFactory.obtain(StateChangePCMessage.class);
        stateMsg.createStateChangeMessage(2);
        MessageManagerImpl.get().send(stateMsg, hostTerminal, null);
    }

    /**
     * Unlike handleMessage, this always targets hostTerminal and has no channel fallback.
     */
    public void notifyLock(boolean lock) {
        MirrorLogger.debug3(TAG, "notifyLock " + lock);
        StateChangePCMessage stateMsg = MessageFactory.obtain(StateChangePCMessage.class);
        if (lock) {
            stateMsg.createStateChangeMessage(ScreenCastPc.StateChange.State.SCREEN_LOCKED_VALUE);
        } else {
            stateMsg.createStateChangeMessage(ScreenCastPc.StateChange.State.SCREEN_UNLOCKED_VALUE);
        }
        MessageManagerImpl.get().send(stateMsg, hostTerminal, null);
    }

    /**
     * Sends state value 6. showMirrorContent calls it when a first frame arrives while the abort
     * layout is already showing.
     */
    public final void sendRecoverState() {
        StateChangePCMessage stateMsg = MessageFactory.obtain(StateChangePCMessage.class);
        stateMsg.createStateChangeMessage(6);
        MessageManagerImpl.get().send(stateMsg, hostTerminal, null);
    }

    public final void postStopConnections() {
        // Posting defers the teardown to the view's message queue, so it runs on the UI thread
        // after the current callback returns.
        post(this::stopConnections);
    }

    public final void postMirrorSurface(Surface surface) {
        post(() -> updateMirrorSurface(surface));
    }

    public final void setupSurface() {
        this.surfaceCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The lock is taken only when the main service exists and the screen is off, so an
                // already-lit screen is left alone.
                if (SinkMacView.this.wakeLock != null
                        && Mirror.getMainService() != null
                        && !DeviceUtils2.isScreenOn(Mirror.getApp())) {
                    SinkMacView.this.wakeLock.acquire();
                }
                SinkMacView.this.mirrorSurface = holder.getSurface();
                // While a mirror session is running, only the sink's output surface is swapped.
                // Otherwise onResume posts a fresh startMirror.
                if (mirrorStarted) {
                    postMirrorSurface(mirrorSurface);
                } else {
                    SinkMacView.this.onResume();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                MirrorLogger.debug3(TAG, "surfaceChanged: " + width + "x" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The codec is released only for a running session, since its output surface is
                // about to disappear.
                if (SinkMacView.this.mirrorStarted) {
                    releaseVideoCodec();
                }
                // The isHeld check keeps release from being called on a lock that was never
                // acquired.
                if (SinkMacView.this.wakeLock != null && SinkMacView.this.wakeLock.isHeld()) {
                    SinkMacView.this.wakeLock.release();
                }
            }
        };
        surfaceHolder.addCallback(surfaceCallback);
        // Runs on every layout pass but resizes only when the container size is positive and
        // different from the last one. For example, 0x0 followed by 1600x1000 triggers one update,
        // and later passes at 1600x1000 do nothing.
        getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int containWidth = containerView.getWidth();
            int containHeight = containerView.getHeight();
            if (containWidth > 0 && containHeight > 0
                    && (containWidth != viewWidth || containHeight != viewHeight)) {
                viewHeight = containHeight;
                viewWidth = containWidth;
                updateLayoutSize();
            }
        });
    }

    public final void releaseVideoCodec() {
        if (controlSink != null) {
            controlSink.releaseVideoCodec();
        }
    }

    /**
     * Letterboxes the surface inside the container at the configured aspect ratio. Take a
     * 2000x1200 container (ratio about 1.667): a ratio of 2.0 gives 2000x1000, a ratio of 1.6
     * gives (int)(1200*1.6)=1920x1200, and an exact float match fills the container.
     */
    public void updateLayoutSize() {
        View mirrorContainer = findViewById(R.id.mirror_container);
        int containerHeight = mirrorContainer.getMeasuredHeight();
        int containerWidth = mirrorContainer.getMeasuredWidth();
        float aspectRatio = SinkPCController.getInstance().getState().getEffectiveAspectRatio();
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        params.gravity = Gravity.CENTER;
        if (aspectRatio == containerWidth * 1.f / containerHeight) {
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        } else if (aspectRatio > containerWidth * 1.f / containerHeight) {
            params.width = containerWidth;
            params.height = (int) (containerWidth / aspectRatio);
        } else {
            params.width = (int) (containerHeight * aspectRatio);
            params.height = containerHeight;
        }
        surfaceView.setLayoutParams(params);
        // getWidth and getHeight report the last completed layout, so these values are read before
        // the new params above are laid out.
        videoWidth = surfaceView.getWidth();
        videoHeight = surfaceView.getHeight();
    }

    /**
     * Options are set only when the holder reports keys and both the key and IV arrays are
     * non-null; with no keys, the sink keeps its defaults. The key is passed under two option ids,
     * and each buffer is given as 16 bytes long.
     */
    public final void setAuthKeys() {
        boolean isSpSinkEnabled = SinkKeyHolder.hasKeys();
        byte[] keyData = SinkKeyHolder.getKey();
        byte[] ivData = SinkKeyHolder.getIv();
        if (isSpSinkEnabled && (keyData != null) && (ivData != null)) {
            Log.d(TAG, "setAuthKeys: has sink keys");
            controlSink.setMirrorSinkOption(41, keyData, 16);
            controlSink.setMirrorSinkOption(43, 3);
            controlSink.setMirrorSinkOption(7, keyData, 16);
            controlSink.setMirrorSinkOption(8, ivData, 16);
            controlSink.setMirrorSinkOption(9, 0);
            controlSink.setMirrorSinkOption(23, 1);
        }
    }

    /**
     * Mode 1 docks the append view on the left with the mirror container to its right, and mode 2
     * mirrors that. Any other mode hides the append view and clears both side rules so the
     * container fills the space.
     */
    public final void updateLayoutPosition() {
        RelativeLayout.LayoutParams appendLayoutParams =
                (RelativeLayout.LayoutParams) appendView.getLayoutParams();
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) findViewById(R.id.mirror_container).getLayoutParams();

        ScreenConfig config = SinkPCController.getInstance().getState();
        if (config.getDisplayMode() == 1) {
            // -1 is RelativeLayout.TRUE for verb-only rules such as parent alignment.
            appendLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            appendLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.append_view);
            lp.removeRule(RelativeLayout.LEFT_OF);
            appendView.setVisibility(View.VISIBLE);
        } else if (config.getDisplayMode() == 2) {
            appendLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            appendLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.append_view);
            lp.removeRule(RelativeLayout.RIGHT_OF);
            appendView.setVisibility(View.VISIBLE);
        } else {
            appendView.setVisibility(View.GONE);
            lp.removeRule(RelativeLayout.RIGHT_OF);
            lp.removeRule(RelativeLayout.LEFT_OF);
        }
        appendView.setLayoutParams(appendLayoutParams);
        appendView.setAppendPosition(config.getDisplayMode());
        findViewById(R.id.mirror_container).setLayoutParams(lp);
    }

    public final void startSink() {
        // Each call builds a new sink and overwrites controlSink, so this must only run once per
        // session, as startMirror ensures through isReadyToMirror.
        controlSink = new MirrorControlSink(new MirrorControlSink.SinkCallback() {
            @Override
            public void onSinkConnected() {

            }

            @Override
            public void onSinkDisconnected() {

            }

            @Override
            public void onSinkError(int whichError, int errorCode) {
                MirrorLogger.debug3(TAG, "onSinkError, what:" + whichError + ", extra:" + errorCode);
                // Error -5 is turned into key action 3 on the user action listener instead of an
                // abort. All other errors abort and tear down the session.
                if (whichError == -5) {
                    if (userActionListener != null) {
                        userActionListener.onKeyAction(3);
                    }
                } else {
                    showAbort();
                    postStopConnections();
                }
            }

            @Override
            public void onSinkInfo(int whatInfo, long wParam) {
                // The first decoded frame is the signal that hides the loading and background
                // layouts.
                if (whatInfo == IMirrorCommon.kSinkInfoFirstPicDisplay) {
                    MirrorLogger.debug3(TAG, "SINk_INFO_FIRST_PIC_DISPLAY");
                    showMirrorContent();
                }
            }

            @Override
            public void onSinkInfo(int whatInfo, long wParam, long lParam) {

            }
        });
        // Device quirks are applied before the fixed audio setup and options below.
        DeviceDisplay.applySinkQuirks(controlSink);
        controlSink.setSinkAudioInfo(48000, 16, 2, 3, 192000);

        // Must follow the sink's construction because it calls controlSink directly.
        setAuthKeys();

        controlSink.setMirrorSinkOption(32, TAG);
        controlSink.setLogManager(MiplayUtils.MiplayLogger.getInstance());
        // Option 19 is set to 1 only when DisplayManagerImpl allows P3 decoding.
        controlSink.setVideoSinkOption(19, DisplayManagerImpl.getInstance().isP3DecodeAllowed() ? 1 : 0);
        MirrorLogger.debug3(TAG, "set jitter buffer enable");
        controlSink.setMirrorSinkOption(45, 1);
        controlSink.setMirrorSinkOption(39, 200);
    }

    public void showAbort() {
        MirrorLogger.debug3(TAG, "showAbort!");
        if (abortSuppressed) {
            MirrorLogger.debug3(TAG, "notShowAbort!");
            return;
        }
        // Callers include background tasks and sink callbacks, so the visibility changes are
        // marshalled onto the main thread.
        Mirror.runOnMainThread(() -> {
            abortLayout.setVisibility(View.VISIBLE);
            backgroundLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            appendView.dismissPopups();
        });
    }

    public final void showMirrorContent() {
        Mirror.runOnMainThread(() -> {
            // Clearing the flag stops a pending timeout from aborting; the runnable stays queued
            // but does nothing.
            timeoutTask.active = false;
            // A frame that arrives after an abort does not restore the picture. The host is sent
            // the recover state, and the input listeners stay detached.
            if (abortLayout.getVisibility() == View.VISIBLE) {
                MirrorLogger.error3(TAG, "showAbort timeout is showing!");
                sendRecoverState();
                return;
            }
            // The listener is fired once and then dropped, so later first frames do not notify it
            // again.
            if (userCallback != null) {
                userCallback.onSinkViewEvent();
                userCallback = null;
            }
            abortLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            backgroundLayout.setVisibility(View.GONE);
            // Input forwarding starts only here, so no touches reach the host before the first
            // frame is shown.
            surfaceView.setOnTouchListener(touchListener);
            surfaceView.setOnGenericMotionListener(motionListener);
        });
    }

    @Override
    public void onStateChanged(ScreenCastPc.StateChange stateChange) {
        // States 0 and 1 toggle the background, 2 requests key action 3, 5 aborts, 3 applies host
        // settings and 4 carries a new resolution.
        switch (stateChange.getState().getNumber()) {
            case 0:
                backgroundLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                backgroundLayout.setVisibility(View.GONE);
                break;
            case 2:
                if (userActionListener != null) {
                    userActionListener.onKeyAction(3);
                }
                break;
            case 5:
                MirrorLogger.debug3(TAG, "onConfigChange CONNECTION_FAILED_VALUE");
                showAbort();
                postStopConnections();
                break;
            case 3:
                int dockerStatus = stateChange.getSettingInfo().getDockerStatusValue();
                ScreenConfig config = SinkPCController.getInstance().getState();
                // Docker status is used directly as the display mode (1 left, 2 right, else
                // hidden). Relayout happens only when it changes.
                if (dockerStatus != config.getDisplayMode()) {
                    config.setDisplayMode(dockerStatus);
                    updateLayoutPosition();
                }
                int offset = stateChange.getSettingInfo().getProjectStatusValue();
                // A changed project status becomes the new display offset and dismisses the user
                // action listener.
                if (offset != config.getDisplayOffset()) {
                    config.setDisplayOffset(offset);
                    if (userActionListener != null) {
                        userActionListener.onDismiss();
                    }
                }
                boolean isAudioEnabled = stateChange.getSettingInfo().getUsePcAudio();
                if (isAudioEnabled != config.isEnabled()) {
                    config.setEnabled(isAudioEnabled);
                }
                break;
            case 4:
                config = SinkPCController.getInstance().getState();
                // A zero height is skipped to avoid dividing by zero; for example, 1920x1080 gives
                // a ratio of about 1.778 and resizes the surface.
                if (stateChange.getResolutionHeight() != 0) {
                    config.setAspectRatio(
                            stateChange.getResolutionWidth() * 1.f / stateChange.getResolutionHeight());
                    updateLayoutSize();
                }
                break;
            default:
                break;
        }
    }

    public final void startMirror() {
        // Ready-to-mirror is checked first and connection readiness second; both return quietly so
        // a later surfaceCreated, onResume or controller refresh can retry.
        if (!isReadyToMirror()) {
            MirrorLogger.debug3(TAG, "startMirror-> return. mSurface:"
                    + mirrorSurface + ", mAdvConnectionReference:"
                    + (advConnection != null ? advConnection.getState()
                    : null) + ", mPort:" + SinkPCController.getInstance().getState().getDisplayId());
            return;
        }
        if (!isConnectionReady()) {
            MirrorLogger.debug3(TAG, "startMirror-> return. mAdvConnectionReference:"
                    + (advConnection != null ? advConnection.getState() : null));
            return;
        }
        MirrorLogger.info3(TAG, "startMirror-> mMirrorStarted:" + mirrorStarted);
        // Set before the host address is known. If no address is found, the method returns with
        // mirrorStarted true and the sink built but not started, and stopConnections still closes
        // it.
        mirrorStarted = true;
        startSink();
        String hostAddress = null;
        // The channel's address is preferred; a terminal address is used only when there is no
        // channel.
        if (channel != null) {
            hostAddress = channel.getChannelInfo().getAddress();
        } else if (hostTerminal != null && hostTerminal.getAddress() != null) {
            hostAddress = hostTerminal.getAddress().getHostAddress();
        } else {
            MirrorLogger.error3(TAG, "host address null!");
            return;
        }
        // The address is masked before logging; the channel id is logged as -1 when there is no
        // channel.
        MirrorLogger.info3(TAG, "host address:" + AddressUtils.maskAddress(hostAddress) + ", channelId:"
                + (channel == null ? -1 : channel.getChannelId()));
        MediaMetaInfo mediaInfo = MediaMetaInfo.createAudioVideo(MirrorMetaInfo.AudioDesc.MIX,
                MirrorMetaInfo.VideoDesc.MAIN, "",
                MirrorMetaInfo.DeviceType.PAD, MirrorMetaInfo.DeviceType.IOS_MAC,
                (channel == null ? "" : channel.getDeviceId()));
        controlSink.startMirror(mediaInfo, hostAddress,
                SinkPCController.getInstance().getState().getDisplayId(),
                DisplayManagerImpl.getInstance().isHevcDecodeAllowed(),
                mirrorSurface);
        // Consumes the display id so isReadyToMirror blocks another start until the controller
        // sets a new one.
        SinkPCController.getInstance().getState().setDisplayId(-1);
        setFeatureEnabled(true);
        if (mirrorListener != null) {
            mirrorListener.onMirrorStart();
        }
    }

    /**
     * Opens a 5000 ms window in which showAbort is ignored. Removing the pending reset first
     * restarts the window instead of letting an older reset end it early.
     */
    @Override
    public void onStart() {
        abortSuppressed = true;
        Mirror.getApp().getMainHandler().removeCallbacks(resetAbortRunnable);
        Mirror.getApp().getMainHandler().postDelayed(resetAbortRunnable, 5000);
    }

    public final void stopConnections() {
        Log.i(TAG, "stopConnections");
        if (mirrorStarted) {
            // The sink is captured in a local before the background task runs, so a later
            // reassignment of controlSink cannot redirect the close.
            MirrorControlSink sink = controlSink;
            Mirror.runNamedTask("close_pc_sink_view", () -> {
                setFeatureEnabled(false);
                if (sink != null) {
                    sink.closeMirror();
                }
            });
            // Cleared right away rather than after the background close, so a following
            // surfaceCreated takes the restart path.
            mirrorStarted = false;
        }
        if (advConnection != null) {
            advConnection.release();
            advConnection = null;
        }
        // The listener installed in onAttachedToWindow shows the abort layout and detaches touch
        // input; it is null after detach.
        if (mirrorListener != null) {
            mirrorListener.onMirrorStop();
        }
    }

    @Override
    public void onStop() {
        screenReceiver.unregister();
        appendView.dismissPopups();
    }

    public final void updateMirrorSurface(Surface surface) {
        MirrorLogger.debug3(TAG, "updateMirrorSurface");
        if (controlSink != null) {
            controlSink.updateMirrorSurface(surface);
        }
    }

    @Override
    public void onPause() {
        // Finds the host terminal and opens a group session to it, then waits up to 8000 ms in the
        // background. A terminal left from an earlier call is kept when the manager is missing.
        ConnectionManagerImpl connMgr = ConnectionManagerImpl.getInstance();
        if (connMgr != null) {
            hostTerminal = connMgr.findPcTerminal();
        } else {
            MirrorLogger.error3(TAG, "keep connection pc terminal is null!");
        }
        if (hostTerminal == null) {
            MirrorLogger.debug3(TAG, "requestAdvConnection terminal is null");
            showAbort();
            return;
        }
        // An existing session is left as is, so repeated calls do not open a second one.
        if (advConnection != null) {
            MirrorLogger.error3(TAG, "PC terminal, mAdvConnectionReference not null, adv:"
                    + hostTerminal.hasSecondaryFlag() + ", basic:" + hostTerminal.hasPrimaryFlag());
            return;
        }
        surfaceView.setVisibility(View.VISIBLE);
        // connMgr can still be null when the terminal came from an earlier call, and that case is
        // treated as a failed request.
        advConnection = connMgr != null ? connMgr.getGroupSession(hostTerminal) : null;
        if (advConnection == null) {
            MirrorLogger.debug3(TAG, "requestAdvConnection null");
            showAbort();
            return;
        }
        AdvConnectionReference connection = advConnection;
        // The local copy keeps the wait bound to this session even if advConnection is released
        // and nulled meanwhile; a non-zero result after the wait means the session did not become
        // ready.
        Mirror.runNamedTask("SinkPCView-keepConnection", () -> {
            if (connection.awaitState(8000L) != 0) {
                MirrorLogger.debug3(TAG, "requestAdvConnection wait 8000L timeout!");
                showAbort();
            }
        });
        advConnection.attachCallback(new CallbackHolder.CodeListener() {
            @Override
            public void onSuccess() {
                MirrorLogger.debug3(TAG, "requestAdvConnection onSuccess");
                // On success the controller refreshes its view, which is expected to lead back to
                // startMirror once the state is 0.
                SinkPCController.getInstance().refreshView();
            }

            @Override
            public void onError(int code) {
                MirrorLogger.debug3(TAG, "requestAdvConnection onFailure " + code);
                showAbort();
            }
        });
    }

    @Override
    public void onResume() {
        Log.d(TAG, "postStartMirror: wakeup if need");
        if (Mirror.getMainService() != null) {
            Mirror.getMainService().getDeviceStatusManager().checkScreenInteractive();
        }
        // Posted rather than called, so the start runs after the current surface or lifecycle
        // callback finishes.
        post(SinkMacView.this::startMirror);
    }

    /**
     * Returns the view to its loading state and arms a new 20-second timeout. The previous timeout
     * is disarmed through its flag rather than removed from the handler.
     */
    @Override
    public void onRelease() {
        loadingLayout.setVisibility(View.VISIBLE);
        abortLayout.setVisibility(View.GONE);
        backgroundLayout.setVisibility(View.GONE);
        if (timeoutTask != null) {
            timeoutTask.active = false;
        }
        timeoutTask = new TimeoutRunnable();
        Mirror.getApp().getMainHandler().postDelayed(timeoutTask, 20000L);
    }

    @Override
    public boolean getAttached() {
        return attached;
    }

    @Override
    public void setDisplayMode(int mode) {
        appendView.switchMode(mode);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        MirrorLogger.debug3(TAG, "onAttachedToWindow");
        // A new listener is created on each attach; onDetachedFromWindow nulls it.
        mirrorListener = new MirrorStateListener() {
            @Override
            public void onMirrorStart() {
                MirrorLogger.debug3(TAG, "onMirrorStart");
            }

            @Override
            public void onMirrorStop() {
                MirrorLogger.debug3(TAG, "onMirrorStop");
                showAbort();
                surfaceView.setOnTouchListener(null);
            }
        };
        attached = true;
        // Only needed when the holder was cleared, since initViews already registered the
        // callback.
        if (surfaceHolder == null) {
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(surfaceCallback);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MirrorLogger.debug3(TAG, "onDetachedFromWindow");
        attached = false;
        // When the controller does not keep the view, the host gets the pause state and the
        // session is torn down. The teardown is posted, so it runs after mirrorListener is nulled
        // below and onMirrorStop is not called.
        if (!SinkPCController.getInstance().releaseView()) {
            sendPauseState();
            postStopConnections();
        }
        mirrorListener = null;
        // Both delayed runnables are removed so neither fires against a detached view.
        Mirror.getApp().getMainHandler().removeCallbacks(timeoutTask);
        Mirror.getApp().getMainHandler().removeCallbacks(resetAbortRunnable);
    }

    /**
     * Stores the channel even when null, which makes handleMessage and isConnectionReady depend on
     * it. For a non-null channel it asks the device's binding to keep the channel alive.
     */
    @Override
    public void setChannel(Channel channel) {
        this.channel = channel;
        if (channel != null) {
            BaseBusiness business = Mirror.getApp().getCapabilityManager();
            if (business != null) {
                ChannelBinding channelBinding = business.getDevice(channel.getDeviceId());
                // The no-op callback is created once and reused across calls.
                if (mChannelListener == null) {
                    mChannelListener = new DeviceChannelManager.ChannelCallback() {
                        @Override
                        public void onKeepSucceeded(Channel channel) {
                        }

                        @Override
                        public void onKeepFailed(int reason, boolean isNeedGc) {
                        }

                        @Override
                        public void onChannelRelease(Channel channel, int reason) {
                        }
                    };
                }
                MirrorLogger.debug3(TAG, "keepChannel by SinkPCView. deviceId:" + channel.getDeviceId());
                if (channelBinding != null) {
                    channelBinding.keepChannel(mChannelListener);
                }
            }
        }
    }

    @Override
    public void setHeightChange(float change) {
        // A change of 1 or more shows the append view, a change between 0 and 1 hides it, and zero
        // or negative changes leave it as it is.
        if (change >= 1.0f) {
            appendView.setVisibility(View.VISIBLE);
        } else if (change > 0f) {
            appendView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setOnUserActionListener(UserActionListener uListener) {
        // Also passed on to the append view when it exists.
        userActionListener = uListener;
        if (appendView != null) {
            appendView.setOnUserActionListener(uListener);
        }
    }

    /**
     * Only pointer 0's tool type is checked. Fingers become touchscreen messages; mouse input
     * becomes a mouse message; every other tool, such as a stylus or eraser, becomes a stylus
     * message. Positions are fractions of the view size, so x=480 on a 1920-wide view is sent as
     * 0.25. Every event is consumed.
     */
    public final OnTouchListener touchListener = (view, event) -> {
        int actualHeight = view.getHeight();
        int actualWidth = view.getWidth();
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            HidTouchScreenMessage message = MessageFactory.obtain(HidTouchScreenMessage.class);
            HidTouchScreenMessage.parse(event, message, actualWidth, actualHeight);
            handleMessage(message);
        } else if (event.getToolType(0) != MotionEvent.TOOL_TYPE_MOUSE) {
            HidStylusMessage message = MessageFactory.obtain(HidStylusMessage.class);
            message.setX(event.getX() / actualWidth);
            message.setY(event.getY() / actualHeight);
            // Down, move and up map to flags 2, 1 and 4; other actions, such as cancel, are sent
            // without a flag being set here.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    message.setFlag(2);
                    break;
                case MotionEvent.ACTION_MOVE:
                    message.setFlag(1);
                    break;
                case MotionEvent.ACTION_UP:
                    message.setFlag(4);
                    break;
                default:
                    break;
            }
            handleMessage(message);
        } else {
            HidMouseMessage mouseMessage = MessageFactory.obtain(HidMouseMessage.class);
            mouseMessage.setX(event.getX() / actualWidth);
            mouseMessage.setY(event.getY() / actualHeight);
            HidMouseMessage.parse(mouseMessage, event);
            handleMessage(mouseMessage);
        }
        return true;
    };

    /**
     * Handles scroll and hover from fingers and mice. Scroll carries button flag 1024 with both
     * axis values. Hover carries flag 2048 with positions divided by videoWidth and videoHeight
     * rather than the view size. Other tool types are consumed without being sent.
     */
    public final OnGenericMotionListener motionListener = (view, event) -> {
        Log.d(TAG, "onGenericMotion: " + event);
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            HidMouseMessage mouseMessage = MessageFactory.obtain(HidMouseMessage.class);
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                float y = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                float x = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                mouseMessage.setButton_flag(1024);
                mouseMessage.setScrollX(x);
                mouseMessage.setScrollY(y);
                handleMessage(mouseMessage);
            }
            if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER
                    || event.getAction() == MotionEvent.ACTION_HOVER_MOVE
                    || event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                mouseMessage.setButton_flag(2048);
                mouseMessage.setX(event.getX() / videoWidth);
                mouseMessage.setY(event.getY() / videoHeight);
                handleMessage(mouseMessage);
            }
        }

        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            HidMouseMessage mouseMessage = MessageFactory.obtain(HidMouseMessage.class);
            if ((event.getAction() == MotionEvent.ACTION_HOVER_ENTER)
                    || (event.getAction() == MotionEvent.ACTION_HOVER_MOVE)
                    || (event.getAction() == MotionEvent.ACTION_HOVER_EXIT)) {
                mouseMessage.setButton_flag(2048);
                mouseMessage.setX(event.getX() / videoWidth);
                mouseMessage.setY(event.getY() / videoHeight);
                handleMessage(mouseMessage);
            }
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                float y = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                float x = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                mouseMessage.setButton_flag(1024);
                mouseMessage.setScrollX(x);
                mouseMessage.setScrollY(y);
                handleMessage(mouseMessage);
            }
        }
        return true;
    };

    /**
     * App-side (sink) screen lock and unlock monitoring
     */
    public class ScreenStateReceiver extends BroadcastReceiver {

        public ScreenStateReceiver() {
        }

        /**
         * Listens for ACTION_USER_PRESENT, which fires after the keyguard is dismissed, and for
         * ACTION_SCREEN_OFF.
         */
        public void register() {
            IntentFilter intent = new IntentFilter(Intent.ACTION_USER_PRESENT);
            intent.addAction(Intent.ACTION_SCREEN_OFF);
            Mirror.getApp().registerReceiver(this, intent);
        }

        public void unregister() {
            Mirror.getApp().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if (TextUtils.equals(intentAction, Intent.ACTION_USER_PRESENT)) {
                // Send unlocked status to PC
                notifyLock(false);
            } else if (TextUtils.equals(intentAction, Intent.ACTION_SCREEN_OFF)) {
                // Transmit screen lock status to PC
                notifyLock(true);
            }
        }
    }

    /**
     * The outline takes its size from the view's global visible rect, so a partly clipped view
     * gets an outline the size of the visible part, placed at the view's origin.
     */
    public static class RoundOutlineProvider extends ViewOutlineProvider {

        public final float cornerRadius;

        public RoundOutlineProvider(float cornerRadius) {
            this.cornerRadius = cornerRadius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            outline.setRoundRect(new Rect(0, 0, rect.right - rect.left, rect.bottom - rect.top), cornerRadius);
        }
    }

    /**
     * Replaced in onRelease; the previous instance is disarmed through its active flag.
     */
    public TimeoutRunnable timeoutTask;

    /**
     * Connection timeout while loading
     */
    public class TimeoutRunnable implements Runnable {
        /**
         * Cleared to disarm a timeout that is already queued, without needing the handler to
         * remove it.
         */
        public boolean active = true;

        @Override
        public void run() {
            // Both conditions must hold: the loading layout still showing and this instance not
            // disarmed.
            if (loadingLayout.getVisibility() == View.VISIBLE && active) {
                Log.d(TAG, "run: timeout reached");
                showAbort();
                postStopConnections();
            }
        }
    }

    /**
     * Posted 5000 ms after onStart to end the window in which showAbort is ignored.
     */
    public class ResetAbortRunnable implements Runnable {
        @Override
        public void run() {
            abortSuppressed = false;
        }
    }

    /**
     * onMirrorStart is called at the end of a successful startMirror, and onMirrorStop at the end
     * of stopConnections.
     */
    public interface MirrorStateListener {
        void onMirrorStart();

        void onMirrorStop();
    }
}
