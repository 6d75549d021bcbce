/*
 * Shows a PC's screen cast on this pad and sends the user's finger, mouse and stylus input back to
 * the PC as HID messages. createView inflates the layout, and init wires up the surface, overlays,
 * screen receiver, connection listener and a loading timeout. When the surface is created or
 * onResume runs, startMirror is posted; it needs a surface, a positive display id, and either a
 * channel or an advanced connection in state 0. The first decoded picture hides the loading
 * overlay and attaches the input listeners. Group updates, sink errors, controller state changes
 * and the timeout all lead to showAbort plus postStopMirror, and handleMessage sends input to
 * pcTerminal or, failing that, to channel.
 */
package com.xiaomi.mirror.sinkpc;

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
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.mirror.MediaMetaInfo;
import com.xiaomi.mirror.MirrorCallbackExt;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.CallbackHolder;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.TerminalGroup;
import com.xiaomi.mirror.connection.GroupListener;
import com.xiaomi.mirror.connection.AdvConnectionReference;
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

import idm.AccountGroupInfo;

import app.mirror.share.DeviceDisplay;

import app.ui.RemoteControlView;
import app.ui.MessageListener;
import app.ui.StateChangeListener;
import app.ui.UserActionListener;
import app.ui.ScreenConfig;

import app.lyra2.ChannelBinding;
import app.lyra2.DeviceChannelManager;

import app.mirror.util.FusionUtils;
import app.mirror.util.BuildSelector;
import app.mirror.util.AddressUtils;
import app.mirror.util.MiplayUtils.MiplayLogger;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.WallpaperUtils;

import business.BaseBusiness;

import mirror.display.DisplayManagerImpl;

import app.lyra3.LyraManager;

/**
 * Mirror sink view for a PC source, and the listener for the controller's state-change and message
 * callbacks; every overlay change is made on the main thread.
 */
public class SinkPCView extends RemoteControlView implements MessageListener, StateChangeListener {

    private static final String TAG = "SinkPCView";
    /**
     * Delay in milliseconds before AbortTimeoutTask checks whether the view is still loading:
     * 20000 ms, so 20 seconds.
     */
    private static final int MSG_ABORT_TIMEOUT_TIME = 20000;
    /**
     * Length in milliseconds of the window after onStart in which showAbort does nothing.
     */
    private static final int MSG_CLEAR_ABORT_DELAY = 5000;
    /**
     * Chooses the message type from the tool type of pointer 0 only. A finger gives a touchscreen
     * message, a mouse gives a mouse message, and any other tool (stylus, eraser or unknown) gives
     * a stylus message. Every branch returns true, so the event is always consumed.
     */
    public final View.OnTouchListener mTouchListener = (v, event) -> {
        int viewHeight = v.getHeight();
        int viewWidth = v.getWidth();
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            HidTouchScreenMessage hidTouchScreenMessage = MessageFactory.obtain(HidTouchScreenMessage.class);
            HidTouchScreenMessage.parse(event, hidTouchScreenMessage, viewWidth, viewHeight);
            handleMessage(hidTouchScreenMessage);
            return true;
        } else if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            HidMouseMessage hidMouseMessage = MessageFactory.obtain(HidMouseMessage.class);
            // Mouse and stylus coordinates are sent as fractions of the view size, not as pixels:
            // for example, x=540 in a 1080-wide view is sent as 0.5.
            hidMouseMessage.setX(event.getX() / viewWidth);
            hidMouseMessage.setY(event.getY() / viewHeight);
            HidMouseMessage.parse(hidMouseMessage, event);
            handleMessage(hidMouseMessage);
            return true;
        } else {

            // Pad Control PC support stylus signal
            HidStylusMessage hidStylusMessage = MessageFactory.obtain(HidStylusMessage.class);
            hidStylusMessage.setX(event.getX() / viewWidth);
            hidStylusMessage.setY(event.getY() / viewHeight);
            hidStylusMessage.setPressure(event.getPressure());
            hidStylusMessage.setOrientation(event.getAxisValue(MotionEvent.AXIS_ORIENTATION));
            hidStylusMessage.setTilt(event.getAxisValue(MotionEvent.AXIS_TILT));
            // Down sets flag 2, move sets 1 and up sets 4. Any other action, such as cancel, makes
            // no setFlag call before the message is sent.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    hidStylusMessage.setFlag(2);
                    break;
                case MotionEvent.ACTION_MOVE:
                    hidStylusMessage.setFlag(1);
                    break;
                case MotionEvent.ACTION_UP:
                    hidStylusMessage.setFlag(4);
                    break;
            }
            Log.d(TAG, "stylus touch: " + hidStylusMessage);
            handleMessage(hidStylusMessage);
            return true;
        }
    };
    /**
     * Forwards stylus hover only. It returns false for every other tool or action, so the view's
     * default generic-motion handling still runs for them.
     */
    public final View.OnGenericMotionListener mHoverListener = (v, event) -> {
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS &&
                (event.getAction() == MotionEvent.ACTION_HOVER_ENTER ||
                        event.getAction() == MotionEvent.ACTION_HOVER_MOVE ||
                        event.getAction() == MotionEvent.ACTION_HOVER_EXIT)) {
            // Pad Control PC support stylus hover signal
            HidStylusMessage hidStylusMessage = MessageFactory.obtain(HidStylusMessage.class);
            hidStylusMessage.setOrientation(0f);
            hidStylusMessage.setTilt(0f);
            hidStylusMessage.setPressure(0f);
            hidStylusMessage.setX(event.getX() / v.getWidth());
            hidStylusMessage.setY(event.getY() / v.getHeight());
            // Hover enter maps to 8 and move to 16; the next line turns exit into 32.
            int flag = event.getAction() == MotionEvent.ACTION_HOVER_MOVE ? 16 : 8;
            flag = event.getAction() == MotionEvent.ACTION_HOVER_EXIT ? 32 : flag;
            hidStylusMessage.setFlag(flag);
            Log.d(TAG, "stylus in range: " + hidStylusMessage);
            handleMessage(hidStylusMessage);
            return true;
        }
        return false;
    };
    /**
     * The PC peer that HID and state messages are addressed to. It is set by the first PC-like
     * terminal seen in a group update, or by onPause.
     */
    public Terminal pcTerminal;
    /**
     * Lyra channel used when no pcTerminal is known. It also supplies the host address and device
     * id for startMirror.
     */
    public Channel channel;
    public final ScreenReceiver screenReceiver = new ScreenReceiver();
    public View contentView;
    public View backButton;
    public SurfaceHolder surfaceHolder;
    public SurfaceView surfaceView;
    public LinearLayout abortLayout;
    public LinearLayout maskLayout;
    public LoadingLayout loadingLayout;
    /**
     * Side panel placed left or right of the content by updateAppendLayout. It also gets this view
     * as its message sender.
     */
    public PcAppendView appendView = null;
    public UserActionListener userActionListener;
    public AdvConnectionReference advConnection;
    public PowerManager.WakeLock wakeLock;
    public SurfaceHolder.Callback surfaceCallback;
    /**
     * Last non-zero content size seen by the global-layout listener, so the surface is only
     * re-fitted when the size really changes.
     */
    public int lastWidth;
    public int lastHeight;
    public Surface surface;
    /**
     * Single keep-alive callback given to keepChannel in setChannel. The same instance must be
     * passed to releaseChannel on detach.
     */
    public DeviceChannelManager.ChannelCallback channelListener;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; reported by getAttached.
     */
    public boolean attached;
    /**
     * One-shot callback, fired and then cleared when the first picture is shown.
     */
    public SinkPCController.SinkViewListener sinkCallback;
    public MirrorStateListener mirrorListener;
    /**
     * True from startMirror until stopMirrorSession. It decides whether surfaceCreated starts a
     * session or only swaps the surface.
     */
    public boolean mirrorStarted;
    public AbortTimeoutTask abortTimeoutTask;
    /**
     * While true, showAbort returns early. onStart sets it and ClearSuppressTask clears it
     * MSG_CLEAR_ABORT_DELAY later.
     */
    public boolean abortSuppressed;
    public ClearSuppressTask clearSuppressTask;
    /**
     * Watches the connection group for the PC leaving or changing. Only the member-updated and
     * group-exited callbacks change any state; the others just log.
     */
    public final GroupListener connectionListener = new GroupListener() {
        @Override
        public void onGroupJoined(TerminalGroup group) {
            Log.d(TAG, "onGroupJoined, state:" + group);
        }

        @Override
        public void onLocalChanged(MirrorCallbackExt state, Terminal terminal) {
            Log.d(TAG, "onGroupJoinFailed, groupInfo:" + state + ", terminal:" + terminal);
        }

        @Override
        public void onTerminalJoined(TerminalGroup group, Terminal terminal) {
            Log.d(TAG, "onGroupJoinTobeConfirmed, group:" + group + ", terminal:" + terminal);
        }

        @Override
        public void onGroupMemberUpdated(int msgType, TerminalGroup group, Terminal terminal) {
            Log.d(TAG, "onGroupMemberUpdated, state:" + msgType + ", terminal is pc:" + (terminal == null ? null : terminal.isPcLike()));

            if (terminal == null) {
                return;
            }

            if (!terminal.isPcLike()) {
                return;
            }

            // The first PC-like terminal is latched, and updates about any other PC are ignored
            // after that.
            if (pcTerminal == null) {
                pcTerminal = terminal;
            } else if (!pcTerminal.equals(terminal)) {
                return;
            }

            // For type 3, the session resumes only when the terminal has both flags; with either
            // flag missing it aborts. Type 2 always aborts.
            if (msgType == 3) {
                if (terminal.hasSecondaryFlag() && terminal.hasPrimaryFlag()) {
                    MirrorLogger.debug3(TAG, "onGroupMemberUpdate");
                    onResume();
                } else {
                    MirrorLogger.debug3(TAG, "onGroupMemberUpdate, isAdv:" + terminal.hasSecondaryFlag() + ", isBasic:" + terminal.hasPrimaryFlag());
                    showAbort();
                    postStopMirror();
                }
            } else if (msgType == 2) {
                MirrorLogger.debug3(TAG, "onGroupMemberUpdate STATE_MEMBER_EXIT");
                showAbort();
                postStopMirror();
            }
        }

        @Override
        public void onGroupExited(TerminalGroup group) {
            // An exit is ignored only when the group's connection is an AccountGroupInfo whose
            // device is known and not PC-like. A null group, any other connection type, or a null
            // device still aborts.
            if (group != null && group.getConnection() instanceof AccountGroupInfo) {
                Terminal terminal = ((AccountGroupInfo) group.getConnection()).getDevice();
                if (terminal != null && !terminal.isPcLike()) {
                    return;
                }
            }
            Log.d(TAG, "onGroupExited, group:" + group);
            showAbort();
            postStopMirror();
        }
    };

    public SinkPCView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates the pc layout, whose root must be a SinkPCView, and calls init before returning it.
     * This is the intended way to build the view.
     */
    public static SinkPCView createView(Context context, SinkPCController.SinkViewListener callback) {
        SinkPCView view = (SinkPCView) View.inflate(context, R.layout.screen_cast_pc, null);
        view.init(context, callback);
        return view;
    }

    /**
     * Tells the PC the state value 2. It is sent when the view detaches without the controller
     * keeping it.
     */
    private void sendStateStopped() {
        final StateChangePCMessage msg = MessageFactory.obtain(StateChangePCMessage.class);
        msg.createStateChangeMessage(2);
        MessageManagerImpl.get().send(msg, pcTerminal, null);
    }

    /**
     * Sends state value 6 to the PC. showMirrorView uses it when a first picture arrives after the
     * abort overlay is already up.
     */
    private void sendStateDisconnected() {
        final StateChangePCMessage msg = MessageFactory.obtain(StateChangePCMessage.class);
        msg.createStateChangeMessage(6);
        MessageManagerImpl.get().send(msg, pcTerminal, null);
    }

    /**
     * View.post runs stopMirrorSession on the UI thread after the current callback. This matters
     * because sink callbacks and the connection-await task call it from other threads.
     */
    private void postStopMirror() {
        post(this::stopMirrorSession);
    }

    /**
     * Frees only the decoder while the session keeps going, so a later surfaceCreated can hand a
     * new surface to the same sink.
     */
    private void releaseVideoCodec() {
        if (controlSink != null) {
            controlSink.releaseVideoCodec();
        }
    }

    /**
     * Reads the display mode from the controller state. Mode 1 puts the append view on the left
     * with the content to its right, mode 2 puts it on the right, and any other value hides it and
     * drops both relative rules from the content.
     */
    private void updateAppendLayout() {
        RelativeLayout.LayoutParams appendLayoutParams = (RelativeLayout.LayoutParams) appendView.getLayoutParams();
        RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.pc_content_layout).getLayoutParams();

        ScreenConfig cfg = SinkPCController.getInstance().getState();

        if (cfg.getDisplayMode() == 1) {
            appendLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            // Each branch removes the opposite rule, so switching from mode 1 to mode 2 never
            // leaves both RIGHT_OF and LEFT_OF on the content.
            appendLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            contentLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.pc_append_view);    // add component in left
            contentLayoutParams.removeRule(RelativeLayout.LEFT_OF);
            appendView.setVisibility(View.VISIBLE);
        } else if (cfg.getDisplayMode() == 2) {
            appendLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            appendLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            contentLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.pc_append_view);  // add component in right
            contentLayoutParams.removeRule(RelativeLayout.RIGHT_OF);
            appendView.setVisibility(View.VISIBLE);
        } else {
            appendView.setVisibility(View.GONE);

            contentLayoutParams.removeRule(RelativeLayout.RIGHT_OF);
            contentLayoutParams.removeRule(RelativeLayout.LEFT_OF);
        }

        appendView.setLayoutParams(appendLayoutParams);
        appendView.setAppendPosition(cfg.getDisplayMode());

        findViewById(R.id.pc_content_layout).setLayoutParams(contentLayoutParams);
    }

    /**
     * Called from the sink's first-picture callback, so every step is moved to the main thread.
     */
    private void showMirrorView() {
        Mirror.runOnMainThread(() -> {
            // The first frame disables the pending loading timeout. The runnable stays posted but
            // does nothing once enabled is false.
            abortTimeoutTask.enabled = false;
            // If the abort overlay is already visible, the session is reported as disconnected and
            // the overlays and input listeners are left as they are.
            if (abortLayout.getVisibility() == View.VISIBLE) {
                MirrorLogger.error3(TAG, "showAbort timeout is showing!");
                sendStateDisconnected();
                return;
            }
            if (sinkCallback != null) {
                sinkCallback.onSinkViewEvent();
                sinkCallback = null;
            }
            abortLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            maskLayout.setVisibility(View.GONE);
            // Input is only forwarded once a picture is shown; touches before the first frame
            // reach no listener.
            surfaceView.setOnTouchListener(mTouchListener);
            surfaceView.setOnGenericMotionListener(mHoverListener);
        });
    }

    /**
     * Starts a session only when all preconditions hold, and otherwise returns quietly so a later
     * onResume or surfaceCreated can try again. It is always posted, so it runs on the UI thread.
     */
    private void startMirror() {
        // A display id of 0 or less means none is available. It is reset to -1 after every start,
        // so a second call returns here until the controller supplies a new id.
        if (surface == null || SinkPCController.getInstance().getState().getDisplayId() <= 0) {
            MirrorLogger.debug3(TAG, "startMirror-> return. mSurface:" + surface +
                    ", mAdvConnectionReference:" + (advConnection != null ? Integer.valueOf(advConnection.getState()) : null)
                    + ", mPort:" + SinkPCController.getInstance().getState().getDisplayId());
            return;
        }

        // Without a channel, the advanced connection must exist and report state 0 before
        // streaming can begin.
        if (channel == null && (advConnection == null || advConnection.getState() != 0)) {
            MirrorLogger.debug3(TAG, "startMirror-> return. mAdvConnectionReference:"
                    + (advConnection != null ? Integer.valueOf(advConnection.getState()) : null));
            return;
        }

        MirrorLogger.debug3(TAG, "startMirror-> mMirrorStarted:" + mirrorStarted);
        // The flag is set before the host address is resolved, and set back to false if no address
        // is found.
        mirrorStarted = true;

        controlSink = new MirrorControlSink(new MirrorControlSink.SinkCallback() {
            @Override
            public void onSinkInfo(int infoType, long arg1, long arg2) {
            }

            @Override
            public void onSinkInfo(int infoType, long arg1) {
                if (infoType == IMirrorCommon.kSinkInfoFirstPicDisplay) {
                    MirrorLogger.debug3(TAG, "SINk_INFO_FIRST_PICDISPLAY");
                    showMirrorView();
                }
            }

            @Override
            public void onSinkConnected() {
            }

            @Override
            public void onSinkDisconnected() {
            }

            @Override
            public void onSinkError(int errorType, int extra) {
                MirrorLogger.debug3(TAG, "onSinkError, what:" + errorType + ", extra:" + extra);
                // Error -5 does not end the session; it only sends a cancel key action to the
                // user-action listener. Every other error shows the abort overlay and stops the
                // mirror.
                if (errorType != -5) {
                    showAbort();
                    postStopMirror();
                } else {
                    if (userActionListener != null) {
                        userActionListener.onKeyAction(MotionEvent.ACTION_CANCEL);
                    }
                }
            }
        });
        // Device-specific sink settings are applied first; the fixed options below are then set on
        // the new sink.
        DeviceDisplay.applySinkQuirks(controlSink);

        controlSink.setSinkAudioInfo(48000, 16, 2, 3, 192000);
        controlSink.setMirrorSinkOption(32, "SinkPCView");
        controlSink.setLogManager(MiplayLogger.getInstance());
        controlSink.setVideoSinkOption(19,
                DisplayManagerImpl.getInstance().isP3DecodeAllowed() ? 1 : 0);
        MirrorLogger.debug3(TAG, "set jitter buffer enable");
        // Both jitter-buffer options are set before startMirror, the only place that sets them.
        controlSink.setMirrorSinkOption(45, 1);
        controlSink.setMirrorSinkOption(39, 200);

        final String hostAddress;
        // A channel's address takes priority. Only without a channel does the PC terminal's
        // address get used, and a missing terminal or address cancels the start.
        if (channel != null) {
            hostAddress = channel.getChannelInfo().getAddress();
        } else {
            if (pcTerminal == null || pcTerminal.getAddress() == null) {
                MirrorLogger.error3(TAG, "host address null!");
                mirrorStarted = false;
                return;
            }
            hostAddress = pcTerminal.getAddress().getHostAddress();
        }
        // The address is masked before it is logged.
        MirrorLogger.info3(TAG, "host address:" + AddressUtils.maskAddress(hostAddress)
                + ", channelId:" + (channel == null ? -1 : channel.getChannelId()));
        MediaMetaInfo mediaMetaInfo = MediaMetaInfo.createLocalAudioVideo(
                MirrorMetaInfo.AudioDesc.MIX,
                MirrorMetaInfo.VideoDesc.MAIN,
                "",
                MirrorMetaInfo.DeviceType.PAD,
                FusionUtils.getDeviceType(
                        channel != null ? channel.getDeviceId() : null)
        );
        // The display id read here is the one just checked as positive; the next line clears it
        // right away.
        controlSink.startMirror(mediaMetaInfo, hostAddress, SinkPCController.getInstance().getState().getDisplayId(),
                DisplayManagerImpl.getInstance().isHevcDecodeAllowed(), surface);
        SinkPCController.getInstance().getState().setDisplayId(-1);
        setFeatureEnabled(true);

        if (mirrorListener != null) {
            mirrorListener.onMirrorStart();
        }
    }

    /**
     * Always releases the advanced connection and notifies mirrorListener, even when no session
     * was running. onMirrorStop then shows the abort overlay and removes the touch listener.
     */
    private void stopMirrorSession() {
        if (mirrorStarted) {
            // The current sink is captured, so the background task closes the session that was
            // running even if a later startMirror replaces controlSink.
            final MirrorControlSink temp = controlSink;
            // closeMirror and the feature toggle run on a named task off the UI thread, and
            // mirrorStarted is cleared without waiting for them.
            Mirror.runNamedTask("close_pc_sink_view", () -> {
                setFeatureEnabled(false);
                if (temp != null) {
                    temp.closeMirror();
                }
            });
            mirrorStarted = false;
        }
        // Setting it to null lets the next onPause request a new group session instead of logging
        // and returning.
        if (advConnection != null) {
            advConnection.release();
            advConnection = null;
        }

        if (mirrorListener != null) {
            mirrorListener.onMirrorStop();
        }
    }

    private void updateMirrorSurface(Surface surface) {
        MirrorLogger.debug3(TAG, "updateMirrorSurface");
        if (controlSink != null) {
            controlSink.updateMirrorSurface(surface);
        }
    }

    /**
     * Sends through the PC terminal when one is known, and through LyraManager on the channel
     * otherwise. With neither, the message is dropped.
     */
    @Override
    public void handleMessage(Message message) {
        if (pcTerminal != null) {
            MessageManagerImpl.get().send(message, pcTerminal, null);
        } else if (channel != null) {
            LyraManager.getInstance().sendMessage(channel, message);
        }
    }

    public final void init(Context context, SinkPCController.SinkViewListener callback) {
        // The wake lock keeps the screen bright and wakes it when acquired. It is only acquired in
        // surfaceCreated when the keyguard is unlocked.
        wakeLock = Mirror.getApp().getPowerManager().newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SinkView:wakelock");

        abortLayout = findViewById(R.id.abort_layout);
        ((TextView) abortLayout.findViewById(R.id.abort_title))
                .setText(BuildSelector.selectByBuild(R.string.system_not_updated, R.string.pc_abort_title_new));

        maskLayout = findViewById(R.id.mask_layout);

        // The blurred wallpaper is built on a background task, and the backgrounds are set on the
        // main handler because views may only be changed on the UI thread.
        Mirror.runNamedTask("SinkPcView", () -> {
            BitmapDrawable bitmapDrawable = WallpaperUtils.getBlurredWallpaper();
            Mirror.getApp().getMainHandler().post(() -> {
                setBackground(bitmapDrawable);
                abortLayout.setBackground(bitmapDrawable);
                maskLayout.setBackground(bitmapDrawable);
            });
        });

        sinkCallback = callback;

        surfaceView = findViewById(R.id.screen_cast_pc_surface_view);
        surfaceHolder = surfaceView.getHolder();
        surfaceCallback = new SurfaceHolder.Callback() {

            // The first surface starts the session through onResume. A surface recreated during a
            // running session is only swapped into the existing sink.
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (wakeLock != null && Mirror.getMainService() != null && !Mirror.getMainService().getDeviceStatusManager().isKeyguardLocked()) {
                    wakeLock.acquire();
                }
                surface = holder.getSurface();
                if (!mirrorStarted) {
                    onResume();
                } else {
                    postMirrorSurface(surface);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                MirrorLogger.debug3(TAG, "surfaceChanged: " + width + "x" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the decoder is released when the surface goes away; the session and
                // mirrorStarted stay as they are.
                if (mirrorStarted) {
                    releaseVideoCodec();
                }
                // the lock is not always acquired in surfaceCreated
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        };
        surfaceHolder.addCallback(surfaceCallback);
        surfaceView.setOutlineProvider(new RoundOutlineProvider(DeviceUtils2.dpToPx(Mirror.getApp(), 7.0f)));
        surfaceView.setClipToOutline(true);

        appendView = findViewById(R.id.pc_append_view);
        appendView.setMessageSender(this);

        contentView = findViewById(R.id.pc_content_layout);

        loadingLayout = findViewById(R.id.pc_loading_layout);
        loadingLayout.setLoading(true, "");

        backButton = findViewById(R.id.pc_back_view);
        backButton.setOnClickListener(v -> {
            SinkPCController.getInstance().finishActivity();
        });

        // The receiver and connection listener registered here are removed again in onStop.
        screenReceiver.register();
        if (ConnectionManagerImpl.getInstance() != null) {
            ConnectionManagerImpl.getInstance().addListener(connectionListener);
        }

        SinkPCController.getInstance().setStateListener(this);

        updateAppendLayout();

        // If loading is still visible 20 seconds after init, the task shows the abort overlay and
        // stops the mirror.
        abortTimeoutTask = new AbortTimeoutTask();
        Mirror.getApp().getMainHandler().postDelayed(abortTimeoutTask, MSG_ABORT_TIMEOUT_TIME);

        clearSuppressTask = new ClearSuppressTask();

        // Re-fits the surface whenever the content area's size changes. A 0x0 first pass is
        // skipped, and an unchanged size such as 1600x1000 followed by 1600x1000 does not re-fit.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newWidth = contentView.getWidth();
                int newHeight = contentView.getHeight();
                if (newWidth > 0 && newHeight > 0) {
                    if (newWidth != lastWidth || newHeight != lastHeight) {
                        lastHeight = newHeight;
                        lastWidth = newWidth;
                        updateLayoutAspect();
                    }
                }
            }
        });
    }

    /**
     * Sends the screen-locked or screen-unlocked state to pcTerminal. ScreenReceiver calls it on
     * screen off and user present.
     */
    public void notifyLock(boolean lock) {
        MirrorLogger.debug3(TAG, "notifyLock " + lock);
        final StateChangePCMessage msg = MessageFactory.obtain(StateChangePCMessage.class);
        if (lock) {
            msg.createStateChangeMessage(ScreenCastPc.StateChange.State.SCREEN_LOCKED.getNumber());
        } else {
            msg.createStateChangeMessage(ScreenCastPc.StateChange.State.SCREEN_UNLOCKED.getNumber());
        }
        MessageManagerImpl.get().send(msg, pcTerminal, null);
    }

    /**
     * The sink's surface is swapped on the UI thread through View.post.
     */
    public final void postMirrorSurface(Surface surface) {
        post(() -> updateMirrorSurface(surface));
    }

    /**
     * Letterboxes the surface inside the content area at the controller's effective aspect ratio.
     * For content 1000x800 (ratio 1.25), a 16:9 stream (about 1.78) gives 1000x562, while a 1.0
     * ratio gives 800x800.
     */
    public void updateLayoutAspect() {
        View contentView = findViewById(R.id.pc_content_layout);
        int realContentHeight = contentView.getMeasuredHeight();
        int realContentWidth = contentView.getMeasuredWidth();

        ScreenConfig cfg = SinkPCController.getInstance().getState();
        float realAspectRatio = cfg.getEffectiveAspectRatio();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        float contentAspectRatio = (float) realContentWidth / realContentHeight;
        // Only an exact float match fills the parent; any small difference falls through to one of
        // the computed sizes.
        if (realAspectRatio == contentAspectRatio) {
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        } else if (realAspectRatio > contentAspectRatio) {
            layoutParams.width = realContentWidth;
            layoutParams.height = (int) (realContentWidth / realAspectRatio);
        } else {
            layoutParams.width = (int) (realContentHeight * realAspectRatio);
            layoutParams.height = realContentHeight;
        }
        surfaceView.setLayoutParams(layoutParams);
    }

    /**
     * The suppression check runs on the calling thread. Only the overlay changes are moved to the
     * main thread.
     */
    public void showAbort() {
        MirrorLogger.debug3(TAG, "showAbort!");
        if (abortSuppressed) {
            MirrorLogger.debug3(TAG, "notShowAbort!");
            return;
        }
        Mirror.runOnMainThread(()-> {
            abortLayout.setVisibility(View.VISIBLE);
            maskLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
        });
    }

    @Override
    public void onStateChanged(ScreenCastPc.StateChange state) {
        // Handles state numbers from the PC. 0 and 1 show or hide the mask, 2 cancels the user
        // action, 3 syncs settings, 4 updates the aspect ratio, 5 aborts, and any other value is
        // ignored.
        switch (state.getState().getNumber()) {
            case 0:
                maskLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                maskLayout.setVisibility(View.GONE);
                break;
            case 2: {
                if (userActionListener != null) {
                    userActionListener.onKeyAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            }
            // Settings sync: the docker status becomes the display mode (re-laying out the panel),
            // the project status becomes the display offset (dismissing the user action), and the
            // PC-audio flag becomes enabled. Each is written only when it changed.
            case 3: {
                ScreenConfig cfg = SinkPCController.getInstance().getState();
                int mode = state.getSettingInfo().getDockerStatusValue();
                if (mode != cfg.getDisplayMode()) {
                    cfg.setDisplayMode(mode);
                    updateAppendLayout();
                }
                int projectStatus = state.getSettingInfo().getProjectStatusValue();
                if (projectStatus != cfg.getDisplayOffset()) {
                    cfg.setDisplayOffset(projectStatus);
                    if (userActionListener != null) {
                        userActionListener.onDismiss();
                    }
                }
                boolean enable = state.getSettingInfo().getUsePcAudio();
                if (enable != cfg.isEnabled()) {
                    cfg.setEnabled(enable);
                }
                break;
            }
            case 4: {
                ScreenConfig cfg = SinkPCController.getInstance().getState();
                // A zero height is skipped so the ratio is never divided by zero. A 1920x1080
                // resolution, for example, gives an aspect ratio of about 1.78 and a re-fit.
                if (state.getResolutionHeight() != 0) {
                    cfg.setAspectRatio(state.getResolutionWidth() * 1.0f / state.getResolutionHeight());
                    updateLayoutAspect();
                }
                break;
            }
            case 5: {
                MirrorLogger.debug3(TAG, "onConfigChange CONNECTION_FAILED_VALUE");
                showAbort();
                postStopMirror();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        // Opens a 5 second window with no abort overlay. Removing the pending clear first means a
        // repeated onStart restarts the full window instead of ending at the earlier deadline.
        abortSuppressed = true;
        Mirror.getApp().getMainHandler().removeCallbacks(clearSuppressTask);
        Mirror.getApp().getMainHandler().postDelayed(clearSuppressTask, MSG_CLEAR_ABORT_DELAY);
    }

    @Override
    public void onStop() {
        // Undoes the two registrations made in init.
        screenReceiver.unregister();
        ConnectionManagerImpl.getInstance().removeListener(connectionListener);
    }

    /**
     * Looks up the PC terminal and, if no advanced connection is held yet, requests a group
     * session for it. If none is found, or none is granted, the abort overlay is shown.
     */
    @Override
    public void onPause() {
        if (null != ConnectionManagerImpl.getInstance()) {
            pcTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
        } else {
            MirrorLogger.error3(TAG, "keep connection pc terminal is null!");
        }

        if(pcTerminal == null) {
            MirrorLogger.debug3(TAG, "requestAdvConnection terminal is null");
            showAbort();
            return;
        }

        if (null == advConnection) {
            // The surface is made visible before the session request, so surfaceCreated can supply
            // the surface that startMirror needs.
            surfaceView.setVisibility(View.VISIBLE);
            advConnection = ConnectionManagerImpl.getInstance().getGroupSession(pcTerminal);
            if (advConnection == null) {
                MirrorLogger.debug3(TAG, "requestAdvConnection null");
                showAbort();
                return;
            }
            final AdvConnectionReference connection = advConnection;
            // Waits up to 8000 ms on a background task so the caller is not blocked. Any result
            // other than 0 shows the abort overlay but keeps the reference.
            Mirror.runNamedTask("SinkPCView-keepConnection", () -> {
                int result = connection.awaitState(8000L);
                if (result != 0) {
                    MirrorLogger.debug3(TAG, "requestAdvConnection wait 8000L timeout!");
                    showAbort();
                }
            });

            advConnection.attachCallback(new CallbackHolder.CodeListener() {
                @Override
                public void onSuccess() {
                    MirrorLogger.debug3(TAG, "requestAdvConnection onSuccess");
                    // On success, the controller refreshes the view, which can lead to onResume
                    // and then startMirror.
                    SinkPCController.getInstance().refreshView();
                }

                @Override
                public void onError(int errorCode) {
                    MirrorLogger.debug3(TAG, "requestAdvConnection onFailure " + errorCode);
                    showAbort();
                }
            });
        } else {
            MirrorLogger.error3(TAG, "PC terminal, mAdvConnectionReference not null, adv:" + pcTerminal.hasSecondaryFlag()
                    + ", basic:" + pcTerminal.hasPrimaryFlag());
            return;
        }
    }

    /**
     * Posts startMirror, so its checks run on the UI thread after the current call.
     */
    @Override
    public void onResume() {
        post(this::startMirror);
    }

    /**
     * Returns to the loading state and starts a new 20 second timeout. The old task is disabled
     * through its flag rather than removed, so if it is still posted it does nothing.
     */
    @Override
    public void onRelease() {
        loadingLayout.setVisibility(View.VISIBLE);
        abortLayout.setVisibility(View.GONE);
        maskLayout.setVisibility(View.GONE);
        if (abortTimeoutTask != null) {
            abortTimeoutTask.enabled = false;
        }

        abortTimeoutTask = new AbortTimeoutTask();
        Mirror.getApp().getMainHandler().postDelayed(abortTimeoutTask, MSG_ABORT_TIMEOUT_TIME);
    }

    @Override
    public boolean getAttached() {
        return attached;
    }

    @Override
    public void setDisplayMode(int mode) {
        // The display mode is handed to the append view; updateAppendLayout's placement is not
        // changed here.
        appendView.applyLayoutMode(mode);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        MirrorLogger.debug3(TAG, "onAttachedToWindow");
        // A new listener is created on each attach. Its stop callback shows the abort overlay and
        // detaches only the touch listener.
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
        // surfaceHolder is set in init, so this only re-registers the callback if the holder was
        // cleared.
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
        // Teardown runs only when the controller's releaseView returns false. It then releases the
        // kept channel with the same callback instance, tells the PC the state is stopped, and
        // posts the mirror stop.
        if (!SinkPCController.getInstance().releaseView()) {
            if (channelListener != null) {
                BaseBusiness business = Mirror.getApp().getCapabilityManager();
                if (business != null) {
                    ChannelBinding binding = business .getDevice(channel.getDeviceId());
                    if (binding != null) {
                        MirrorLogger.debug3(TAG, "releaseChannel by SinkPCView. deviceId:" + channel.getDeviceId());
                        binding.releaseChannel(channelListener);
                    }
                }
                channelListener = null;
            }
            sendStateStopped();
            postStopMirror();
        }
        // Cleared after teardown, and the pending timeout and suppression tasks are removed, so
        // none of them touch the detached view later.
        mirrorListener = null;
        Mirror.getApp().getMainHandler().removeCallbacks(abortTimeoutTask);
        Mirror.getApp().getMainHandler().removeCallbacks(clearSuppressTask);
    }

    /**
     * Stores the channel and asks the capability manager's binding to keep it alive. A null
     * channel is only stored. The callback is created once and reused, so a repeated call passes
     * the same instance that releaseChannel later needs.
     */
    @Override
    public void setChannel(Channel channel) {
        this.channel = channel;
        if (this.channel != null) {
            BaseBusiness business = Mirror.getApp().getCapabilityManager();
            if (business != null) {
                ChannelBinding binding = business .getDevice(channel.getDeviceId());
                if (channelListener == null) {
                    channelListener = new DeviceChannelManager.ChannelCallback() {
                        @Override
                        public void onKeepSucceeded(Channel channel) {

                        }

                        @Override
                        public void onKeepFailed(int errorCode, boolean canRetry) {
                        }

                        @Override
                        public void onChannelRelease(Channel channel, int errorCode) {
                        }
                    };
                }
                MirrorLogger.debug3(TAG, "keepChannel by SinkPCView. deviceId:" + channel.getDeviceId());
                if (binding != null) {
                    binding.keepChannel(channelListener);
                }
            }
        }
    }

    /**
     * A percent of 1 or more shows the append view, a value between 0 and 1 hides it, and 0 or
     * below leaves it as it is.
     */
    @Override
    public void setHeightChange(float percent) {
        if (percent >= 1.0f) {
            appendView.setVisibility(View.VISIBLE);
        } else if (percent > 0) {
            appendView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setOnUserActionListener(UserActionListener listener) {
        userActionListener = listener;
        if (appendView != null) {
            appendView.setOnUserActionListener(listener);
        }
    }

    public interface MirrorStateListener {
        void onMirrorStart();
        void onMirrorStop();
    }

    /**
     * Turns screen-off and user-present broadcasts into locked and unlocked notices to the PC. It
     * is registered on the application context, so unregister must use that same context.
     */
    public class ScreenReceiver extends BroadcastReceiver {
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
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_USER_PRESENT)) {
                notifyLock(false);
            } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                notifyLock(true);
            }
        }
    }

    /**
     * Rounds the surface's corners; init passes 7 dp converted to pixels.
     */
    public class RoundOutlineProvider extends ViewOutlineProvider {
        public float radius;

        public RoundOutlineProvider(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // The outline is sized from the view's globally visible rectangle and moved to the
            // origin. A view that is partly off screen gets an outline only as large as its
            // visible part.
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            Rect selfRect = new Rect(0, 0, rect.right - rect.left, rect.bottom - rect.top);
            outline.setRoundRect(selfRect, radius);
        }
    }

    /**
     * Posted on the main handler. It aborts only if loading is still visible and the task has not
     * been disabled by showMirrorView or onRelease.
     */
    public class AbortTimeoutTask implements Runnable {
        public boolean enabled = true;
        @Override
        public void run() {
            if (loadingLayout.getVisibility() == VISIBLE && enabled) {
                showAbort();
                postStopMirror();
            }
        }
    }

    /**
     * Ends the abort-suppression window that onStart opened.
     */
    public class ClearSuppressTask implements Runnable {
        @Override
        public void run() {
            abortSuppressed = false;
        }
    }
}
