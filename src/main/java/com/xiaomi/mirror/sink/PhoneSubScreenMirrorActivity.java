/*
 * Hosts one mirrored remote-app screen. It reads the device id, start reason and target package
 * from its intent and builds the view stack. It then waits for onInputEvent to report the remote
 * display, which wires the connection, surface and input forwarding into MirrorSinkController.
 * Surface, first-frame, permission and connection callbacks switch between the loading,
 * permission, no-connection, disconnected and resize or multi-window masks. Layout is rebuilt on
 * orientation, window-mode and theme changes, and a resize request goes back whenever the local
 * window and the remote display differ by more than 20 px. Visibility changes send lock or unlock
 * messages, a one-shot flag decides whether trust auth or cross-device unlock is shown, and
 * releaseResources tears the session down.
 */
package com.xiaomi.mirror.sink;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.xiaomi.mirror.InputListener;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.WifiMccManager;
import com.xiaomi.mirror.message.InputStateMessage;
import com.xiaomi.mirror.message.PointerIconMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.TrustMessage;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.trust.AuthPeer;
import com.xiaomi.mirror.trust.RemoteTrustEventImpl;
import com.xiaomi.mirror.trust.RemoteTrustManager;
import com.xiaomi.mirror.trust.SubScreenUnlockManager;
import com.xiaomi.mirror.trust.TrustReporter;
import com.xiaomi.mirror.trust.widget.SinkTrustAuthView;
import com.xiaomi.mirror.widget.MirrorMaskView;
import com.xiaomi.mirror.widget.MirrorUniMaskView;
import com.xiaomi.mirror.widget.MultiWindowMaskView;
import com.xiaomi.mirror.widget.ShortcutEditText;
import com.xiaomi.mirrorcontrol.IMirrorCommon;

import app.authui.PasswordPromptDialog;
import cast.mirror.SubScreenAppNameManager;
import app.common.ErrorCodeUtils;
import mirror.display.DisplayConfig;
import app.dragdrop.StartDragAndDropMessageHandler;
import app.message3.LyraUtils;
import app.report.EffectiveDurationTimer;
import app.report.MiReportUtils;
import app.mirror.share.AppTheme;
import app.mirror.share.DeviceDisplay;
import app.mirror.share.MirrorOnTouchHelper;
import app.mirror.share.RelayRequestTask;
import app.mirror.share.SinkConfig;
import app.synergy4.DeviceStatusManager;
import app.mirror.util.BuildSelector;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.GlobalInputUtils;
import app.mirror.util.InputUtils;
import app.mirror.util.ResourceUtils;
import app.mirror.util.MirrorUtils;
import app.mirror.util.SystemUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import miuix.appcompat.app.AppCompatActivity;
import miuix.os.Build;

public class PhoneSubScreenMirrorActivity extends AppCompatActivity implements MirrorView.SurfaceListener, MessageDispatcher.MessageCallback, SinkViewController.SinkCallback, SinkViewController.LoadingCallback, InputUtils.GenericInputHost, MirrorSinkController.SinkEventListener, AuthPeer {
    /**
     * Also returned by getAuthFromName as this auth peer's name, and used as the sender tag of the
     * lock and unlock screen messages.
     */
    public final String logTag = "PhoneSubScreenMirrorActivity";
    public ConstraintLayout mRoot;
    public LinearLayout mLinearLayout;
    public MirrorView mMirrorView;
    public TextView mTitleBar;
    public TextView mNavigationBar;
    public ShortcutEditText mInputHandleView;
    public MirrorMaskView mMirrorMaskView;
    /**
     * Recomputed from isWindowAspectMismatch in onCommand and onConfigurationChanged. When true,
     * updateMaskView shows the multi-window mask unless the surface is destroyed.
     */
    public volatile boolean mShowingMultiWindowMask;
    public MirrorSinkController mController;
    public int mTitleBarHeight;
    public int mTitleBarColor; // 标题栏颜色
    public int mNavigationBarHeight;
    public int mNavigationBarColor; // 导航栏颜色
    /**
     * Holds a Configuration.ORIENTATION_* value. readIntentExtras starts it at portrait, and
     * onConfigurationChanged updates it. isLandscape, getWindowSize and sendResizeMessage read it.
     */
    public int orientation = 0;
    /**
     * Stays -1 until readIntentExtras reads the real mode. isRemote treats every value except 1 as
     * remote. Value 6 enables the split-screen branches for navigation-bar height, the aspect mask
     * and the IME send delay.
     */
    public int windowMode = -1; // 窗口模式：1 全屏，5 自由窗口，6 分屏
    /**
     * The first onResume skips the lock message and the mask refresh. onInputEvent also clears
     * this flag when the keyguard is locked, so the next resume does send them.
     */
    public boolean mIsFirstResume = true;
    /**
     * Caret Y in local surface pixels, or -1 when the remote side is not inputting. The root
     * insets listener compares it with the top of the keyboard to decide whether to shift the
     * content up.
     */
    public int mInputY = -1;
    public PowerManager.WakeLock mWakeLock;
    public boolean mActivityVisible;
    public int mDefaultNavigationBarHeight;
    public String mDeviceId;
    public String mTargetPkg;
    public String mAppName;
    public Bitmap mAppIcon;
    /**
     * A value of -1, or any value <= 0, means no display is adopted yet. Until then onInputEvent
     * and onMessage accept any screen id, and onKeyDown does not forward Back.
     */
    public int mScreenId = -1;
    public InputUtils mInputUtils;
    public InputManager mInputManager;
    public Surface mSurface;
    public int mPort = 0;
    public boolean mSecurityMode = false;
    public EffectiveDurationTimer mTimer;
    /**
     * Only read in split-screen mode. onConfigurationChanged updates it from isFullWindowMode. It
     * decides whether the navigation bar keeps its default height or collapses to 0, and whether
     * its color is refreshed.
     */
    public boolean mFullWindowMode = true;
    /**
     * Saved in onSaveInstanceState and restored in onCreate. It stops a second onInputEvent from
     * recreating the session, gates onMessage and the permission callbacks, and releaseResources
     * clears it.
     */
    public volatile boolean mDisplayCreated = false;
    /**
     * Set only by releaseResources. After that, the permission, dismissal and hide callbacks
     * return early.
     */
    public volatile boolean mIsDestroyed = false;
    public DisplayConfig mRemoteConfig;
    public com.google.protobuf.ByteString mServiceExtras;
    /**
     * Filled from onSinkInfo type 100024 and passed to the duration report in onSinkDisconnected.
     * Stays -1 if that info never arrived.
     */
    public long mLastRemoteTimestamp = -1L;
    public SinkTrustAuthView mSinkTrustAuthView;
    /**
     * True from showCrossView until onAuthSuccess. While it is true, a window-mode change re-sends
     * the auth action.
     */
    public boolean isCrossDeviceShowing;
    public RemoteTrustEventImpl mTrustHelper;
    /**
     * Set when the surface is destroyed and cleared on the first rendered frame. It has top
     * priority in updateMaskView, which then covers the view with the app's title and icon.
     */
    public volatile boolean mSurfaceHasDestroy = false;
    /**
     * True when ConnectionManagerImpl had no terminal for the device at the last
     * refreshConnectionState. onAttachedToWindow then checks input devices instead of showing the
     * soft keyboard.
     */
    public boolean mConnectionPending = false;


    public MirrorUniMaskView mPermissionMaskView;
    public MirrorUniMaskView mDisconnectedMaskView;
    public MirrorUniMaskView mNoConnectionMaskView;
    public MirrorUniMaskView mLoadingMaskView;
    public MirrorOnTouchHelper mInputListener;
    /**
     * Set while the remote side is prompting for permission. The next granted or prompt callback
     * consumes it instead of showing the request button.
     */
    public boolean mPermissionPrompting;
    /**
     * Points at this activity from init until the first rendered frame. showMirror then fires
     * onLoadingEnd once and nulls it, so later frames do not repeat it.
     */
    public SinkViewController.LoadingCallback mLoadingCallback;
    public Runnable mHideLoadingRunnable;
    public PasswordPromptDialog mPasswordPromptDialog;
    public boolean needRebind;
    /**
     * Records whether the phone's keyguard was reported unlocked when the auth view was shown.
     * refreshAuthStateAndFlags keeps the view if that state has not changed.
     */
    public boolean isAuthViewUnlockFlag;
    public int mStartReason;
    public boolean isActivityResume;
    /**
     * One-shot flag. onInputEvent sets it when an unlock is refused, and updateTrustAuthView or
     * showCrossView clears it the first time either acts.
     */
    public boolean mShouldShowFirstTimeLock;
    public InputListener mGenericInputHandler;
    /**
     * Last seen system dark mode. onConfigurationChanged calls applyNavigationBarAppearance only
     * when this differs from the current value.
     */
    public boolean mDarkModeCached;
    /**
     * Posted 30 s after onStop. onStart and onDestroy remove it, so the task finishes only if the
     * activity stays stopped that long.
     */
    public final Runnable mDisconnectTimeout = () -> {
        disconnectTimeout();
    };
    /**
     * Once a theme arrives from the remote device, title and navigation colors come from that
     * theme's page colors instead of resources. System dark-mode changes then no longer touch the
     * bar appearance.
     */
    public boolean mThemeReceived;
    public boolean mDarkTheme;
    /**
     * Set by onCommand and sendResizeMessage. mUpdateMirrorMaskRunnable clears it 1 s after
     * updateMaskView starts showing the resize mask.
     */
    public volatile boolean mResizing;
    public MultiWindowMaskView mMultiWindowMaskView;
    public WindowInsetsControllerCompat mInsetsController;
    /**
     * The negation of SystemUtils.getForceFsgNavBar. When true, landscape hides only the status
     * bars and the navigation bar takes the fixed dark relay color.
     */
    public boolean mStatusBarFsgMode;

    /**
     * A static queue shared by all instances. Every queued action runs against the next instance
     * at the end of its onCreate, and then the queue is emptied.
     */
    public static List pendingActions = new ArrayList<>();

    /**
     * Removes the delayed disconnect timeout and mask refresh so neither runs after destruction.
     * releaseResources runs here even if onDismissed already ran it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MirrorLogger.debug3(logTag, "onDestroy deviceId: " + mDeviceId + " , hashCode: " + this.hashCode());
        SinkViewController.getInstance().onSubScreenDestroyed(this);
        mMirrorView.removeCallbacks(mDisconnectTimeout);
        mMirrorView.removeCallbacks(mUpdateMirrorMaskRunnable);

        releaseMirrorSession();
        releaseResources();
        if (mTrustHelper != null) {
            mTrustHelper.unregister();
        }
    }


    public boolean isDisplayCreated() {
        return mDisplayCreated;
    }

    /**
     * Undoes the registerSubScreenTask done in init, and drops the controller's cache entry for
     * the current target package.
     */
    public final void releaseMirrorSession() {
        MirrorController mirrorController = MirrorController.getInstance();
        mirrorController.unregisterSubScreenTask(getTaskId());
        mirrorController.removeCache(mTargetPkg);
    }


    @Override
    public void onText(String deviceId, int screenId) {

    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public void onOpenFailed() {
    }

    /**
     * Set by cancelOvertime and reset by showCrossView. The overtime task finishes the task only
     * while this is false.
     */
    public volatile boolean mOvertimeHandled;
    public Runnable mOvertimeTask;
    /**
     * Tells the remote device to lock this sub-screen. It is always posted with a 400 ms delay on
     * mMirrorView, so a show arriving within that time cancels it.
     */
    public final Runnable mHideMirrorRunnable = new Runnable() {
        @Override
        public void run() {
            FusionUtils.sendMessageByP2pWithChannel(ScreenActionMessage.generateLockSubscreenMsg(logTag, mScreenId), mDeviceId, false);
        }
    };

    /**
     * Drops repeats using mLastVisibleValue, which starts null so the first call always proceeds.
     * Hiding schedules the lock message 400 ms later. Showing cancels a pending lock and sends
     * unlock at once. Example: hide, then show 300 ms later, sends only the unlock message.
     */
    public final void sendLockMessageByVisible(boolean show) {
        if (mLastVisibleValue != null && mLastVisibleValue == show) {
            MirrorLogger.warn3(logTag, "sendLockMessageByVisible return, visible:" + show);
            return;
        }
        mLastVisibleValue = show;
        MirrorLogger.debug3(logTag, "sendLockMessageByVisible is visible:" + show);
        if (show == false) {
            mMirrorView.removeCallbacks(mHideMirrorRunnable);
            mMirrorView.postDelayed(mHideMirrorRunnable, 400);
        } else {
            mMirrorView.removeCallbacks(mHideMirrorRunnable);
            // 可能是导航栏解锁，发送解锁亮屏消息
            FusionUtils.sendMessageByP2pWithChannel(ScreenActionMessage.generateUnlockSubscreenMsg(logTag, mScreenId), mDeviceId, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mc_subscreen_activity);
        MirrorLogger.debug3(logTag, "onCreate");
        if (savedInstanceState != null) {
            // Restored before setupActivity, so a recreated activity whose display was already
            // created ignores a new onInputEvent.
            mDisplayCreated = savedInstanceState.getBoolean("display_created");
        }
        setupActivity();
        MirrorLogger.debug3(logTag, "deviceId: " + mDeviceId + " , hashCode: " + this.hashCode() + ",targetPkg:" + mTargetPkg);

        ViewCompat.setOnApplyWindowInsetsListener(mRoot, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(v);
                // Without root insets the view is not attached yet, so the margins are left as
                // they are.
                if (rootInsets == null) {
                    return insets;
                }
                int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                int layoutNeededTransY = 0;
                // Shifts the content up only when the caret lies inside the keyboard area, by the
                // IME height less the navigation bar height. Example: surface 2000 px, IME 800,
                // caret 1500, nav bar 100. Since 1500 > 1200, the top margin becomes -700 and the
                // bottom margin 700. With no keyboard or a caret above it, both margins return to
                // 0.
                if (imeBottom != 0 && mInputY > mMirrorView.getSurfaceView().getHeight() - imeBottom) {
                    layoutNeededTransY = imeBottom - mNavigationBarHeight;
                }
                MirrorLogger.debug3(logTag, "mRoot onApplyWindowInsets imeBottom: " + imeBottom + " layoutNeededTransY: " + layoutNeededTransY);

                ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) mLinearLayout.getLayoutParams();
                layoutParams.topMargin = -layoutNeededTransY;
                layoutParams.bottomMargin = layoutNeededTransY;
                mLinearLayout.setLayoutParams(layoutParams);
                return insets;
            }
        });

        // Runs queued actions only after views and controllers exist, then clears the shared list
        // so each action runs once.
        for (Consumer consumer : (List<Consumer>) pendingActions) {
            consumer.accept(this);
        }
        pendingActions.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        MirrorLogger.debug3(logTag, "onStart screenId:" + mScreenId);
        // Cancels the 30 s timeout armed in onStop, so coming back within that window keeps the
        // session alive.
        mMirrorView.removeCallbacks(mDisconnectTimeout);
        GlobalInputUtils.getInstance().onSinkStatusChanged(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        MirrorLogger.debug3(logTag, "onStop screenId:" + mScreenId);
        // Marks the activity invisible first so sendLockMessageByVisible and later onSinkConnected
        // posts see it. It schedules the lock message and arms the 30 s disconnect timeout.
        mActivityVisible = false;
        sendLockMessageByVisible(false);

        mMirrorView.postDelayed(mDisconnectTimeout, 30 * 1000);
        // The wake lock is not reference counted, so this single release balances any number of
        // acquires from onResume.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        Mirror.runNamedTask("trimMemory", () -> {
            trimWindowMemory();
        });
        GlobalInputUtils.getInstance().onSinkStatusChanged(false);
        dismissAuthDialog();
    }

    public Boolean mLastVisibleValue = null;
    public final Runnable mUpdateMirrorMaskRunnable = new Runnable() {
        @Override
        public void run() {
            mResizing = false;
            updateMaskView();
        }
    };

    /**
     * Calls the hidden WindowManagerGlobal.trimMemory through reflection. If any lookup or call
     * fails it is only logged, so where the method is absent this does nothing.
     */
    public final void trimWindowMemory() {
        try {
            Class<?> clazz = Class.forName("android.view.WindowManagerGlobal");
            Method gInstance = clazz.getDeclaredMethod("getInstance");
            Object windowManagerGlobal = gInstance.invoke(null);
            Method trimMemory = clazz.getDeclaredMethod("trimMemory", int.class);
            trimMemory.invoke(windowManagerGlobal, 80); // TRIM_MEMORY_COMPLETE
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            MirrorLogger.debug3(logTag, "trimMemory e:" + e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MirrorLogger.debug3(logTag, "onResume screenId:" + mScreenId);
        isActivityResume = true;
        mActivityVisible = true;
        // Acquires the screen-on wake lock only when the screen is not interactive, which wakes it
        // for the mirror.
        if (mWakeLock != null && !Mirror.getInstance().getPowerManager().isInteractive()) {
            mWakeLock.acquire();
        }
        MirrorLogger.debug3(logTag, "mIsFirstResume = " + mIsFirstResume + ", mSurfaceHasDestroy = " + mSurfaceHasDestroy);
        if (!mIsFirstResume) {
            // Reports the screen as hidden while the trust-auth view is visible, so the remote
            // device stays locked behind the auth view.
            sendLockMessageByVisible(mSinkTrustAuthView.getVisibility() == View.VISIBLE ? false : true);
            updateMaskView();

        } else {
            mIsFirstResume = false;
        }
        addKeepScreenFlag();
        // Marks mirroring as active on every resume. onSurfaceDestroyed clears the flag.
        mController.setMirrorFlag(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        MirrorLogger.debug3(logTag, "onPause");
        isActivityResume = false;
    }

    @Override
    public void onSinkConnected() {
        mTimer.start();
        // Posts the flag from the current visibility, so a connection that completes while the
        // activity is stopped reports false.
        mRoot.post(() -> mController.setMirrorFlag(mActivityVisible));
    }

    @Override
    public void onCancelled() {
        MirrorLogger.debug3(logTag, "onMirrorConnected");
        // Restarts the trust status check for this device. Without a device id it only logs an
        // error.
        if (!TextUtils.isEmpty(mDeviceId)) {
            RemoteTrustManager.getInstance().restartStatusCheck(mDeviceId);
            return;
        }
        MirrorLogger.error3(logTag, "onMirrorConnected mDeviceId is null!");
    }

    @Override
    public void onFirstFrameRendered() {
        MirrorLogger.debug3(logTag, "onFirstPicDisPlay");
        // Clears the destroyed-surface state at once. After 300 ms it refreshes the masks,
        // announces readiness for accessibility and ends loading through showMirror. The duration
        // timer resumes immediately.
        mSurfaceHasDestroy = false;
        mMirrorMaskView.postDelayed(() -> {
            updateMaskView();
            mMirrorMaskView.announceForAccessibility(getBaseContext().getString(R.string.mc_subscreen_display_ready));
            showMirror();
        }, 300);
        mTimer.resume();

    }


    @Override
    public void onSurfaceAvailable(Surface surface) {
        MirrorLogger.debug3(logTag, "onSurfaceAvailable deviceId: " + mDeviceId + " , hashCode: " + this.hashCode());
        mSurface = surface;
        // Before onInputEvent, the connection parameters are still their initial values: screen
        // -1, port 0, null config and extras. onInputEvent repeats setupConnection with real
        // values.
        mController.setupConnection(mScreenId, mPort, mSurface, mRemoteConfig, mServiceExtras);
        mInputHandleView.setOnKeyListener(mInputUtils.getKeyListener());
        mInputHandleView.setOnApplyWindowInsetsListener(new ImeInsetsListener(PhoneSubScreenMirrorActivity.this));
        // The watcher is removed before it is added, so a surface that returns does not register
        // it twice.
        mInputHandleView.removeTextChangedListener(mInputUtils.getTextWatcher());
        mInputHandleView.addTextChangedListener(mInputUtils.getTextWatcher());
        // A controller that has not started gets a posted start. A running one only swaps to the
        // new surface.
        if (!mController.isStarted()) {
            mController.postStartMirror();
        } else {
            mController.updateSurfaceAsync(mSurface);
        }
    }

    /**
     * Hides both masks, then shows at most one, in this order. First, a destroyed surface shows
     * the mirror mask with title and icon. Second, an aspect mismatch shows the multi-window mask.
     * Third, resizing shows the mirror mask and queues a 1 s runnable that clears mResizing and
     * calls this again. Each branch removes that runnable first, so at most one is queued.
     */
    public final void updateMaskView() {
        MirrorLogger.debug3(logTag, "updateMaskView mSurfaceHasDestroy: " + mSurfaceHasDestroy + ", mShowingMultiWindowMask: " + mShowingMultiWindowMask + ", isResizing: " + mResizing);
        mMirrorMaskView.setVisibility(View.GONE);
        mMultiWindowMaskView.setVisibility(View.GONE);
        if (mSurfaceHasDestroy) {
            mMirrorMaskView.removeCallbacks(mUpdateMirrorMaskRunnable);
            mMirrorMaskView.setVisibility(View.VISIBLE);
            mMirrorMaskView.setTitle(DeviceDisplay.getNameWithSuffix(mAppName, mDeviceId));
            mMirrorMaskView.setIcon(mAppIcon);
        } else if (mShowingMultiWindowMask) {
            mMirrorMaskView.removeCallbacks(mUpdateMirrorMaskRunnable);
            mMultiWindowMaskView.setVisibility(View.VISIBLE);
            mMultiWindowMaskView.setIcon(mAppIcon);
        } else if (mResizing) {
            mMirrorMaskView.removeCallbacks(mUpdateMirrorMaskRunnable);
            mMirrorMaskView.setVisibility(View.VISIBLE);
            mMirrorMaskView.postDelayed(mUpdateMirrorMaskRunnable, 1000);
            mMirrorMaskView.setTitle(DeviceDisplay.getNameWithSuffix(mAppName, mDeviceId));
            mMirrorMaskView.setIcon(mAppIcon);
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        MirrorLogger.debug3(logTag, "onSurfaceRelease");
        mSurfaceHasDestroy = true;
        // Releases the decoder and pauses the duration timer. Mirroring is marked inactive until
        // the next resume.
        mController.releaseVideoCodec();
        mTimer.pause();
        mController.setMirrorFlag(false);
    }

    @Override
    public void onInputEvent(int screenId, int port, DisplayConfig config, String packageName, com.google.protobuf.ByteString serviceExtras, boolean supportSubScreenWithLock) {
        MirrorLogger.debug3(logTag, "onRemoteDisplayCreated deviceId: " + mDeviceId + " screenId = " + screenId + " , port = " + port + " , config = " + config + " , hashCode: " + this.hashCode() + " , packageName = " + packageName + ", supportSubScreenWithLock = " + supportSubScreenWithLock);
        // Accepts the remote display only once, and only when no screen is adopted yet or the ids
        // match. It then stores and applies the connection parameters and starts mirroring. Input
        // mapping, the sink config, the app icon and the connection state are set up next, and a
        // resize is requested if the sizes differ.
        if ((mScreenId <= 0 || mScreenId == screenId) && !mDisplayCreated) {
            // Returning here leaves mDisplayCreated false, so a later event can still create the
            // display. Dismissing the dialog finishes the task.
            if (RemoteTrustManager.getInstance().isRemoteKeyguardValid() && !RemoteTrustManager.getInstance().isLocalKeyguardValid()) {
                mPasswordPromptDialog = new PasswordPromptDialog();
                mPasswordPromptDialog.show(this, (dialog, which) -> {
                    finishAndRemoveTask();
                });
                return;
            }

            // When SubScreenUnlockManager refuses an unlock for this device, the one-shot flag is
            // set so the auth view can be shown. Otherwise hideCrossView runs, which acts only if
            // the flag was already set.
            if(!SubScreenUnlockManager.getInstance().canUnlockSubScreen(mDeviceId)){
               mShouldShowFirstTimeLock = true;
               MirrorLogger.debug3(logTag,"Timeout: Sub-screen closure exceeded limit.");
            }
            MirrorLogger.debug3(logTag, "mShouldShowFirstTimeLock = " + mShouldShowFirstTimeLock);
            if (!mShouldShowFirstTimeLock) {
                hideCrossView();
            }

            MirrorLogger.debug3(logTag, "mTargetPkg = " + mTargetPkg + ", packageName = " + packageName);
            // An activity started without a package adopts the remote one, rewrites the empty
            // relay entry and tells any relay listener.
            if (TextUtils.isEmpty(mTargetPkg) && !TextUtils.isEmpty(packageName)) {
                MirrorController.RelayListener relayListener = MirrorController.getInstance().getRelayListener();

                MirrorController.getInstance().replaceEmptyRelayEntry(packageName);

                if (relayListener != null) {
                    relayListener.onRelayUpdated(packageName, 3);
                }
            }
            // Called even when the package is unchanged, which stops and restarts its
            // SubScreenAppNameManager entry.
            setTargetPkg(packageName);
            if (mStartReason == 6) {
                MirrorController.getInstance().renameRelayKey(mTargetPkg);
            }
            mScreenId = screenId;
            mPort = port;
            mRemoteConfig = config;
            mServiceExtras = serviceExtras;

            // mSurface can still be null here if the surface is not ready. onSurfaceAvailable then
            // repeats the setup with the surface.
            mController.setupConnection(screenId, port, mSurface, config, serviceExtras);
            mController.setSourceTag(packageName);
            mController.startMirror();

            // When the keyguard is reported locked, the lock message is scheduled. mIsFirstResume
            // is cleared so the next onResume reports visibility.
            if (Mirror.getMainService().getDeviceStatusManager().isKeyguardLocked()) {
                mIsFirstResume = false;
                mMirrorView.removeCallbacks(mHideMirrorRunnable);
                mMirrorView.postDelayed(mHideMirrorRunnable, 400);
            }
            mController.setSinkEventListener(PhoneSubScreenMirrorActivity.this);

            mInputListener.configure(mScreenId, mRemoteConfig);
            // Set before updateScreenAppIcon and the rest of the setup, so any later onInputEvent
            // for this session is ignored.
            mDisplayCreated = true;
            updateScreenAppIcon(mDeviceId);

            // Gives the sink view the remote display size. Input mapping, including the caret
            // scale in onInputStateChanged, depends on it.
            SinkConfig sinkConfig = new SinkConfig();
            sinkConfig.screenId = screenId;
            sinkConfig.width = config.getWidth();
            sinkConfig.height = config.getHeight();
            mMirrorView.getSinkView().setDeviceId(mDeviceId);
            mMirrorView.getSinkView().getConfig().copyFrom(sinkConfig);
            mInputUtils.setScreenId(mScreenId);
            mMirrorView.getSurfaceView().setOnGenericMotionListener(mInputUtils.getMotionListener());
            RelayRequestTask relayRequestTask = new RelayRequestTask(mDeviceId, packageName);
            // 请求应用图标
            RelayAppRemoteHelper.getInstance().getAppIconManager().runOnUi(relayRequestTask, packageName);

            // Must come after mDeviceId is set. It decides mConnectionPending, which
            // onAttachedToWindow reads.
            refreshConnectionState();

            MiReportUtils.reportDisplayDuration(System.currentTimeMillis());

            resizeIfNeeded();
            SubScreenUnlockManager.getInstance().onKeyguardChanged(mDeviceId, mScreenId);
        }

    }

    @Override
    public void onLoadingStart() {
        // Despite the name, it hides the loading mask and shows the no-connection mask, on the
        // main thread.
        Mirror.runOnMainThread(() -> {
            hideLoadingMask();
            mNoConnectionMaskView.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onLoadingEnd() {
        // Clears the loading, permission and no-connection masks 100 ms later. Touch forwarding to
        // the remote starts immediately.
        mLoadingMaskView.postDelayed(() -> {
            hideLoadingMask();
            mPermissionMaskView.setVisibility(View.GONE);
            mNoConnectionMaskView.setVisibility(View.GONE);
        }, 100);
        mMirrorView.setOnTouchListener(mInputListener);
    }

    @Override
    public boolean isRemote() {
        return windowMode != 1;
    }

    /**
     * True when either side differs by more than 20 px. Example: 1080x2000 against 1080x2015 needs
     * no resize, while 1080x2030 does.
     */
    public final boolean needResize(int width, int height, int remoteWidth, int remoteHeight) {
        MirrorLogger.debug3(logTag, "needResize, window size width x height: " + width + " x " + height + ", remote size width x height: " + remoteWidth + " x " + remoteHeight);
        return (Math.abs(width - remoteWidth) > 20 || Math.abs(height - remoteHeight) > 20);
    }

    @Override
    public void setGenericInputHandler(InputListener listener) {
        mGenericInputHandler = listener;
    }

    public InputListener getGenericInputHandler() {
        return mGenericInputHandler;
    }

    /**
     * Runs on the main handler and ignores other screens. Unless the window aspect mismatches, it
     * locks the orientation to the remote shape (wider gives landscape) and marks resizing so the
     * mask covers the change. Touch mapping is always reconfigured with the new config.
     */
    @Override
    public void onCommand(DisplayConfig config, int screenId) {
        MirrorLogger.debug3(logTag, "onRemoteDisplaySizeChange");
        Mirror.getApp().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (screenId != getScreenId()) {
                    return;
                }
                mRemoteConfig = config;
                mShowingMultiWindowMask = isWindowAspectMismatch();
                if (!mShowingMultiWindowMask) {

                    if (config.getWidth() > config.getHeight()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                    mResizing = true;
                }
                mMirrorMaskView.post(() -> {
                    updateMaskView();
                });
                mInputListener.configure(getScreenId(), config);
            }
        });
    }

    /**
     * Reapplies the layout for the new package's theme. A resize is requested if the bar sizes
     * change the usable area, and the icon is refreshed.
     */
    public final void onTargetPkgChanged(String pkg) {
        setTargetPkg(pkg);
        if (isLandscape()) {
            applyLandscapeLayout(true);
        } else {
            applyPortraitLayout();
        }
        resizeIfNeeded();
        updateScreenAppIcon(mDeviceId);
    }

    /**
     * Places the title bar, mirror view and navigation bar side by side. The bar heights become
     * widths, and the mirror view takes the remaining width with weight 1. System bars are hidden
     * (only the status bars when mStatusBarFsgMode) and can be swiped back briefly. Bar sizes and
     * colors are recomputed only when statusBarColorChanged is true.
     */
    public final void applyLandscapeLayout(boolean statusBarColorChanged) {

        if (statusBarColorChanged) {
            refreshTitleBarHeight();
        }
        if (mStatusBarFsgMode) {
            mInsetsController.hide(WindowInsetsCompat.Type.statusBars());
        } else {
            mInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        }
        mInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams titleBarLayoutParams = (LinearLayout.LayoutParams) mTitleBar.getLayoutParams();
        titleBarLayoutParams.width = mTitleBarHeight;
        titleBarLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        mTitleBar.setLayoutParams(titleBarLayoutParams);
        mTitleBar.setBackgroundColor(mTitleBarColor);

        LinearLayout.LayoutParams mirrorViewLayoutParams = (LinearLayout.LayoutParams) mMirrorView.getLayoutParams();
        mirrorViewLayoutParams.width = 0;
        mirrorViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mirrorViewLayoutParams.weight = 1;
        mMirrorView.setLayoutParams(mirrorViewLayoutParams);

        LinearLayout.LayoutParams navigationBarLayoutParams = (LinearLayout.LayoutParams) mNavigationBar.getLayoutParams();
        navigationBarLayoutParams.width = mNavigationBarHeight;
        navigationBarLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        mNavigationBar.setLayoutParams(navigationBarLayoutParams);
        mNavigationBar.setBackgroundColor(mNavigationBarColor);

        logLayoutSizes();
    }

    /**
     * Stacks the bars vertically with the system bars shown. Unlike the landscape path, bar sizes
     * and colors are always recomputed first.
     */
    public final void applyPortraitLayout() {

        refreshTitleBarHeight();
        mInsetsController.show(WindowInsetsCompat.Type.systemBars());
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams titleBarLayoutParams = (LinearLayout.LayoutParams) mTitleBar.getLayoutParams();
        titleBarLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        titleBarLayoutParams.height = mTitleBarHeight;
        mTitleBar.setLayoutParams(titleBarLayoutParams);
        mTitleBar.setBackgroundColor(mTitleBarColor);

        LinearLayout.LayoutParams mirrorViewLayoutParams = (LinearLayout.LayoutParams) mMirrorView.getLayoutParams();
        mirrorViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mirrorViewLayoutParams.height = 0;
        mirrorViewLayoutParams.weight = 1;
        mMirrorView.setLayoutParams(mirrorViewLayoutParams);

        LinearLayout.LayoutParams navigationBarLayoutParams = (LinearLayout.LayoutParams) mNavigationBar.getLayoutParams();
        navigationBarLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        navigationBarLayoutParams.height = mNavigationBarHeight;
        mNavigationBar.setLayoutParams(navigationBarLayoutParams);
        mNavigationBar.setBackgroundColor(mNavigationBarColor);

        logLayoutSizes();
    }

    public final void logLayoutSizes() {
        MirrorLogger.debug3(logTag, "mTitleBarHeight: " + mTitleBarHeight + ", mNavigationBarHeight: " + mNavigationBarHeight);
        // Posted so the sizes are read after the layout pass that the new layout params trigger.
        mLinearLayout.post(() -> {
            MirrorLogger.debug3(logTag, "mLinearLayout width x height: " + mLinearLayout.getWidth() + "x" + mLinearLayout.getHeight());
            MirrorLogger.debug3(logTag, "mMirrorView width x height: " + mMirrorView.getWidth() + "x" + mMirrorView.getHeight());
            MirrorLogger.debug3(logTag, "mTitleBar width x height: " + mTitleBar.getWidth() + "x" + mTitleBar.getHeight());
            MirrorLogger.debug3(logTag, "mNavigationBar width x height: " + mNavigationBar.getWidth() + "x" + mNavigationBar.getHeight());
        });
    }

    /**
     * After a remote theme arrives, uses its dark or light page color. Before that, uses the
     * package theme's primary color resource.
     */
    public final void refreshTitleBarColor() {
        final AppTheme theme = AppTheme.forPackage(mTargetPkg);
        if (mThemeReceived) {
            mTitleBarColor = mDarkTheme ? theme.darkPageColor : theme.pageColor;
        } else {
            mTitleBarColor = ResourceUtils.getColor(theme.primaryResId);
        }
    }

    /**
     * The title bar gets status-bar height only in full-screen mode for a non-dark app theme, and
     * is 0 otherwise. The call then refreshes the title color, navigation height and navigation
     * color, so all four stay consistent.
     */
    public final void refreshTitleBarHeight() {

        if (needsTitleBar()) {
            mTitleBarHeight = DeviceUtils2.getStatusBarHeight(this, 100);
        } else {
            mTitleBarHeight = 0;
        }
        refreshTitleBarColor();
        refreshNavigationBarHeight();
        refreshStatusBarColor();
    }

    public final boolean needsTitleBar() {
        if (windowMode != 1) {
            return false;
        }

        final AppTheme theme = AppTheme.forPackage(mTargetPkg);
        return !theme.dark;
    }

    /**
     * Free window mode uses a fixed 44. Split-screen uses the default height only while
     * mFullWindowMode is true, and 0 otherwise. Every other mode uses the system navigation bar
     * height read in readIntentExtras.
     */
    public final void refreshNavigationBarHeight() {
        switch (windowMode) {
            case 5: // 自由窗口
                mNavigationBarHeight = 44;
                break;
            case 6: // 分屏
                if (mFullWindowMode) {
                    mNavigationBarHeight = mDefaultNavigationBarHeight;
                } else {
                    mNavigationBarHeight = 0;
                }
                break;
            default:
                mNavigationBarHeight = mDefaultNavigationBarHeight;
                break;
        }
    }

    /**
     * After a remote theme arrives, uses its dark page color in dark theme and its dark surface
     * color otherwise. Before that, uses the package theme's secondary color resource.
     */
    public final void refreshNavigationBarColor() {
        final AppTheme theme = AppTheme.forPackage(mTargetPkg);
        if (mThemeReceived) {
            mNavigationBarColor = mDarkTheme ? theme.darkPageColor : theme.darkSurfaceColor;
        } else {
            mNavigationBarColor = ResourceUtils.getColor(theme.secondaryResId);
        }
    }

    /**
     * Sets the navigation-bar color, not a status-bar color. Free window mode always uses the
     * theme color. Other modes use the fixed dark relay color when mStatusBarFsgMode is true. In
     * split-screen outside full-window mode, the color is left unchanged.
     */
    public final void refreshStatusBarColor() {
        switch (windowMode) {
            case 5: // 自由窗口
                refreshNavigationBarColor();
                break;
            case 6: // 分屏
                if (mFullWindowMode) {
                    if (mStatusBarFsgMode) {
                        mNavigationBarColor = ResourceUtils.getColor(R.color.mc_relay_page_dark);
                    } else {
                        refreshNavigationBarColor();
                    }
                }
                break;
            default:
                if (mStatusBarFsgMode) {
                    mNavigationBarColor = ResourceUtils.getColor(R.color.mc_relay_page_dark);
                } else {
                    refreshNavigationBarColor();
                }
        }
    }

    /**
     * Recomputes both colors and paints the bars without touching sizes, so it is cheap enough for
     * theme callbacks.
     */
    public final void applyThemeColors() {
        refreshTitleBarColor();
        refreshStatusBarColor();
        mTitleBar.setBackgroundColor(mTitleBarColor);
        mNavigationBar.setBackgroundColor(mNavigationBarColor);
    }

    /**
     * Called when system dark mode flips. After a remote theme has been received, only the mask
     * and backgrounds follow the system, and the bar appearance and colors keep the remote theme.
     */
    private void applyNavigationBarAppearance(boolean dark) {
        mMirrorMaskView.setDarkMode(dark);
        mRoot.setBackgroundColor(ResourceUtils.getColor(R.color.mc_mirror_view_bg));
        mMirrorView.setBackgroundColor(ResourceUtils.getColor(R.color.mc_mirror_view_bg));
        if (!mThemeReceived) {
            mInsetsController.setAppearanceLightNavigationBars(!dark);
            applyThemeColors();
        }
    }

    private boolean isLandscape() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Replaces the loading mask with the permission mask, using a global or CN text. With
     * needAction, the button requests the remote display again and returns to the loading mask.
     */
    private void showPermissionMask(boolean needAction) {
        hideLoadingMask();
        int stringResId;
        boolean isGlobal = Build.IS_INTERNATIONAL_BUILD;
        String deviceName = LyraUtils.getDeviceDisplayName(mDeviceId);
        if (isGlobal) {
            stringResId = R.string.mc_permission_desc_global;
        } else {
            stringResId = R.string.mc_permission_desc_cn;
        }
        String desc = getString(stringResId, deviceName);
        mPermissionMaskView.setMessage(desc);
        if (needAction) {
            mPermissionMaskView.setActionButton(getString(R.string.mc_common_send_request), v -> {
                MirrorLogger.info3(logTag, "click permissionMaskView button");
                requestCreateRemoteDisplay();
                showLoadingMask();
                mPermissionMaskView.setVisibility(View.GONE);
            });
        } else {
            mPermissionMaskView.hideActionButton();
        }
        mPermissionMaskView.setVisibility(View.VISIBLE);
    }


    /**
     * A display that already exists is torn down and shows the mask without a button. Before
     * creation, only reason 1 gets the request button.
     */
    public void onPermissionDenied(int reason) {
        if (mIsDestroyed) {
            MirrorLogger.info3(logTag, "onPermissionDenied has destroyed");
            return;
        }
        MirrorLogger.info3(logTag, "onPermissionDenied " + reason);
        mPermissionPrompting = false;
        if (mDisplayCreated) {
            MirrorLogger.info3(logTag, "onPermissionDenied disconnect");
            showPermissionMask(false);
            releaseResources();

        } else {
            showPermissionMask(reason == 1);
        }
    }

    /**
     * If a prompt was pending, goes back to the loading mask. Otherwise it offers the request
     * button, but only while no display exists.
     */
    public void onPermissionGranted() {
        if (mIsDestroyed) {
            MirrorLogger.info3(logTag, "onPermissionGranted has destroyed");
            return;
        }
        MirrorLogger.info3(logTag, "onPermissionGranted prompting:" + mPermissionPrompting);
        if (mPermissionPrompting) {
            mPermissionPrompting = false;
            showLoadingMask();
            mPermissionMaskView.setVisibility(View.GONE);
        } else {
            if (!mDisplayCreated) {
                showPermissionMask(true);
            }
        }
    }

    /**
     * A pending prompt is only consumed here, and the mask stays as it is. Otherwise the request
     * button is offered while no display exists.
     */
    public void onPermissionPrompt() {
        if (mIsDestroyed) {
            MirrorLogger.info3(logTag, "onPermissionPrompt has destroyed");
            return;
        }
        MirrorLogger.info3(logTag, "onPermissionPrompt prompting:" + mPermissionPrompting);
        if (mPermissionPrompting) {
            mPermissionPrompting = false;
        } else {
            if (!mDisplayCreated) {
                showPermissionMask(true);
            }
        }
    }

    /**
     * Marks a prompt as pending and shows the permission mask without a button, so the next
     * granted or prompt callback consumes the flag.
     */
    public void onPermissionPrompting() {
        MirrorLogger.info3(logTag, "onPermissionPrompting");
        mPermissionPrompting = true;
        hideLoadingMask();
        int stringResId;
        String deviceName = LyraUtils.getDeviceDisplayName(mDeviceId);
        stringResId = R.string.mc_permission_prompting;
        String desc = getString(stringResId, deviceName);
        mPermissionMaskView.setMessage(desc);
        mPermissionMaskView.hideActionButton();
        mPermissionMaskView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClosed() {
        MirrorLogger.debug3(logTag, "onMirrorFailed deviceId: " + mDeviceId + " , hashCode: " + this.hashCode());
        // Posted to the root view so the mask change runs on the UI thread.
        mRoot.post(() -> mNoConnectionMaskView.setVisibility(View.VISIBLE));
    }

    @Override
    public void onSinkDisconnected() {
        // Reports the effective mirror duration with the last remote timestamp, then resets the
        // timer for a possible reconnect.
        mTimer.reportAndReset(mDeviceId, false, mTargetPkg, mLastRemoteTimestamp);
    }

    /**
     * Known error codes finish the task immediately. Any other reason keeps the activity: on the
     * next frame it forces portrait, shows the disconnected mask and releases the session, and
     * this step is skipped if the activity is already finishing.
     */
    @Override
    public void onDismissed(int reason) {
        MirrorLogger.debug3(logTag, "onMirrorDisconnected " + reason);
        if (mIsDestroyed) {
            MirrorLogger.info3(logTag, "onMirrorDisconnected has destroyed");
            return;
        }
        if (ErrorCodeUtils.isKnownErrorCode(reason)) {
            MirrorLogger.debug3(logTag, "onMirrorDisconnected finish");
            finishAndRemoveTask();
        } else {
            mRoot.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mDisconnectedMaskView.setVisibility(View.VISIBLE);
                    releaseResources();
                }
            });
        }
    }

    /**
     * Marks the session destroyed first, so callbacks arriving later return early. It then stops
     * the mirror, detaches the key, text, motion and input-device listeners, and leaves
     * MessageDispatcher. Finally it closes the connection if needed and reports the display
     * closed. It can run twice, once from a dismissal and again from onDestroy.
     */
    private void releaseResources() {
        MirrorLogger.debug3(logTag, "destroy");
        mIsDestroyed = true;
        mDisplayCreated = false;
        mMirrorView.announceForAccessibility(getBaseContext().getString(R.string.mc_subscreen_display_eonnect_closed));
        mMirrorView.removeCallbacks(mHideMirrorRunnable);
        mController.stopMirror(0);
        mInputHandleView.setOnKeyListener(null);
        mInputHandleView.removeTextChangedListener(mInputUtils.getTextWatcher());
        mInputManager.unregisterInputDeviceListener(mInputUtils.getDeviceListener());
        mMirrorView.getSurfaceView().setOnGenericMotionListener(null);
        mMirrorView.removeListeners();
        MessageDispatcher.getInstance().removeCallback(this);
        MirrorLogger.debug3(logTag, "closeConnectIfNeed");
        MirrorConnectManager.getManager().closeConnectIfNeeded(mDeviceId, this);
        SubScreenUnlockManager.getInstance().onDisplayClosed(mDeviceId, mScreenId);//发送副屏解锁状态：关闭镜像
        SubScreenAppNameManager.getInstance().onSubScreenStop(mTargetPkg);
        MirrorUtils.sendMirrorDevicesBroadcastWithInfo(this, mDeviceId, null, 1);
    }

    /**
     * Type 100012 resets the duration timer. For type 100024 the size value is kept in
     * mLastRemoteTimestamp for the disconnect report.
     */
    @Override
    public void onSinkInfo(int type, long size) {
        if( type == 100012 ){
            mTimer.reset();
        }
        if( type == 100024 ){
            mLastRemoteTimestamp = size;
        }
    }

    @Override
    public void onSinkInfo(int type, long size, long extraData) {
        if( type == IMirrorCommon.kSinkInfoVideoBufferingEnd ){
            // extraData is divided by 1000 with integer division before it is added, so 2500 adds
            // 2.
            mTimer.addExtraDuration(extraData / 1000);
        }

    }


    public void onSessionHidden(String deviceId, int screenId) {
        // Reacts only to the matching device and screen, and finishes the task unless the session
        // was already released.
        if (TextUtils.equals(deviceId, this.mDeviceId) && mScreenId == screenId) {
            MirrorLogger.info3(logTag, "onHide");
            if (mIsDestroyed) {
                MirrorLogger.info3(logTag, "onHide has destroyed");
                return;
            }
            MirrorLogger.info3(logTag, "onHide finish");
            finishAndRemoveTask();
        }
    }

    /**
     * Acts only for start reason 17. It adopts a changed package name, and on the first
     * notification opens the connection and requests the remote display. mDisplayCreateRequested
     * keeps that request to one per instance.
     */
    public void onSourceNotification(String deviceId, String pkg) {
        if (!TextUtils.equals(deviceId, this.mDeviceId)) {
            return;
        }

        if (mStartReason == 17 && !TextUtils.equals(pkg, mTargetPkg)) {
            MirrorLogger.warn3(logTag, "onSourceReceiveNotification pkg changed, old: " + mTargetPkg + ", new: " + pkg);
            mTargetPkg = pkg;
        }
        if (mStartReason == 17 && !mDisplayCreateRequested) {
            mDisplayCreateRequested = true;
            MirrorLogger.info3(logTag, "onSourceReceiveNotification create display");
            MirrorConnectManager.getManager().createConnect(mDeviceId, this);

            requestCreateRemoteDisplay();

        }

    }

    /**
     * Applies on the first theme or when dark and light flip. Any string other than "dark" counts
     * as light.
     */
    public void onThemeChanged(String deviceId, String theme) {
        if (TextUtils.equals(deviceId, mDeviceId)) {
            boolean themeReceived = mThemeReceived;
            mThemeReceived = true;
            boolean dark = "dark".equals(theme);
            if (!themeReceived || (dark != mDarkTheme)) {
                mDarkTheme = dark;
                mInsetsController.setAppearanceLightStatusBars(!dark);
                applyThemeColors();
            }
        }
    }

    public volatile boolean mDisplayCreateRequested;

    /**
     * Needs app info with a non-empty icon path. It then sets the app name and icon, updates the
     * task description and refreshes the masks. Without that info, the name and icon keep their
     * previous values, which are null on the first call.
     */
    public final void updateScreenAppIcon(String deviceId) {
        if(LyraUtils.getAppInfoById(mTargetPkg) != null){
            String iconFilePath = LyraUtils.getAppInfoById(mTargetPkg).getIconPath();
            if (TextUtils.isEmpty(iconFilePath)) {
                return; // 兜底下:若无图标则暂不更新Icon
            }
            mAppName = DeviceDisplay.getDeviceName(mTargetPkg);
            mAppIcon = LyraUtils.loadBitmap(iconFilePath);
            String appName = DeviceDisplay.getNameWithSuffix(mAppName, deviceId);
            MirrorLogger.debug3(logTag, "updateScreenAppIcon wrapAppName:" + appName + "appIcon ," + mAppIcon + mAppName);
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(appName, mAppIcon);
            setTaskDescription(taskDescription);
            updateMaskView();
        }
    }

    public final void disconnectTimeout() {
        MirrorLogger.debug3(logTag, "disconnectTimeout");
        finishAndRemoveTask();
    }


    public final void addKeepScreenFlag() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final void showMirror() {
        MirrorLogger.debug3(logTag, "showMirror()");
        if (mLoadingCallback != null) {
            mLoadingCallback.onLoadingEnd();
            mLoadingCallback = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Once a screen exists, Back is sent to the remote as a down and an up. It finishes the
        // task only while an error or permission mask is visible. Back is never passed to super.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (mScreenId > 0) {
                mInputUtils.sendKeyMessage(KeyEvent.KEYCODE_BACK, true, mScreenId, mDeviceId);
                mInputUtils.sendKeyMessage(KeyEvent.KEYCODE_BACK, false, mScreenId, mDeviceId);
            }

            if (mNoConnectionMaskView.getVisibility() == View.VISIBLE ||
                    mDisconnectedMaskView.getVisibility() == View.VISIBLE || mPermissionMaskView.getVisibility() == View.VISIBLE) {
                finishAndRemoveTask();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only in split-screen. True when the usable height is under 1.02 times the width, or when the
     * remote display is landscape. Example: 1200x1180 gives 1180 < 1224, so it mismatches.
     */
    public boolean isWindowAspectMismatch() {
        if (windowMode != 6) {
            return false;
        }

        Size windowSize = getWindowSize();
        if (windowSize.getHeight() < windowSize.getWidth() * 1.02) {
            return true;
        }

        return mRemoteConfig.getWidth() > mRemoteConfig.getHeight();
    }

    public String getRemoteDeviceId() {
        return mDeviceId;
    }

    /**
     * A window spanning the full width counts as full-window only when its top edge is not 0. Any
     * narrower window always counts as full-window.
     */
    public boolean isFullWindowMode() {
        Rect currentWindowMetrics = getWindowManager().getCurrentWindowMetrics().getBounds();
        Rect maximumWindowMetrics = getWindowManager().getMaximumWindowMetrics().getBounds();

        if(currentWindowMetrics.left == maximumWindowMetrics.left && currentWindowMetrics.right == maximumWindowMetrics.right){
            int statusBarHeight = currentWindowMetrics.top;
            return statusBarHeight != 0;
        }else {
            return true;
        }
    }

    public int getScreenId() {
        return mScreenId;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getTargetPkg() {
        return mTargetPkg;
    }

    /**
     * Keeps SubScreenAppNameManager in step: stop for the old package, then start for the new one.
     * A null on either side skips that call, and the same package is stopped and restarted.
     */
    public final void setTargetPkg(String targetPkg) {
        if (mTargetPkg != null) {
            SubScreenAppNameManager.getInstance().onSubScreenStop(mTargetPkg);
        }
        if (targetPkg != null) {
            SubScreenAppNameManager.getInstance().onSubScreenStart(targetPkg);
        }

        this.mTargetPkg = targetPkg;
    }

    /**
     * The current window bounds minus both bars along the layout axis: width in landscape, height
     * in portrait. Example: portrait 1080x2400 with an 80 px title and 120 px nav gives 1080x2200.
     */
    public final Size getWindowSize() {
        Rect bounds = getWindow().getWindowManager().getCurrentWindowMetrics().getBounds();
        int width = bounds.width();
        int height = bounds.height();

        if (isLandscape()) {
            width -= (mTitleBarHeight + mNavigationBarHeight);
        } else {
            height -= (mTitleBarHeight + mNavigationBarHeight);
        }

        return new Size(width, height);
    }

    public final void resizeIfNeeded() {
        Size windowSize = getWindowSize();
        int width = windowSize.getWidth();
        int height = windowSize.getHeight();
        // Needs mRemoteConfig, so callers run only after onInputEvent or under the config null
        // check in onConfigurationChanged.
        boolean needSendResize = needResize(width, height, mRemoteConfig.getWidth(), mRemoteConfig.getHeight());
        if (needSendResize) {
            sendResizeMessage(windowSize);
        }

    }

    /**
     * Shows the resize mask first, then sends the size. Density is 0 for apps whose theme is
     * enabled and the local dpi otherwise. The first argument is 0 in landscape and 1 in portrait.
     */
    public void sendResizeMessage(Size size) {
        mResizing = true;
        this.mMirrorMaskView.post(() -> {
            updateMaskView();
        });
        int width = size.getWidth();
        int height = size.getHeight();
        boolean uiInWindow = isLandscape();
        int density = 0;
        AppTheme theme = AppTheme.forPackage(mTargetPkg);
        if (!theme.enabled) {
            density = DeviceUtils2.getDensityDpi(this);
        }
        MirrorLogger.debug3(logTag, "sendResizeMessage, width: " + width + ", height: " + height);
        StartDragAndDropMessageHandler.getInstance().sendRequestAppScreenResize(uiInWindow ? 0 : 1, this.getPackageName(), mScreenId, width, height, density, 0, mDeviceId, mStartReason, windowMode);

    }

    public boolean isActivityResumed() {
        return isActivityResume;
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only logs the new package. The running session keeps its target.
        String pkg = intent.getStringExtra("mirror:target_pkg");
        MirrorLogger.info3(logTag, "onNewIntent, mTargetPkg: " + mTargetPkg + ", new pkg: " + pkg);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // While no terminal is known, input devices are checked instead of raising the soft
        // keyboard.
        if (mConnectionPending) {
            mInputUtils.checkInputDevice();
        }else {
            mInputUtils.showSoftInput();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MirrorLogger.debug3(logTag, "onConfigurationChanged " + newConfig);
        // Ignored until a remote config exists, because the resize and aspect checks below read
        // it.
        if (getResources() == null || getResources().getDisplayMetrics() == null || mRemoteConfig == null) {
            return;
        }

        // On the flipped-out small screen, the change is ignored, so layout and resize keep their
        // previous state.
        if (isFlippedOut()) {
            MirrorLogger.debug3(logTag, "flip out, ignore config change");
            return;
        }

        int curWindowMode = SystemUtils.getWindowingMode(this);
        boolean activeWindowModeChanged = curWindowMode != this.windowMode;
        if (activeWindowModeChanged) {
            MirrorLogger.debug3(logTag, "onConfigurationChanged windowMode changed " + windowMode + " -> " + curWindowMode + ", mIsShowCrossView:" + isCrossDeviceShowing);
            windowMode = curWindowMode;
            // A cross-device auth in progress is re-sent so the remote side sees the new window
            // mode.
            if(isCrossDeviceShowing){
                RemoteTrustManager.getInstance().sendAuthAction(mDeviceId, PhoneSubScreenMirrorActivity.this, RemoteTrustManager.getInstance().isFingerprintAvailable(), true);
            }
        }
        // In split-screen, a change of full-window state counts as a mode change, which forces the
        // landscape path to recompute bar sizes.
        if( windowMode == 6 ){
            boolean fullScreenMode = isFullWindowMode();
            if( fullScreenMode != this.mFullWindowMode ){
                this.mFullWindowMode = fullScreenMode;
                activeWindowModeChanged = true;
            }
        }
        int curOrientation = newConfig.orientation;
        boolean orientationChanged = false;

        if (curOrientation != orientation) {
            MirrorLogger.debug3(logTag, "onConfigurationChanged orientation changed " + orientation + " -> " + curOrientation);
            orientation = curOrientation;
            orientationChanged = true;
        }
        // Mask state is recomputed on every change, but the layout is rebuilt only when the mode
        // or orientation changed.
        mShowingMultiWindowMask = isWindowAspectMismatch();
        updateMaskView();
        if (activeWindowModeChanged || orientationChanged) {

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                applyLandscapeLayout(activeWindowModeChanged);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                applyPortraitLayout();
            }
        }
        final ViewGroup.LayoutParams layoutParams = mLinearLayout.getLayoutParams();
        Rect bounds = getWindow().getWindowManager().getCurrentWindowMetrics().getBounds();
        // Pins the content height to the current window height before the resize check, so
        // getWindowSize and the layout agree.
        layoutParams.height = bounds.height();
        mLinearLayout.setLayoutParams(layoutParams);
        MirrorLogger.debug3(logTag, "mLinearLayout height: " + layoutParams.height);
        resizeIfNeeded();

        boolean darkMode = DeviceUtils2.isDarkMode();
        if (mDarkModeCached != darkMode) {
            mDarkModeCached = darkMode;
            applyNavigationBarAppearance(darkMode);
        }
        addKeepScreenFlag();
    }

    /**
     * Only on devices matching DeviceUtils2.isSpecialDevice: a full-screen window whose longer
     * usable side is under 1500 px.
     */
    public final boolean isFlippedOut() {
        if(!DeviceUtils2.isSpecialDevice()){
            return false;
        }

        boolean fullScreenWindowMode = SystemUtils.isFullScreenWindowMode(this);
        Size windowSize = getWindowSize();
        boolean isSmallScreen = Math.max(windowSize.getWidth(), windowSize.getHeight()) < 1500;
        if (fullScreenWindowMode && isSmallScreen) {
            return true;
        }
        return false;
    }

    /**
     * The order matters. initViews needs the device id, window mode and insets controller read
     * first, and init needs the views for its input and mask setup.
     */
    public final void setupActivity() {
        readIntentExtras();
        initViews();
        init();
    }

    public final void readIntentExtras() {

        // Registers this instance with SinkViewController before anything else, and starts in
        // portrait whatever the device orientation is.
        SinkViewController.getInstance().setSubScreenActivity(this);
        mDeviceId = getIntent().getStringExtra("mirror:device_id");
        mStartReason = getIntent().getIntExtra("mirror:start_reason", -1);
        String pkg = getIntent().getStringExtra("mirror:target_pkg");
        setTargetPkg(pkg);
        windowMode = SystemUtils.getWindowingMode(this);

        orientation = Configuration.ORIENTATION_PORTRAIT;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        mStatusBarFsgMode = !SystemUtils.getForceFsgNavBar(Mirror.getApp().getContentResolver());
        mDefaultNavigationBarHeight = DeviceUtils2.getNavigationBarHeight(Mirror.getApp());
    }


    private void initViews() {
        mRoot = findViewById(R.id.root);
        mLinearLayout = findViewById(R.id.mirror_content);
        mTitleBar = findViewById(R.id.title_bar);
        mNavigationBar = findViewById(R.id.navigation_bar);
        mMirrorView = findViewById(R.id.mirror_view);
        mPermissionMaskView = findViewById(R.id.mask_missing_permission);
        mDisconnectedMaskView = findViewById(R.id.mask_disconnected);
        mNoConnectionMaskView = findViewById(R.id.mask_no_connection);
        mLoadingMaskView = findViewById(R.id.mask_loading);
        mSinkTrustAuthView = findViewById(R.id.sink_auth_control);
        mInputHandleView = findViewById(R.id.virtual_keyboard_input);
        mMirrorMaskView = findViewById(R.id.mirror_mask_view);
        mMultiWindowMaskView = findViewById(R.id.mc_multi_window_mask_view);
        // Runs after mInsetsController exists and with windowMode already read, so the first
        // layout uses the real bar sizes.
        applyPortraitLayout();
        mMirrorView.setSurfaceListener(this);
        mMirrorView.getSinkView().setSubScreen(true);
        mLoadingMaskView.setLoadingStyle();
        mLoadingMaskView.setTitle(getString(R.string.mc_mirror_loading_title));
        mLoadingMaskView.setMessage(getString(BuildSelector.selectByBuild(R.string.mc_common_connecting_to_device, R.string.mc_common_connecting_to_device_xiaomi_only), LyraUtils.getDeviceDisplayName(mDeviceId)));
        mPermissionMaskView.setTitle(getString(R.string.mc_flip_permission_title));

        mDisconnectedMaskView.setTitle(getString(R.string.mc_flip_disconnected_title));
        mDisconnectedMaskView.setMessage(getString(BuildSelector.selectByBuild(R.string.mc_flip_disconnected_desc, R.string.mc_flip_disconnected_desc_xiaomi_only), LyraUtils.getDeviceDisplayName(mDeviceId)));
        mDisconnectedMaskView.setActionButton(getString(R.string.mc_close_device_info), v -> {
            MirrorLogger.info3(logTag, "click disconnectedMaskView button");
            finishAndRemoveTask();
        });
        mDisconnectedMaskView.setErrorStyle();

        mNoConnectionMaskView.setTitle(getString(R.string.mc_flip_no_connection_title));
        mNoConnectionMaskView.setMessage(getString(BuildSelector.selectByBuild(R.string.mc_flip_disconnected_desc, R.string.mc_flip_disconnected_desc_xiaomi_only), LyraUtils.getDeviceDisplayName(mDeviceId)));
        mNoConnectionMaskView.setActionButton(getString(R.string.mc_close_device_info), v -> {
            MirrorLogger.info3(logTag, "click connectFailMaskView button");
            finishAndRemoveTask();
        });
        mNoConnectionMaskView.setErrorStyle();

        // 鉴权内容
        mSinkTrustAuthView.setCallback(new SinkTrustAuthView.AuthViewCallback() {

            @Override
            public boolean isSubScreen() {
                return true;
            }

            // Finishes only when a rebind was pending or the cancel was an abort. Otherwise it
            // returns without finishing.
            @Override
            public void onAuthCancel(boolean aborted) {
                MirrorLogger.debug3(logTag, "onCancelClicked isRisk:" + aborted);
                if (!needRebind && !aborted) {
                    return;
                }
                needRebind = false;
                finishAndRemoveTask();
            }

            @Override
            public void onVisibilityChanged(boolean shown) {
                // Showing the auth view reports hidden, which schedules the lock message. Hiding
                // it while the activity is visible reports visible, which unlocks. On show it
                // records whether the phone keyguard was unlocked. On hide it clears that record
                // and the rebind flag.
                boolean activityPaused = !shown && mActivityVisible;
                sendLockMessageByVisible(activityPaused);
                if (!TextUtils.isEmpty(mDeviceId) && shown) {
                    boolean remoteUnlock = MirrorController.getInstance().getRemoteKeyGuardLockStatus(mDeviceId) == Boolean.FALSE;
                    isAuthViewUnlockFlag = remoteUnlock;
                    MirrorLogger.debug3(logTag, "showAuthViewWithPhoneUnlockStatus = " + isAuthViewUnlockFlag);
                }
                if (!shown) {
                    isAuthViewUnlockFlag = false;
                    needRebind = false;
                }
            }

            @Override
            public void onRetry() {

            }

            @Override
            public boolean isFlipped() {
                return PhoneSubScreenMirrorActivity.this.isRemote();
            }
        });
        // Shown last, which also starts the 15 s fallback to the no-connection mask.
        showLoadingMask();
    }

    /**
     * Does nothing if the mask is already visible, so the 15 s fallback is armed once per showing.
     * If loading has not ended by then, the no-connection mask replaces it.
     */
    public final void showLoadingMask() {
        if (mLoadingMaskView != null && mLoadingMaskView.getVisibility() != View.VISIBLE) {
            mHideLoadingRunnable = () -> {
                mLoadingMaskView.setVisibility(View.GONE);
                mNoConnectionMaskView.setVisibility(View.VISIBLE);
            };
            Mirror.getApp().getMainHandler().postDelayed(mHideLoadingRunnable, 15000);

            mLoadingMaskView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Cancels the pending 15 s fallback so it cannot bring up the no-connection mask after loading
     * ends.
     */
    public final void hideLoadingMask() {
        if (mHideLoadingRunnable != null) {
            Mirror.getApp().getMainHandler().removeCallbacks(mHideLoadingRunnable);
            mHideLoadingRunnable = null;
        }
        mLoadingMaskView.setVisibility(View.GONE);
    }

    private void init() {
        mController = new MirrorSinkController(mDeviceId);
        mInputListener = new MirrorOnTouchHelper(mDeviceId);
        mInputUtils = new InputUtils(mDeviceId);
        // The icon is loaded before the masks receive it, so a cached icon appears at once.
        // Otherwise the masks get null.
        updateScreenAppIcon(mDeviceId);
        mPermissionMaskView.setAppIcon(mAppIcon);
        mNoConnectionMaskView.setAppIcon(mAppIcon);
        mDisconnectedMaskView.setAppIcon(mAppIcon);
        MessageDispatcher.getInstance().addCallback(this);
        MirrorController.getInstance().registerSubScreenTask(getTaskId(), this);
        mLoadingCallback = this;
        mDarkModeCached = DeviceUtils2.isDarkMode();
        mInputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        mInputManager.registerInputDeviceListener(mInputUtils.getDeviceListener(), null);
        // Input is set up while mScreenId is still -1. onInputEvent later passes the real id
        // through setScreenId.
        mInputUtils.setup(this, mInputHandleView, mMirrorView.getSurfaceView(), mMirrorView.getSinkView(), mScreenId, new InputUtils.InputEventListener() {
            @Override
            public void onPointerIconChanged(PointerIconMessage message) {

            }

            @Override
            public void onInputStateChanged(InputStateMessage message) {
                if (message.inputting) {
                    // Maps the remote caret Y into local surface pixels by the ratio of surface
                    // height to sink height. A position of (0,0) is treated as the bottom of the
                    // surface. Example: y 1000, surface 1800, sink 2400 gives 750.
                    if (message.x == 0 && message.y == 0) {
                        mInputY = mMirrorView.getSurfaceView().getHeight();
                    } else {
                        mInputY = message.y * (mMirrorView.getSurfaceView().getHeight()) / mMirrorView.getSinkView().getHeight();
                    }
                } else {
                    mInputY = -1;
                }
                mInputUtils.updateEditTextState(message.x, message.y, message.inputting);
            }
        });
        // Acquiring it wakes the screen. It is not reference counted, so repeated acquires in
        // onResume need only one release.
        mWakeLock = Mirror.getApp().getPowerManager().newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "SubScreenMirror:wakelock");
        mWakeLock.setReferenceCounted(false);
        if (!TextUtils.isEmpty(mTargetPkg) && !TextUtils.isEmpty(mDeviceId)) {
            RelayRequestTask relayRequestTask = new RelayRequestTask(mDeviceId, mTargetPkg);
            // 请求应用图标
            RelayAppRemoteHelper.getInstance().getAppIconManager().runOnUi(relayRequestTask, mTargetPkg);
        }
        mSinkTrustAuthView.setDeviceId(mDeviceId);

        mTimer = new EffectiveDurationTimer();

    }

    public void updateTrustAuthView(boolean showAuthView) {
        MirrorLogger.info3(logTag, "updateTrustAuthView() show: " + showAuthView);
        // This is one-shot: mShouldShowFirstTimeLock is cleared once it has acted, so later calls do
        // nothing until onInputEvent sets the flag again.
        if (!mShouldShowFirstTimeLock) {
            MirrorLogger.warn3(logTag, "showTrustAuthView mShouldShowCrossLock is false, do nothing.");
            return;
        }
        // With showAuthView the auth flow starts. Otherwise the auth view is dismissed, unless the
        // phone lock state has not changed.
        if (showAuthView) {
            showTrustAuthView();

        } else {
            refreshAuthStateAndFlags();
        }
        mShouldShowFirstTimeLock = false;
    }

    private void refreshAuthStateAndFlags(){
        Mirror.runOnMainThread(() -> {
            if (isDestroyed()) {
                return;
            }
            // Runs on the main thread and skips a destroyed activity. The secure flag is reapplied
            // from the sink config in both cases.
            Boolean remoteUnlock = MirrorController.getInstance().getRemoteKeyGuardLockStatus(mDeviceId);
            // 手机未锁且密码条按解锁状态显示过时，锁状态未变，不隐藏密码条
            if (remoteUnlock == Boolean.FALSE && isAuthViewUnlockFlag) {
                MirrorLogger.debug3(logTag, "keyguard lock status doesn't changed.");
            } else {
                mSinkTrustAuthView.dismiss();
            }
            boolean secure = mMirrorView.getSinkView().getConfig().secure;
            setSecureWindowFlag(secure);
        });
    }

    public void hideCrossView() {
        MirrorLogger.debug3(logTag, "hideCrossView");
        updateTrustAuthView(false);
    }

    /**
     * Marks the overtime as handled before removing the task, so a run already queued also does
     * nothing.
     */
    public final void cancelOvertime() {
        mOvertimeHandled = true;
        if (mOvertimeTask != null) {
            mMirrorView.removeCallbacks(mOvertimeTask);
        }
    }

    /**
     * Tries cross-device unlock first. Otherwise it checks in order: rebind without risk, locked
     * tips when fingerprint unlock is possible, rebind with risk, then risk tips when ready for
     * unlock. If none applies, nothing is shown.
     */
    public void showTrustAuthView() {
        MirrorLogger.info3(logTag, "showTrustAuthView()");
        MirrorLogger.debug3(logTag,  "canBind = " + RemoteTrustManager.getInstance().canBindForSide(isAuthenticated(), true) + ", padUnlockMethod = " + RemoteTrustManager.getInstance().getPadUnloadMethod());
        if (RemoteTrustManager.getInstance().canAuthCheck(true)) {
            showCrossView(mDeviceId);
            MirrorLogger.debug3(logTag, "can auth by cross device unlock");
        } else {
            if (showTrustAuthViewIfNeed()) {
                MirrorLogger.debug3(logTag, "need rebind because of switch is turned on");
                return;
            }
            MirrorLogger.debug3(logTag, "cannot auth by cross device unlock");
            if (RemoteTrustManager.getInstance().canFingerprintUnlock()) {
                MirrorLogger.debug3(logTag, "phone is locked by error");
                mSinkTrustAuthView.showLockedTips(LyraUtils.getDeviceDisplayName(mDeviceId));

                TrustReporter.reportRiskExpose(mDeviceId);
            } else if (RemoteTrustManager.getInstance().canBindWithRisk(isAuthenticated(), true)) {
                MirrorLogger.debug3(logTag, "needRebindBecauseOfRisk");
                mSinkTrustAuthView.showRebindTips(LyraUtils.getDeviceDisplayName(mDeviceId), false);
                TrustReporter.reportRiskExpose(mDeviceId);
            }else if(RemoteTrustManager.getInstance().isReadyForUnlock()){
                MirrorLogger.error3(logTag,"support pad unlock, but can not auth by risk");
                MirrorLogger.debug3(logTag, "need remove risk by phone");
                int riskStatus = RemoteTrustManager.getInstance().getRiskStatus();
                mSinkTrustAuthView.showRiskTips(LyraUtils.getDeviceDisplayName(mDeviceId), riskStatus, true);
                TrustReporter.reportRiskExpose(mDeviceId);
            }
        }
    }

    /**
     * Sets the needRebind field that onAuthCancel reads, so cancelling the shown tips finishes the
     * task.
     */
    public final boolean showTrustAuthViewIfNeed() {
        boolean needRebind = RemoteTrustManager.getInstance().canBindWithoutRisk(isAuthenticated(), true);
        MirrorLogger.debug3(logTag, "showTrustAuthViewIfNeed, needRebind:" + needRebind);
        if (needRebind) {
            this.needRebind = true;
            mSinkTrustAuthView.showAuthTips(true);
            return true;
        }
        return false;
    }


    @Override
    public String getAuthFromName() {
        return logTag;
    }

    public void showCrossView(String deviceId) {
        // This shares the one-shot flag with updateTrustAuthView, so it binds only while the flag
        // is still set.
        if (!mShouldShowFirstTimeLock) {
            MirrorLogger.debug3(logTag, "showCrossView mShouldShowFirstTimeLock is false, do nothing.");
            return;
        }
        mShouldShowFirstTimeLock = false;
        MirrorLogger.debug3(logTag, "showCrossView. deviceId:" + deviceId);
        if (mTrustHelper == null) {
            mTrustHelper = new RemoteTrustEventImpl();
        }
        // Every callback cancels the overtime timer. Only a downgrade finishes the task, and only
        // success clears isCrossDeviceShowing.
        mTrustHelper.bind(deviceId, this, new RemoteTrustEventImpl.AuthCallback() {
            @Override
            public void onAuthError() {
                cancelOvertime();
            }

            @Override
            public void onAuthAborted() {
                cancelOvertime();
            }

            @Override
            public void onAuthSuccess(AuthPeer sink, TrustMessage.AuthActionMessage authActionMessage) {
                MirrorLogger.debug3(logTag,  "onAuthSuccess, authFrom = " + sink.getAuthFromName() + ", unlockUi = " + authActionMessage.unlockUi);
                cancelOvertime();
                boolean unlockUi = authActionMessage.unlockUi;
                if (!unlockUi) {
                    hideCrossView();
                    // 跨设备鉴权成功刷新手机锁状态
                    SubScreenUnlockManager.getInstance().onPhoneUnlocked(deviceId);
                }
                boolean secure = mMirrorView.getSinkView().getConfig().secure;
                setSecureWindowFlag(secure);
                DeviceStatusManager.sendWakeUpRequest(deviceId);
                isCrossDeviceShowing = false;
            }

            @Override
            public void onAuthRetry() {
                cancelOvertime();
            }

            @Override
            public void onAuthUnavailable() {
                MirrorLogger.debug3(logTag,"onNonsupport");
                cancelOvertime();
                boolean secure = mMirrorView.getSinkView().getConfig().secure;
                setSecureWindowFlag(secure);
            }

            @Override
            public void onDowngraded() {
                MirrorLogger.debug3(logTag, "onCanceled and finish!");
                cancelOvertime();
                finishAndRemoveTask();
            }
        });
        isCrossDeviceShowing = true;
        RemoteTrustManager.getInstance().sendAuthAction(deviceId, this, RemoteTrustManager.getInstance().isFingerprintAvailable(), true);
        mOvertimeHandled = false;
        String code = SystemUtils.getOsDebugVersionCode();
        MirrorLogger.debug3(logTag, "osCode:" + code);
        // Only when the OS debug version code is exactly "3.0" does a 55 s timer finish the task,
        // unless an auth callback arrives first.
        if (!TextUtils.isEmpty(code)) {
            if (code.equals("3.0")) {
                MirrorLogger.debug3(logTag, "post to finish when overtime");
                if (mOvertimeTask == null) {
                    mOvertimeTask = () -> {
                        if (!mOvertimeHandled && !isFinishing() && !isDestroyed()) {
                            MirrorLogger.warn3(logTag, "overtime and finish!");
                            finishAndRemoveTask();
                        }
                    };
                }
                mMirrorView.removeCallbacks(mOvertimeTask);
                mMirrorView.postDelayed(mOvertimeTask, 55 * 1000);
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Skipped while finishing. The window layout is updated only when FLAG_SECURE actually
     * changes.
     */
    public void setSecureWindowFlag(boolean secure) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        final WindowManager.LayoutParams attributes = getWindow().getAttributes();
        int flags = attributes.flags;
        if (secure) {
            attributes.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        } else {
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_SECURE;
        }
        if (flags != attributes.flags) {
            Mirror.getApp().getWindowManager().updateViewLayout(getWindow().getDecorView(), attributes);
        }
    }

    public boolean isSessionDestroyed() {
        return mIsDestroyed;
    }

    public final void dismissAuthDialog() {
        // Clears the reference only after dismissing a showing dialog. A dialog that is not
        // showing keeps its reference.
        if (mPasswordPromptDialog != null && mPasswordPromptDialog.isShowing()) {
            mPasswordPromptDialog.dismiss();
            mPasswordPromptDialog = null;
        }
    }

    /**
     * Closes a still-showing password dialog along with the activity.
     */
    @Override
    public void finish() {
        super.finish();
        dismissAuthDialog();
    }

    public final void requestCreateRemoteDisplay() {
        MirrorLogger.info3(logTag, "requestCreateRemoteDisplay, start reason: " + mStartReason);
        // Only start reason 17 sends a request. It carries the usable window size and the local
        // dpi, or 0 when the app theme is enabled.
        switch (mStartReason) {
            case 17:
            {
                ScreenActionMessage message = ScreenActionMessage.generateOpenMirrorScreenMsg(mStartReason, mTargetPkg);
                Size size = getWindowSize();
                message.width = size.getWidth();
                message.height = size.getHeight();
                AppTheme appTheme = AppTheme.forPackage(mTargetPkg);
                message.density = appTheme.enabled ? 0 : DeviceUtils2.getDensityDpi(this);
                FusionUtils.sendMessage(message, mDeviceId);
                break;
            }


        }
    }

    public final void refreshConnectionState() {
        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        // A missing ConnectionManagerImpl counts as pending too. For a pending but connected
        // device, the Wi-Fi channel info is synced.
        boolean connectionPending = (connectionManager != null ? connectionManager.findTerminalById(mDeviceId) : null) == null;
        mConnectionPending = connectionPending;
        if (connectionPending && FusionUtils.isConnectedDevice(mDeviceId)) {
            WifiMccManager.getInstance(Mirror.getApp()).syncChannelInfo(mDeviceId);
        }
    }

    @Override
    public void onState(boolean securityMode, int screenMode) {
        // Compares with the mode recorded in the posted runnable, so an unchanged mode posts
        // nothing. FLAG_SECURE is toggled on the main handler.
        if( mSecurityMode == securityMode ){
            MirrorLogger.debug3(logTag,"onRemoteSecuritySizeChange: no change");
            return;
        }
        MirrorLogger.debug3(logTag, "onRemoteSecuritySizeChange: isSecurity " + securityMode + ", screenId: " + screenMode);

        Mirror.getApp().getMainHandler().post(() -> {
            if (securityMode) {
                PhoneSubScreenMirrorActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                PhoneSubScreenMirrorActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            mSecurityMode = securityMode;
        });
    }

    @Override
    public void onMessage(int screenId, String pkg) {
        MirrorLogger.debug3(logTag, "iconUpdated, screenId: " + screenId + ", packageName: " + pkg + ", mScreenId: " + mScreenId);
        // Acts only after the display exists and for a matching or not-yet-adopted screen. The
        // relayout for the new package is posted to the UI thread.
        if ((mScreenId <= 0 || mScreenId == screenId) && mDisplayCreated) {
            mRoot.post(() -> onTargetPkgChanged(pkg));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the flag, so a recreated activity does not accept the display
        // event again.
        outState.putBoolean("display_created", mDisplayCreated);
    }

}
