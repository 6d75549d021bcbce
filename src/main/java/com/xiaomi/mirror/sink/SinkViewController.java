/*
 * Holds the process-wide state of the mirroring sink: the one shared SinkView, plus whichever
 * floating SinkWindow, RelaySinkWindow, SinkActivity and phone main or sub screen mirror
 * activities are present. It routes remote events to those that exist and match the device id:
 * display creation, size and port changes, keyguard locks, permission status and input state. The
 * window-show paths first close what is open, then a named background task waits on syncLock until
 * notifySinkView() is called or six seconds pass, and only then builds the new window or activity
 * through Mirror.runOnMainThread. When the sink view detaches, onSinkViewDetached either posts the
 * single queued pendingAction or releases the view and keeps its device id in pendingDeviceId for
 * handleRemoteClose. The SinkCallback given to a show call is held in sinkCallback; the close,
 * dismiss and cancel handlers call it once and then clear it.
 */
package com.xiaomi.mirror.sink;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceControl;
import android.view.SurfaceView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.ScreenInfo;
import com.xiaomi.mirror.ScreenLayout;
import com.xiaomi.mirror.message.InputStateMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.relay.MirrorDesktopHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.sinkpc.SinkPCController;
import com.xiaomi.mirror.trust.RemoteTrustManager;

import app.mirror.share.SinkConfig;

import app.mirror.util.MirrorUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.SystemUtils;
import app.mirror.util.WallpaperUtils;

import app.permission.PermissionUtils;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.message3.RemoteDeviceStatusManager;

import mirror.display.DisplayConfig;

import tracking2.PointTracker;

import business.BaseBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import miui.os.Build;

/**
 * All fields are public and are read both on the caller's thread and inside lambdas handed to
 * Mirror.runOnMainThread, so a check on a field and a later use of it can see different values
 * unless the value is first copied to a local.
 */
public class SinkViewController {

    // Screen ids counted as sub screens by getDeviceMode().
    public static final Set SECONDARY_MODES = Set.of(1, 2);

    /**
     * Holder for the shared controller: the JVM creates instance when InstanceHolder is first
     * initialised, on its first use, and class initialisation runs once even when several threads
     * race for it.
     */
    public abstract static class InstanceHolder {
        public static final SinkViewController instance = new SinkViewController();

        public static SinkViewController getInstance() {
            return instance;
        }
    }

    /**
     * Passed to the SinkView by obtainSinkView, both when a new view is created and when an
     * existing view is reused for a new device id.
     */
    public interface LoadingCallback {
        void onLoadingStart();
        void onLoadingEnd();
    }

    /**
     * Told on registering when the sink's link to the peer is already up, so the window can ask
     * for its screen.
     */
    public interface ConnectionCallback {
        void onConnected();

        void onStateChanged(int state);

        void onReconnected();

        void onTimeout();
    }

    /**
     * The callback is not kept. onConnected is the only method called here, at most once and only
     * when the sink view exists and reports itself connected at this moment; onStateChanged,
     * onReconnected and onTimeout are not called by this method.
     */
    public void registerConnectionCallback(ConnectionCallback callback) {
        if (isSinkViewConnected()) {
            callback.onConnected();
        }
    }

    /**
     * Entry point used by callers and by this class itself, for example in
     * onUpdateKeyguardCrossLockViewPhone2Phone.
     */
    public static SinkViewController getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * The one mirror view shared by all sink UIs. It is created by getOrCreateSinkView or
     * obtainSinkView and set to null only by onSinkViewDetached when no pendingAction is queued.
     */
    public SinkView sinkView;
    /**
     * Floating window for the main screen, set by showSinkWindowInternal when isMainScreen is true
     * and cleared by onSinkViewDetached; most window helpers here do nothing while it is null.
     */
    public SinkWindow sinkWindow;

    /**
     * Source screen size in pixels, stored by schedulePendingSinkWindow and passed to the window's
     * show call; showSinkWindowInternal zeroes both for a main-screen request before creating the
     * window.
     */
    public int sourceWidth;
    public int sourceHeight;

    /**
     * One-shot action that onSinkViewDetached runs instead of releasing the view;
     * scheduleSinkWindow and schedulePendingSinkWindow overwrite it, so only the latest request
     * survives.
     */
    public Runnable pendingAction;
    /**
     * Device id of the view released at the last detach; handleRemoteClose matches against it and
     * clears it.
     */
    public String pendingDeviceId;
    /**
     * Set by setMainMirrorActivity; cleared by dismissPhoneMainMirrorActivity, or by
     * onMainMirrorDestroyed when the destroyed instance is still the current one.
     */
    public PhoneMainMirrorActivity mainMirrorActivity;
    public SinkActivity sinkActivity;
    public RelaySinkWindow relaySinkWindow;
    /**
     * Single tracked phone sub screen activity, separate from the subScreenActivities list;
     * volatile because it is read inside main-thread lambdas and written by setters and
     * onSubScreenDestroyed.
     */
    public volatile PhoneSubScreenMirrorActivity subScreenActivity;
    /**
     * Every registered SubScreenActivity in add order; ArrayList keeps duplicates, and remove
     * drops only the first equal entry.
     */
    public final List<SubScreenActivity> subScreenActivities = new ArrayList<>();

    // Waited on while a previous sink view closes; released by notifySinkView().
    public final Object syncLock = new Object();
    /**
     * Last screenshot handed to setSnapshot; updateSinkWindowSnapshot shows it on the floating
     * window when one exists.
     */
    public Bitmap snapshot;
    /**
     * Screen rect for the scale-up animation; read and reset to null by the next showSinkActivity
     * call that starts SinkActivity.
     */
    public RectF startRect = null;
    /**
     * A value of -1 means no volume is saved; recordVolume fills it once and restoreVolume applies
     * it and resets it.
     */
    public int savedVolume = -1;

    /**
     * Receiver of open and close results for the current show request; each show call replaces it.
     */
    public SinkCallback sinkCallback;

    /**
     * Maps a device id to its Boolean lock state, filled by setKeyguardLockState and read by
     * isKeyguardLocked; this class only adds or overwrites entries.
     */
    public Map keyguardLocks = new HashMap<>();

    public SinkViewController() {
    }

    /**
     * Counts the floating windows and the subScreenActivities list, but not sinkActivity,
     * mainMirrorActivity or the single subScreenActivity field.
     */
    public boolean hasActiveWindow() {
        return this.sinkWindow != null
                || this.relaySinkWindow != null
                || !this.subScreenActivities.isEmpty();
    }

    public void resetSinkWindow() {
        if (this.sinkWindow != null) {
            this.sinkWindow.showAtBubblePosition();
        }
    }

    /**
     * There is no duplicate check: adding the same activity twice leaves two entries, and the
     * loops over the list then reach it twice.
     */
    public void addSubScreenActivity(SubScreenActivity subScreenActivity){
        MirrorLogger.debug3("SinkViewController", "addSubScreenActivity, activity = " + subScreenActivity);
        subScreenActivities.add(subScreenActivity);
        MirrorLogger.debug3("SinkViewController", "addSubScreenActivity finish, mSubScreenActivities.size = " + subScreenActivities.size());
    }

    /**
     * With true it reports the relay window or the full-screen activity, with false the floating
     * sinkWindow. showSinkWindowInternal passes the same flag whose branch it just told to close,
     * so it waits only while that UI is still set.
     */
    public final boolean isWindowShowing(boolean mainScreen) {
        if (mainScreen) {
            return this.relaySinkWindow != null || this.sinkActivity != null;
        }
        return this.sinkWindow != null;
    }


    /**
     * Applies the saved volume only when one was recorded, and resets the field to -1 either way.
     * Example: recordVolume saved 7, restoreVolume sets 7, and a second restoreVolume does
     * nothing.
     */
    public void restoreVolume() {
        MirrorLogger.debug3("SinkViewController", "changeTOBeforeVolumeValue, volumeValue: " + this.savedVolume);
        if (this.savedVolume != -1) {
            Mirror.getMainService().getDeviceStatusManager().setVolume(this.savedVolume);
        }
        this.savedVolume = -1;
    }

    /**
     * Object.notify wakes only one thread waiting on syncLock. A notify that arrives before any
     * thread waits is not stored, so a later waiter sleeps until its 6000 ms timeout; exceptions
     * are logged rather than thrown.
     */
    public void notifySinkView() {
        MirrorLogger.debug3("SinkViewController", "notifySinkView");
        try {
            synchronized (this.syncLock) {
                this.syncLock.notify();
            }
        } catch (Exception e) {
            MirrorLogger.debug2("SinkViewController", "notifySinkView", e);
        }
    }

    public void clearSnapshot() {
        if (this.snapshot != null) {
            this.snapshot = null;
        }
    }

    /**
     * Fires onCancelled on the pending callback and clears it, so a second call does not repeat
     * it; then the main mirror activity, when present, is told onDeviceConnected for deviceId.
     */
    public void closeMainMirror(String deviceId) {
        if (this.sinkCallback != null) {
            this.sinkCallback.onCancelled();
            this.sinkCallback = null;
        }
        if (mainMirrorActivity != null) {
            mainMirrorActivity.onDeviceConnected(deviceId);
        }
    }

    public final void updateSinkWindowSnapshot() {
        SinkWindow window = this.sinkWindow;
        if (window != null) {
            window.showScreenShot(snapshot);
        }
    }

    /**
     * hasNavBar is set to the opposite of enabled, so enabled true clears it;
     * onConfigChanged(true) then applies the change. Nothing happens without a sink view.
     */
    public void setInputEnabled(boolean enabled) {
        SinkView view = this.sinkView;
        if (view != null) {
            view.getConfig().hasNavBar = !enabled;
            this.sinkView.onConfigChanged(true);
        }
    }

    /**
     * The lock flag reaches the sink view only when its device id matches, but the finger and auth
     * views below are shown or hidden for any device id.
     */
    public void onKeyguardLockChanged(String deviceId, boolean locked) {
        SinkView sinkView = this.sinkView;
        if (sinkView != null && TextUtils.equals(deviceId, sinkView.getDeviceId())) {
            this.sinkView.setRemoteDeviceKeyguardLock(locked);
        }

        if (locked) {
            showFingerAuthView();
        } else {
            hideSinkWindow();
        }
    }

    /**
     * Screen state 0 with a main mirror activity present goes only to that activity. Every other
     * case, including state 0 with no main activity, goes to the sub screen activity if one is
     * set.
     */
    public void onScreenStateChanged(String deviceId, int screenState) {
        if (screenState == 0
                && mainMirrorActivity != null) {
            mainMirrorActivity.onDeviceHidden(deviceId);
            return;
        }
        if (subScreenActivity != null) {
            subScreenActivity.onSessionHidden(deviceId, screenState);
        }
    }

    /**
     * Does nothing unless Build.IS_TABLET is true; the null check on sinkWindow runs inside the
     * main-thread lambda, so it sees the field as it is when the lambda runs.
     */
    public void dismissDesktopSinkWindow() {
        if (!Build.IS_TABLET) {
            return;
        }
        WallpaperUtils.logStackTrace();
        Mirror.runOnMainThread(() -> {
            if (this.sinkWindow != null) {
                MirrorLogger.debug3("SinkViewController", "dismiss desktop sink window");
                this.sinkWindow.dismiss();
            }
        });
    }

    /**
     * The sink view's generic handler is called on the caller's thread. The sub screen handlers
     * are called inside a main-thread lambda: first each list entry through getInputHandlerOrNull,
     * then the single subScreenActivity field through getGenericInputHandler.
     */
    public void dispatchInputState(InputStateMessage inputStateMessage) {
        if (this.sinkView != null && this.sinkView.getGenericInputHandler() != null) {
            this.sinkView.getGenericInputHandler().onInputState(inputStateMessage);
        }
        Mirror.runOnMainThread(() -> {
            for (SubScreenActivity subScreenActivity : subScreenActivities) {
                if (subScreenActivity != null && subScreenActivity.getInputHandlerOrNull() != null) {
                    subScreenActivity.getInputHandlerOrNull().onInputState(inputStateMessage);
                }
            }
            if (subScreenActivity != null && subScreenActivity.getGenericInputHandler() != null) {
                subScreenActivity.getGenericInputHandler().onInputState(inputStateMessage);
            }
        });
    }

    /**
     * Passes a null device id to dismissMirror, so on a phone any current main mirror activity is
     * finished. A null deviceId argument, or no sink view, means nothing is dismissed.
     */
    public void dismissIfDifferentDevice(String deviceId) {
        if (deviceId != null && this.sinkView != null && !TextUtils.equals(deviceId, this.sinkView.getDeviceId())) {
            MirrorLogger.debug3("SinkViewController", "dismissDifferentTerminal");
            dismissMirror(null, "dismissDifferentTerminal");
        }
    }

    /**
     * Fires onDismissed with the given reason and clears the callback, then reports the disconnect
     * to the main mirror activity if one is present.
     */
    public void onMainScreenClosed(String deviceId, int reason) {
        if (this.sinkCallback != null) {
            this.sinkCallback.onDismissed(reason);
            this.sinkCallback = null;
        }
        if (mainMirrorActivity != null) {
            mainMirrorActivity.onMirrorDisconnected(deviceId, reason);
        }
    }

    /**
     * Pads take the window path, which ignores deviceId; other devices finish the phone main
     * mirror activity, filtered by deviceId unless it is null.
     */
    public void dismissMirror(String deviceId, String from) {
        if (DeviceUtils2.isPad()) {
            dismissSinkWindow();
        } else {
            dismissPhoneMainMirrorActivity(deviceId, from);
        }
    }

    /**
     * Counterpart of onMainScreenClosed for this case: onClosed on the callback, then
     * onMirrorFailed on the main mirror activity.
     */
    public void onMainScreenDismissed(String deviceId) {
        if (this.sinkCallback != null) {
            this.sinkCallback.onClosed();
            this.sinkCallback = null;
        }
        if (mainMirrorActivity != null) {
            mainMirrorActivity.onMirrorFailed(deviceId);
        }
    }

    /**
     * A null deviceId finishes whatever main mirror activity is current; otherwise only one whose
     * getDeviceId2 equals it is finished. The field is cleared right away, before
     * onMainMirrorDestroyed would run.
     */
    public void dismissPhoneMainMirrorActivity(String deviceId, String from) {
        MirrorLogger.info3("SinkViewController", "dismissPhoneMainMirrorActivity " + deviceId + " from " + from);
        if (this.mainMirrorActivity != null
                && (deviceId == null || deviceId.equals(mainMirrorActivity.getDeviceId2()))) {
            mainMirrorActivity.finish();
            mainMirrorActivity = null;
        }
    }

    public void refreshSinkView() {
        SinkView view = this.sinkView;
        if (view != null) {
            view.showAuthDialog(getSinkDeviceId());
        }
    }

    /**
     * Finishes and removes the task only for an activity that is not already finishing or
     * destroyed, and clears the field only in that case.
     */
    public void dismissPhoneSubScreenActivity(String from) {
        MirrorLogger.info3("SinkViewController", "dismissPhoneSubScreenActivity from " + from);
        Mirror.runOnMainThread(() -> {
            if (subScreenActivity != null && !subScreenActivity.isFinishing() && !subScreenActivity.isDestroyed()) {
                subScreenActivity.finishAndRemoveTask();
                subScreenActivity = null;
            }
        });
    }

    /**
     * Unlike onKeyguardLockChanged, this touches only the floating sinkWindow: locked shows the
     * auth input if needed, unlocked hides it, and the finger views are left alone.
     */
    public void onSinkKeyguardLockChanged(String deviceId, boolean locked) {
        SinkView view = this.sinkView;
        if (view != null && TextUtils.equals(deviceId, view.getDeviceId())) {
            this.sinkView.setRemoteDeviceKeyguardLock(locked);
        }
        if (this.sinkWindow != null) {
            if (locked) {
                showSinkWindowLock();
            } else {
                this.sinkWindow.hideAuthInputView();
            }
        }
    }

    /**
     * Matches the device id with equals, so a null id or no sink view leaves everything open; the
     * id is then passed on so the phone path finishes only the matching activity.
     */
    public void dismissSameDevice(String deviceId) {
        if (deviceId != null && this.sinkView != null && deviceId.equals(this.sinkView.getDeviceId())) {
            MirrorLogger.debug3("SinkViewController", "dismissSameTerminal");
            dismissMirror(deviceId, "dismissSameTerminal");
        }
    }

    /**
     * Ignored while the view is showing its auth dialog; otherwise config.secure follows enabled
     * and onConfigChanged(false) applies it.
     */
    public void setAuthEnabled(boolean enabled) {
        SinkView view = this.sinkView;
        if (view != null && !view.getIsShowAuth()) {
            this.sinkView.getConfig().secure = enabled;
            this.sinkView.onConfigChanged(false);
        }
    }

    /**
     * Tablet only. Closes the relay window if set, otherwise finishes the full-screen sink
     * activity, and leaves the floating sinkWindow open.
     */
    public void dismissRelaySinkWindow() {
        if (!Build.IS_TABLET) {
            return;
        }
        WallpaperUtils.logStackTrace();
        Mirror.runOnMainThread(() -> {
            if (this.relaySinkWindow != null) {
                MirrorLogger.debug3("SinkViewController", "dismiss relay sink window");
                this.relaySinkWindow.dismiss();
            } else if (sinkActivity != null) {
                MirrorLogger.debug3("SinkViewController", "dismiss relay sink activity");
                sinkActivity.finish();
            }
        });
    }

    /**
     * Copies the remote display's geometry into the sink view's config, marks the view
     * initialised, sets the stream port and applies the config; with no sink view the call does
     * nothing.
     */
    public void onRemoteDisplayCreated(final int screenId,
                                       int width,
                                       int height,
                                       int port,
                                       boolean hideNavBar,
                                       boolean isLandscape,
                                       boolean isFlipped,
                                       ByteString keyBytes,
                                       DisplayConfig.CornerRadii roundCorners,
                                       boolean isFold) {
        SinkView sinkView = this.sinkView;
        if (sinkView != null) {
            SinkConfig config = sinkView.getConfig();
            config.screenId = screenId;
            MirrorLogger.debug3("SinkViewController", "onRemoteDisplayCreated config.screenId=" + screenId);
            config.width = width;
            config.height = height;
            // Height over width as a float: a 1080 x 2400 display gives 2400 / 1080 = 2.222. Float
            // division by zero gives Infinity or NaN instead of throwing.
            config.aspectRatio = (float) height / width;
            config.hasNavBar = !hideNavBar;
            config.isLandscape = isLandscape;
            config.isFlipped = isFlipped;
            config.roundCorners = roundCorners;
            config.isFold = isFold;
            this.sinkView.setHasInit(true);
            // A null key keeps whatever key the view already holds.
            if (keyBytes != null) {
                this.sinkView.setKeyBytes(keyBytes);
            }
            this.sinkView.setPort(port);
            // Passes false here, while onScreenSizeChanged and setInputEnabled pass true.
            this.sinkView.onConfigChanged(false);
            // toggleVisibility is called on the floating window at each display creation, if the
            // window exists.
            if (this.sinkWindow != null) {
                this.sinkWindow.toggleVisibility();
            }
            // The app icon is refreshed only for screen id 0, as in updateSinkPort.
            if (screenId == 0) {
                this.sinkView.notifyAppIcon(screenId);
            }
        }
    }

    /**
     * Tablet only. Inside the main-thread lambda exactly one UI is closed, chosen in the order
     * sinkWindow, relaySinkWindow, sinkActivity; only the sinkWindow branch also releases the sink
     * view.
     */
    public void dismissSinkWindow() {
        if (!Build.IS_TABLET) {
            return;
        }
        Log.d("SinkViewController", "dismissSinkWindow");
        WallpaperUtils.logStackTrace();
        Mirror.runOnMainThread(() -> {
            if (this.sinkWindow != null) {
                MirrorLogger.debug3("SinkViewController", "dismiss sink window");
                this.sinkWindow.dismiss();
                if (this.sinkView != null) {
                    this.sinkView.releaseSinkView();
                }
            } else if (this.relaySinkWindow != null) {
                MirrorLogger.debug3("SinkViewController", "dismiss relay sink window");
                this.relaySinkWindow.dismiss();
            } else if (sinkActivity != null) {
                MirrorLogger.debug3("SinkViewController", "dismiss relay sink activity");
                sinkActivity.finish();
            }
        });
    }

    /**
     * Changes the port only when the screen id matches, the port differs and the mirror is
     * running. Example: screen 0 on port 5000 told 5001 updates the port and refreshes the icon;
     * told 5000 again, it does nothing.
     */
    public void updateSinkPort(int screenId, int port) {
        SinkView view = this.sinkView;
        if (view != null && view.getConfig().screenId == screenId
                && this.sinkView.getPort() != port) {
            if (this.sinkView.isMirrorRunning()) {
                this.sinkView.setPort(port);
                if (screenId == 0) {
                    this.sinkView.notifyAppIcon(screenId);
                }
            }
        }
    }

    public String getSinkDeviceId() {
        SinkView sinkView = this.sinkView;
        if (sinkView == null) {
            return null;
        }
        return sinkView.getDeviceId();
    }

    /**
     * Null or empty ids are ignored; a repeated id overwrites the earlier state.
     */
    public void setKeyguardLockState(String deviceId, boolean locked) {
        if (!TextUtils.isEmpty(deviceId)) {
            this.keyguardLocks.put(deviceId, locked);
        }
    }

    /**
     * Returns -1 without a sink view, and Integer.MAX_VALUE for a sub screen view not yet
     * initialised, so handleRemoteClose does not match that view against an ordinary screen id. A
     * main screen view returns its id whether or not it is initialised.
     */
    public int getSinkScreenId() {
        SinkView view = this.sinkView;
        if (view != null) {
            if (view.isSubScreen()) {
                if (view.isInit()) {
                    return view.getScreenId();
                }
                return Integer.MAX_VALUE;
            } else {
                return view.getScreenId();
            }
        }
        return -1;
    }

    /**
     * Both the main and the sub screen activity are checked, and each reacts only when its remote
     * device id equals deviceId.
     */
    public void dispatchScreenEvent(String deviceId, int status) {
        boolean isGranted = PermissionUtils.isPermissionGranted(status);
        PhoneMainMirrorActivity mainActivity = mainMirrorActivity;
        if (mainActivity != null && TextUtils.equals(mainActivity.getDeviceId2(), deviceId)) {
            // Order matters: status 1000 is checked before the permission test, then a granted
            // status, then status 3, and every other status is passed on as a denial with its
            // code.
            if (status == 1000) {
                mainActivity.onPermissionPrompting();
            } else if (isGranted) {
                mainActivity.onPermissionGranted();
            } else if (status == 3) {
                mainActivity.onPermissionPrompt();
            } else {
                mainActivity.onPermissionDenied(status);
            }
        }

        if (subScreenActivity != null && TextUtils.equals(subScreenActivity.getRemoteDeviceId(), deviceId)) {
            if (status == 1000) {
                subScreenActivity.onPermissionPrompting();
            } else if (isGranted) {
                subScreenActivity.onPermissionGranted();
            } else if (status == 3) {
                subScreenActivity.onPermissionPrompt();
            } else {
                subScreenActivity.onPermissionDenied(status);
            }
        }
    }

    public ScreenLayout getDeviceProfile() {
        SinkView view = this.sinkView;
        if (view != null) {
            return view.getDeviceProfile();
        }
        return null;
    }

    /**
     * Updates only the size, flip, corner and fold fields; screen id, nav bar and orientation stay
     * as onRemoteDisplayCreated set them. The ratio is computed the same way, so 1600 x 2560 gives
     * 1.6.
     */
    public void onScreenSizeChanged(int width,
                                    int height,
                                    boolean isFlipped,
                                    DisplayConfig.CornerRadii roundCorners,
                                    boolean isFolded) {
        MirrorLogger.debug3("SinkViewController", "onScreenSizeChanged:" + width + " X " + height);
        SinkView view = this.sinkView;
        if (view != null) {
            SinkConfig config = view.getConfig();
            config.width = width;
            config.height = height;
            config.aspectRatio = (float) height / width;
            config.isFlipped = isFlipped;
            config.roundCorners = roundCorners;
            config.isFold = isFolded;
            this.sinkView.onConfigChanged(true);
        }
    }

    /**
     * Boolean.TRUE.equals turns a missing entry or a null id into false instead of unboxing a
     * null.
     */
    public boolean isKeyguardLocked(String deviceId) {
        return Boolean.TRUE.equals(keyguardLocks.get(deviceId));
    }

    /**
     * Called when the sink view leaves its window. It broadcasts the device change, drops the
     * window and callback references, then either posts the queued pendingAction and returns true
     * with the sink view kept, or releases the view and returns false.
     */
    public boolean onSinkViewDetached(String deviceId) {
        MirrorLogger.debug3("SinkViewController", "onSinkViewDetached:" + deviceId);
        MirrorUtils.sendMirrorDevicesBroadcast(Mirror.getApp(), deviceId, 1);
        sinkWindow = null;
        relaySinkWindow = null;
        sinkCallback = null;
        if (pendingAction == null) {
            if (sinkView != null) {
                // Remembered so that a later handleRemoteClose for this device still counts as a
                // match after the view is gone.
                pendingDeviceId = sinkView.getDeviceId();
                sinkView.release();
            }
            sinkView = null;
            return false;
        }
        // Posted to the main handler rather than run inline, then cleared so it runs only once.
        Mirror.getApp().getMainHandler().post(pendingAction);
        pendingAction = null;
        return true;
    }

    /**
     * Runs on the caller's thread. With no sub screen activity, the call is queued in
     * PhoneSubScreenMirrorActivity.pendingActions as a Consumer that calls the same method on an
     * activity.
     */
    public void onSourceReceiveNotification(String deviceId, String content) {
        if (subScreenActivity != null) {
            subScreenActivity.onSourceNotification(deviceId, content);
        }else{
            MirrorLogger.warn3("SinkViewController", "onSourceReceiveNotification activity is null");
            PhoneSubScreenMirrorActivity.pendingActions.add(
                    (Consumer<PhoneSubScreenMirrorActivity>) pda -> pda.onSourceNotification(deviceId, content));
        }
    }

    /**
     * Creates the view on first use only; later calls return the same object and ignore context.
     */
    public SinkView getOrCreateSinkView(Context context) {
        if (sinkView == null) {
            sinkView = SinkView.create(context);
        }
        return sinkView;
    }

    /**
     * Same deliver-or-queue pattern as onSourceReceiveNotification, but the choice is made inside
     * a main-thread lambda.
     */
    public void onSourceUIModeChanged(String deviceId, String content) {
        Mirror.runOnMainThread(() -> {
            if (subScreenActivity != null) {
                subScreenActivity.onThemeChanged(deviceId, content);
            } else {
                MirrorLogger.warn3("SinkViewController", "onSourceUIModeChanged activity is null");
                PhoneSubScreenMirrorActivity.pendingActions.add(
                        (Consumer<PhoneSubScreenMirrorActivity>) pda -> pda.onThemeChanged(deviceId, content));
            }
        });
    }

    /**
     * An existing view is reused with its device id and loading callback replaced; screenId is
     * used only when a new view is created, and context is then ignored.
     */
    public SinkView obtainSinkView(Context context,
                                   String deviceId,
                                   int screenId,
                                   LoadingCallback loadingCallback) {
        if (this.sinkView == null) {
            this.sinkView = SinkView.create(context, deviceId, screenId, loadingCallback);
        } else {
            sinkView.setDeviceId(deviceId);
            sinkView.setLoadingCallBack(loadingCallback);
        }
        return this.sinkView;
    }

    /**
     * Shows the cross-device view on every listed sub screen activity that is not finishing; the
     * single subScreenActivity field is not part of this loop.
     */
    public void onUpdateKeyguardCrossLockView(String deviceId) {
        MirrorLogger.debug3("SinkViewController", "onUpdateKeyguardCrossLockView, deviceId = " + deviceId + ", mSubScreenActivities.size = " + subScreenActivities.size());
        Mirror.runOnMainThread(() -> {
            for (SubScreenActivity subScreenActivity : subScreenActivities) {
                if (subScreenActivity != null && !subScreenActivity.isFinishing()) {
                    subScreenActivity.showCrossView(deviceId);
                }
            }
        });
    }

    /**
     * Null unless the single sub screen activity field is set.
     */
    public String getSubScreenTitle() {
        if (hasSubScreenActivity()) {
            return subScreenActivity.getAppName();
        }
        return null;
    }

    /**
     * Like onUpdateKeyguardCrossLockView, but passes the lock flag to the auth input view of each
     * listed activity.
     */
    public void onUpdateKeyguardLockView(String deviceId, boolean isLock) {
        MirrorLogger.debug3("SinkViewController", "onUpdateKeyguardLockView, deviceId = " + deviceId + ", lock = " + isLock + ", mSubScreenActivities.size = " + subScreenActivities.size());
        Mirror.runOnMainThread(() -> {
            for (SubScreenActivity subScreenActivity : subScreenActivities) {
                if (subScreenActivity != null && !subScreenActivity.isFinishing()) {
                    subScreenActivity.updateAuthInputView(isLock);
                }
            }
        });
    }

    public String getSubScreenPackageName() {
        if (hasSubScreenActivity()) {
            return subScreenActivity.getTargetPkg();
        }
        return null;
    }

    /**
     * For each screen, chooses between the cross-device auth flow and the trust auth view,
     * depending on whether the peer supports auth and whether RemoteTrustManager allows an auth
     * check for that screen kind.
     */
    public void onUpdateKeyguardCrossLockViewPhone2Phone(
            String deviceId,
            boolean isLock,
            boolean isSupportAuth) {
        MirrorLogger.debug3(
                "SinkViewController",    "onUpdateKeyguardCrossLockViewPhone2Phone,"
                        + " deviceId = " + deviceId
                        + ", lock = " + isLock
                        + ", isSupportAuth = " + isSupportAuth);
        Mirror.runOnMainThread(() -> {
            if (subScreenActivity != null && !subScreenActivity.isFinishing()) {
                boolean canAuthCheck = RemoteTrustManager.getInstance().canAuthCheck(true);
                MirrorLogger.debug3("SinkViewController", "sub isSupportAuth:" + isSupportAuth
                        + ", canAuth:" + canAuthCheck);
                // Both operands are plain booleans, so & gives the same result as &&. With support
                // and permission, a lock shows the cross view and an unlock hides all finger auth
                // views through hideFingerAuthView; otherwise the trust view follows isLock.
                if (isSupportAuth & canAuthCheck) {
                    if (isLock) {
                        subScreenActivity.showCrossView(deviceId);
                    } else {
                        SinkViewController.getInstance().hideFingerAuthView();
                    }
                } else {
                    subScreenActivity.updateTrustAuthView(isLock);
                }

            }
            // The main screen uses canAuthCheck(false). With support and permission, only a lock
            // starts cross-device auth and an unlock does nothing here; otherwise the trust view
            // follows isLock.
            if (mainMirrorActivity != null && !mainMirrorActivity.isFinishing()) {
                boolean canAuthCheck = RemoteTrustManager.getInstance().canAuthCheck(false);
                MirrorLogger.debug3("SinkViewController", "main isSupportAuth:" + isSupportAuth
                        + ", canAuth:" + canAuthCheck);

                if (isSupportAuth && canAuthCheck) {
                    if (isLock) {
                        mainMirrorActivity.startCrossDeviceAuth(deviceId);
                    }
                } else {
                    mainMirrorActivity.updateTrustAuthView(isLock);
                }
            }
        });
    }

    public Bitmap getSnapshot() {
        return this.snapshot;
    }

    /**
     * The lock view changes only for the device the sink view shows.
     */
    public void setShowLock(String deviceId, boolean show) {
        SinkView view = this.sinkView;
        if (view != null) {
            if (TextUtils.equals(deviceId, view.getDeviceId())) {
                MirrorLogger.debug3("SinkViewController", "set showLock");
                this.sinkView.showLock(show);
            }
        }
    }

    /**
     * Requires sinkWindow to be set; with no window this throws NullPointerException.
     */
    public SurfaceView getRemoteSurfaceView() {
        return this.sinkWindow.getRemoteSurfaceView();
    }

    /**
     * Calls the restart hook on each UI that is present: startMirrorForScreen on the view,
     * startLoading on the window and resetForNewSession on each listed sub screen activity.
     */
    public void pauseAllSinkViews() {
        if (this.sinkView != null) {
            this.sinkView.startMirrorForScreen();
        }

        if (this.sinkWindow != null) {
            this.sinkWindow.startLoading();
        }

        for (SubScreenActivity subScreenActivity : subScreenActivities) {
            if (subScreenActivity != null) {
                subScreenActivity.resetForNewSession();
            }
        }
    }

    /**
     * Fills and returns the caller's rect, so no new Rect is allocated; like getRemoteSurfaceView,
     * it needs sinkWindow set.
     */
    public Rect applyWindowRect(Rect out) {
        this.sinkWindow.getContentRect(out);
        return out;
    }

    /**
     * Saves the current volume only when none is saved yet, so a second call before restoreVolume
     * keeps the first value.
     */
    public void recordVolume() {
        if (savedVolume == -1) {
            savedVolume = Mirror.getMainService().getDeviceStatusManager().getVolume();
            MirrorLogger.debug3("SinkViewController", "recordVolumeValue, volumeValue: " + savedVolume);
        }
    }

    /**
     * Builds one ScreenInfo for each screen showing deviceId: the main screen with id 0 and
     * foreground taken from isStarted, and the sub screen with its own id, isActivityResumed and
     * target package. No match gives an empty list, not null.
     */
    public ArrayList getScreenInfoList(String deviceId) {
        ArrayList<ScreenInfo> list = new ArrayList();
        if (mainMirrorActivity != null
                && TextUtils.equals(mainMirrorActivity.getDeviceId2(), deviceId)
                && mainMirrorActivity.isSinkShowing()) {
            ScreenInfo info = new ScreenInfo();
            info.getBundle().putInt(ScreenInfo.KEY_SCREEN_ID, 0);
            info.getBundle().putBoolean(ScreenInfo.KEY_IS_FOREGROUND, mainMirrorActivity.isStarted());
            list.add(info);
        }
        if (isSubScreenActive()
                && TextUtils.equals(subScreenActivity.getRemoteDeviceId(), deviceId)) {
            ScreenInfo info = new ScreenInfo();
            info.getBundle().putInt(ScreenInfo.KEY_SCREEN_ID, subScreenActivity.getScreenId());
            info.getBundle().putBoolean(ScreenInfo.KEY_IS_FOREGROUND, subScreenActivity.isActivityResumed());
            info.getBundle().putString(ScreenInfo.KEY_PKG_NAME, subScreenActivity.getTargetPkg());
            list.add(info);
        }
        return list;
    }

    /**
     * Removes the first equal entry only, so an activity added twice stays listed once.
     */
    public void removeSubScreenActivity(SubScreenActivity subScreenActivity){
        MirrorLogger.debug3("SinkViewController", "removeSubScreenActivity, activity = " + subScreenActivity);
        subScreenActivities.remove(subScreenActivity);
        MirrorLogger.debug3("SinkViewController", "removeSubScreenActivity finish, mSubScreenActivities.size = " + subScreenActivities.size());
    }

    /**
     * Returns 0 for none, 1 for the main screen only, 2 for a sub screen only and 3 for both, from
     * the screen ids MirrorController reports; it returns 0 when deviceId is not the current sink
     * device.
     */
    public int getDeviceMode(String deviceId) {
        if (!isSameDevice(deviceId)) {
            MirrorLogger.info3("SinkViewController", "Not same device");
            return 0;
        }
        Set screenIds = MirrorController.getInstance().getScreenIds();
        if (screenIds == null || screenIds.isEmpty()) {
            return 0;
        }
        boolean hasMainScreen = false;
        boolean hasSubScreen = false;
        // Null ids are skipped, id 0 marks the main screen, ids in SECONDARY_MODES mark a sub
        // screen, and any other id is ignored. Example: {0, 2} gives 3, {1} gives 2, {5} gives 0.
        for (Integer screenId : (Set<Integer>) screenIds) {
            if (screenId == null) {
                continue;
            }
            if (screenId == 0) {
                hasMainScreen = true;
                continue;
            }
            if (SECONDARY_MODES.contains(screenId)) {
                hasSubScreen = true;
            }
        }
        if (hasMainScreen && hasSubScreen) {
            return 3;
        }
        if (hasMainScreen) {
            return 1;
        }
        if (hasSubScreen) {
            return 2;
        }
        return 0;
    }

    /**
     * Sends over the P2P channel to the sink view's device; requires a sink view.
     */
    public void sendMessageToSink(Message message) {
        FusionUtils.sendMessageByP2pWithChannel(message, sinkView.getDeviceId(), false);
    }

    /**
     * Same 0 to 3 coding as getDeviceMode, but taken from the live activities: the main screen
     * counts only while its sink is showing and the sub screen only while its display is created,
     * and both must match deviceId.
     */
    public int getScreenRole(String deviceId) {
        boolean hasMainScreen = mainMirrorActivity != null
                && TextUtils.equals(deviceId, mainMirrorActivity.getDeviceId2())
                && mainMirrorActivity.isSinkShowing();
        boolean hasSubScreen = isSubScreenActive()
                && TextUtils.equals(deviceId, subScreenActivity.getRemoteDeviceId());
        if (hasMainScreen && hasSubScreen) {
            return 3;
        }
        if (hasSubScreen) {
            return 2;
        }
        if (hasMainScreen) {
            return 1;
        }
        return 0;
    }

    public void setMainMirrorActivity(PhoneMainMirrorActivity mirrorActivity) {
        this.mainMirrorActivity = mirrorActivity;
    }

    public SurfaceControl getSurfaceControl() {
        SinkWindow window = this.sinkWindow;
        return window != null ? window.getSurfaceControl() : null;
    }

    public void setSubScreenActivity(PhoneSubScreenMirrorActivity subScreenMirrorActivity) {
        this.subScreenActivity = subScreenMirrorActivity;
    }

    /**
     * In one main-thread lambda, hides the popup on the floating window and the app popup on each
     * listed sub screen activity that is not finishing.
     */
    public void resumeSinkViews() {
        Mirror.runOnMainThread(() -> {
            if (sinkWindow != null) {
                sinkWindow.hidePopView();
            }

            for (SubScreenActivity subScreenActivity : subScreenActivities) {
                if (subScreenActivity != null && !subScreenActivity.isFinishing()) {
                    subScreenActivity.hideAppPopView();
                }
            }
        });
    }

    public void setCallback(SinkCallback callback) {
        this.sinkCallback = callback;
    }

    /**
     * Refreshes sink auth only on a main mirror activity that is not finishing and shows deviceId.
     */
    public void onMainScreenFocused(String deviceId) {
        if (mainMirrorActivity != null
                && !mainMirrorActivity.isFinishing()
                && TextUtils.equals(mainMirrorActivity.getDeviceId2(), deviceId)) {
            mainMirrorActivity.refreshSinkAuth();
        }
    }

    public void setSinkActivity(SinkActivity sinkActivity) {
        this.sinkActivity = sinkActivity;
    }

    /**
     * Hides the finger and auth input views on the floating window, then the cross-device views on
     * all activities through hideFingerAuthView, which runs even when there is no window.
     */
    public void hideSinkWindow() {
        if (this.sinkWindow != null) {
            this.sinkWindow.hideFingerView();
            this.sinkWindow.hideAuthInputView();
        }
        hideFingerAuthView();
    }

    public void showSinkWindowLock() {
        if (this.sinkWindow != null) {
            this.sinkWindow.showAuthInputIfNeeded();
        }
    }

    /**
     * Covers all three places a cross view can be shown: each listed sub screen activity, the
     * single sub screen field and the main mirror activity; finishing activities are skipped.
     */
    public void hideFingerAuthView() {
        MirrorLogger.debug3("SinkViewController", "hideFingerAuthViewOfActivity: mSubScreenActivities = " + subScreenActivities.size());
        Mirror.runOnMainThread(() -> {
            for (SubScreenActivity subScreenActivity : subScreenActivities) {
                if (subScreenActivity != null && !subScreenActivity.isFinishing()) {
                    subScreenActivity.hideCrossView();
                }
            }
            if (subScreenActivity != null && !subScreenActivity.isFinishing()) {
                subScreenActivity.hideCrossView();
            }
            if (mainMirrorActivity != null && !mainMirrorActivity.isFinishing()) {
                mainMirrorActivity.hideCrossDeviceView();
            }
        });
    }

    /**
     * Shows the same code and text as a popup on the floating window and as an auth error on every
     * listed sub screen activity that is not finishing.
     */
    public void notifyScreenEvent(int subCode, String message) {
        Mirror.runOnMainThread(() -> {
            if (sinkWindow != null) {
                sinkWindow.showPopMessage(subCode, message);
            }

            for (SubScreenActivity subScreenActivity : subScreenActivities) {
                if (subScreenActivity != null && !subScreenActivity.isFinishing()) {
                    subScreenActivity.showAuthError(subCode, message);
                }
            }
        });
    }

    /**
     * Hides the screenshot on the floating window; the bitmap stays in the snapshot field.
     */
    public void stopSinkWindow() {
        if (this.sinkWindow != null) {
            this.sinkWindow.hideScreenShot();
        }
    }

    public final void showFingerAuthView() {
        MirrorLogger.debug3("SinkViewController", "showFingerAuthView: mSinkWindow=" + this.sinkWindow);
        SinkWindow window = this.sinkWindow;
        if (window != null) {
            window.showFingerAuth();
        }
    }

    /**
     * Decides whether a remote close for deviceId and screenId concerns this sink. It closes the
     * floating UI if the live view matches, and for any match tells the Lyra layer how to drop the
     * link.
     */
    public void handleRemoteClose(String deviceId, int screenId) {
        boolean matched = false;
        String sinkDeviceId = getSinkDeviceId();
        int sinkScreenId = getSinkScreenId();
        // The live view matches when its device id equals deviceId and its screen id equals
        // screenId or is -1. Example: for a view on device A screen 0, a close for A screen 0
        // matches and a close for A screen 1 does not.
        if ((sinkScreenId == screenId || -1 == sinkScreenId) &&
                sinkDeviceId != null &&
                TextUtils.equals(sinkDeviceId, deviceId)) {
            dismissSinkWindow();
            matched = true;
        }

        // A view released at the last detach still counts through pendingDeviceId, without
        // dismissing anything.
        if (!matched && (pendingDeviceId != null && TextUtils.equals(pendingDeviceId, deviceId))) {
            matched = true;
        }

        LyraManager lyraManager = LyraManager.getInstance();
        // Only when Lyra is present and available: a device with status 4 triggers
        // prepareDisconnect on the status reporter; otherwise an id that LyraUtils recognises as a
        // pad or car is disconnected directly.
        if (matched && lyraManager != null && lyraManager.isAvailable()) {
            if (RemoteDeviceStatusManager.getInstance().hasStatus(deviceId, 4)) {
                BaseBusiness business = Mirror.getApp().getStatusReporter();
                if (business != null) {
                    business.prepareDisconnect();
                }
            } else if (LyraUtils.isAndroidPadCarById(deviceId)) {
                LyraUtils.disconnectDevice(deviceId);
            }
            // Cleared only inside this branch, so without an available Lyra manager the remembered
            // id stays for a later call.
            pendingDeviceId = null;
        }
    }

    /**
     * Same close-then-wait sequence as showSinkWindowInternal, but it ends by showing SinkActivity
     * through showSinkActivity instead of a floating window.
     */
    public void showRelaySinkWindow(final String deviceId, SinkCallback sinkCallback) {
        final boolean differentDevice;
        String currentDeviceId;
        boolean wasLyra;
        SinkView sinkView = this.sinkView;
        if (sinkView != null) {
            currentDeviceId = sinkView.getDeviceId();
            wasLyra = sinkView.isLyraMode();
        } else {
            currentDeviceId = null;
            wasLyra = false;
        }
        // Computed on the caller's thread before the task starts; an empty current id never counts
        // as a different device.
        differentDevice = !TextUtils.isEmpty(currentDeviceId) && !TextUtils.equals(currentDeviceId, deviceId);
        Mirror.runNamedTask("showRelaySinkWindow", () -> {

            // A different device closes the whole sink UI; the same device closes only the
            // floating sinkWindow.
            Mirror.runOnMainThread(() -> {
                if (differentDevice) {
                    dismissSinkWindow();
                } else {
                    if (this.sinkWindow != null) {
                        this.sinkWindow.dismiss();
                    }
                }
            });

            // Waits only when switching device or while a floating window is still set; when
            // switching away from a non-Lyra session, it first waits for the Lyra disconnect.
            if ((differentDevice || isWindowShowing(false))) {
                if (differentDevice) {
                    MirrorLogger.debug3("SinkViewController", "change to another device, " + wasLyra);
                    if (!wasLyra) {
                        LyraUtils.waitForDisconnect();
                    }
                }
                // Blocks this background task until notifySinkView() is called or 6000 ms pass; an
                // interrupt is logged and the show still goes ahead.
                synchronized (this.syncLock) {
                    MirrorLogger.debug3("SinkViewController", "showFullSubScreen:Waiting SinkView begin");
                    try {
                        this.syncLock.wait(6000L);
                    } catch (InterruptedException e) {
                        MirrorLogger.debug2("SinkViewController",
                                "wait sink view",
                                e);
                    }
                    MirrorLogger.debug3("SinkViewController", "showFullSubScreen:Waiting SinkView end");
                }
            }
            Mirror.runOnMainThread(
                    () -> showSinkActivity(deviceId, sinkCallback));
        });
    }

    public boolean hasSinkActivity() {
        return sinkActivity != null;
    }

    /**
     * On the main thread, hides the finger and auth views, then shows the abort view on the sink
     * view if it exists.
     */
    public void resetSinkView() {
        Mirror.runOnMainThread(() -> {
            hideSinkWindow();
            SinkView view = this.sinkView;
            if (view != null) {
                view.showAbortView();
            }
        });
    }

    public boolean hasSinkWindow() {
        return this.sinkWindow != null;
    }

    /**
     * Calls postTimeout on the floating window from the main thread; nothing happens without a
     * window.
     */
    public void suspendSinkWindow() {
        Mirror.runOnMainThread(() -> {
            SinkWindow window = this.sinkWindow;
            if (window != null) {
                window.postTimeout();
            }
        });
    }

    public boolean isSinkDevice(String deviceId) {
        final SinkView view = this.sinkView;
        return view != null &&
                TextUtils.equals(view.getDeviceId(), deviceId);
    }

    /**
     * Finishes any current main mirror activity and, when needed, waits for its sink view to
     * detach. It then stores the callback, goes home when in split screen and starts a fresh
     * PhoneMainMirrorActivity; the wait blocks the calling thread for up to 6000 ms.
     */
    public void showPhoneMainMirrorActivity(String deviceId, int type, SinkCallback sinkCallback) {
        MirrorLogger.info3("SinkViewController", "showPhoneMainMirrorActivity " + deviceId + " from " + type);
        if (mainMirrorActivity != null) {
            MirrorLogger.error3("SinkViewController", "showPhoneMainMirrorActivity finish current activity first " + mainMirrorActivity);
            // Read before finish(), so an activity whose sink view has already detached skips the
            // wait.
            boolean isSinkViewDetached = mainMirrorActivity.isSinkViewDetached();
            mainMirrorActivity.finish();
            if (!isSinkViewDetached) {
                synchronized (this.syncLock) {
                    MirrorLogger.info3("SinkViewController", "waiting SinkView begin");
                    try {
                        this.syncLock.wait(6000L);
                    } catch (InterruptedException e) {
                        MirrorLogger.debug2("SinkViewController",
                                "wait sink view",
                                e);
                    }
                    MirrorLogger.info3("SinkViewController", "showPhoneMainMirrorActivity waiting SinkView end");
                }
            }
        }
        // Stored after the wait, so a detach during the wait, which sets sinkCallback to null,
        // does not wipe the new callback.
        this.sinkCallback = sinkCallback;
        if (DeviceUtils2.isInSplitScreen()) {
            DeviceUtils2.goHome();
        }

        // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is needed;
        // MULTIPLE_TASK combined with it starts the activity in a new task even if one for it
        // already exists.
        Intent intent = new Intent(Mirror.getApp(), PhoneMainMirrorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("mirror:device_id", deviceId);
        intent.putExtra("mirror:from", type);
        ContextCompat.startActivity(Mirror.getApp(), intent, null);
        MirrorLogger.info3("SinkViewController", "startActivity PhoneMainMirrorActivity");
    }

    public boolean hasSubScreenActivity() {
        return subScreenActivity != null;
    }

    public void showSinkDevice(String deviceId) {
        showSinkActivity(deviceId, null);
    }

    public boolean hasSubScreenActivities() {
        return !subScreenActivities.isEmpty();
    }

    /**
     * Starts the full-screen SinkActivity when no attached sink view exists. With an attached view
     * it only brings the activity forward or resends screen status, then reports onOpenFailed.
     */
    public final void showSinkActivity(String deviceId, SinkCallback sinkCallback) {
        // Closes the PC sink activity first.
        SinkPCController.getInstance().finishActivity();
        this.sinkCallback = sinkCallback;
        ActivityOptionsCompat optionsCompat = null;
        if (DeviceUtils2.isInSplitScreen()) {
            DeviceUtils2.goHome();
        }

        // No view, or a view that is not attached, leads to a fresh SinkActivity start; this
        // branch returns and never reports failure.
        if (sinkView == null
                || !sinkView.getAttached()) {
            Intent intent = new Intent(Mirror.getApp(), SinkActivity.class);
            final RectF rect = startRect;
            // The scale-up animation starts from startRect on the sink view only when both exist;
            // startRect is cleared below either way, so it applies to one start only.
            if (rect != null && sinkView != null) {
                optionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(sinkView,
                        (int) rect.left,
                        (int) rect.top,
                        (int) rect.width(),
                        (int) rect.height());
                intent.putExtra("startFlag", "startFromWindow");
            }
            startRect = null;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("mirror:device_id", deviceId);
            ContextCompat.startActivity(Mirror.getApp(),
                    intent,
                    optionsCompat != null ? optionsCompat.toBundle() : null);
            return;
        } else if (this.sinkActivity != null
                && !SystemUtils.isComponentRunningTop(Mirror.getApp(), this.sinkActivity.getComponentName())) {
            // Attached view: the existing activity is brought to the front if it is not on top,
            // otherwise the screen status is resent; both cases fall through to onOpenFailed.
            startSinkActivity(deviceId);
        } else if (Mirror.getMainService() != null) {
            Mirror.getMainService().getDeviceStatusManager().resendScreenStatus();
        }
        MirrorLogger.debug3("SinkViewController", "showSinkActivity fail, mirror has been opened. ->" + sinkView);
        if (this.sinkCallback != null) {
            this.sinkCallback.onOpenFailed();
        }
    }

    /**
     * True when no floating window exists or the existing one reports its remote side ready.
     */
    public boolean canShowSinkWindow() {
        return this.sinkWindow == null
                || this.sinkWindow.isRemoteReady();
    }

    /**
     * Queues a SinkActivity start for deviceId, which onSinkViewDetached runs, with rectF used for
     * the scale-up animation; any earlier pending action is overwritten.
     */
    public void scheduleSinkWindow(String deviceId, RectF rectF) {
        this.startRect = rectF;
        pendingAction = () -> showSinkDevice(deviceId);
    }

    /**
     * Counts only sub screen activities, both the list and the single field; floating windows and
     * the main activity do not count.
     */
    public boolean hasAnySinkUi() {
        return hasSubScreenActivities()
                || hasSubScreenActivity();
    }

    /**
     * Public entry for a show request that does not come from an activity; the work is done in
     * showSinkWindowInternal.
     */
    public void showSinkWindow(boolean isMainScreen, String deviceId, int mode, boolean isLeft, SinkCallback sinkCallback) {
        showSinkWindowInternal(isMainScreen, deviceId, mode, isLeft, sinkCallback, false);
    }

    public boolean isSinkWindowFullscreen() {
        if (sinkWindow != null) {
            return sinkWindow.isAnimatingIn();
        }
        return false;
    }

    /**
     * Builds a floating sink window when isMainScreen is true, or a relay window when it is false,
     * after closing conflicting UI and waiting on syncLock in a named background task; an attached
     * sink view makes it report onOpenFailed instead.
     */
    public final void showSinkWindowInternal(final boolean isMainScreen,
                                        final String deviceId,
                                        final int mode,
                                        final boolean isLeft,
                                        SinkCallback sinkCallback,
                                        final boolean fromActivity) {
        final boolean differentDevice;
        String currentDeviceId;
        boolean wasLyra;
        MirrorLogger.debug3("SinkViewController", "isMainScreen:" + isMainScreen + ",deviceId:" + deviceId + ",isLeft:" + isLeft + ",fromActivity:" + fromActivity);
        // A main-screen request does not use a size stored by schedulePendingSinkWindow; the
        // window gets 0 x 0.
        if (isMainScreen) {
            this.sourceWidth = 0;
            this.sourceHeight = 0;
        }
        SinkView sinkView = this.sinkView;
        if (sinkView != null) {
            currentDeviceId = sinkView.getDeviceId();
            wasLyra = sinkView.isLyraMode();
        } else {
            currentDeviceId = null;
            wasLyra = false;
        }
        // Computed from the view as it is now, on the calling thread. Example: with the current
        // view on device A, a request for B gives true; a request for A, or no current view, gives
        // false.
        differentDevice = !TextUtils.isEmpty(currentDeviceId) && !TextUtils.equals(currentDeviceId, deviceId);
        MirrorLogger.debug3("SinkViewController", "showSinkWindow differentDevice " + differentDevice);
        Mirror.runNamedTask("showSinkWindow", () -> {
            Mirror.runOnMainThread(() -> {
                if (Mirror.getMainService() != null) {
                    Mirror.getMainService().getDeviceStatusManager().resendScreenStatus();
                }
                this.sinkCallback = sinkCallback;
                // A different device closes every sink UI. The same device closes only the kind
                // this request replaces: the relay window or full-screen activity for a
                // main-screen request, the floating window otherwise.
                if (differentDevice) {
                    dismissSinkWindow();
                } else if (isMainScreen) {
                    if (this.relaySinkWindow != null) {
                        relaySinkWindow.dismiss();
                    } else if (this.sinkActivity != null) {
                        sinkActivity.finish();
                    }
                } else {
                    if (this.sinkWindow != null) {
                        this.sinkWindow.dismiss();
                    }
                }
            });

            // Waits only for a device switch, or while the UI just told to close is still set.
            if (differentDevice || isWindowShowing(isMainScreen)) {
                if (differentDevice) {
                    MirrorLogger.debug3("SinkViewController", "change to another device=" + deviceId + ",preIsLyra="+wasLyra);
                    if (!wasLyra) {
                        LyraUtils.waitForDisconnect();
                    }
                }
                // An interrupt is logged and recorded as a tracking step, then the show continues
                // as it would after a timeout.
                synchronized (this.syncLock) {
                    MirrorLogger.debug3("SinkViewController", "Waiting SinkView begin");
                    try {
                        this.syncLock.wait(6000L);
                    } catch (InterruptedException e) {
                        MirrorLogger.debug2("SinkViewController",
                                "wait sink view",
                                e);
                        PointTracker.getInstance().moveToStep(1,
                                "mirror错误",
                                false,
                                "wait sink view");
                    }
                    MirrorLogger.debug3("SinkViewController", "showSinkWindow:Waiting SinkView end");
                }
            }
            Mirror.runOnMainThread(() -> {
                SinkView currentView = this.sinkView;
                // A view still attached after the wait means a mirror is open elsewhere: the sink
                // activity is brought forward if it is not on top, and the request is reported as
                // failed.
                if (currentView != null && currentView.getAttached()) {
                    if (this.sinkActivity != null
                            && !SystemUtils.isComponentRunningTop(Mirror.getApp(), this.sinkActivity.getComponentName())) {
                        startSinkActivity(deviceId);
                    }
                    MirrorLogger.debug3("SinkViewController", "showSinkWindow fail, mirror has been opened. ->" + this.sinkView);
                    PointTracker.getInstance().moveToStep(1, "mirror错误", false, "showSinkWindow fail, mirror has been opened.");
                    if (this.sinkCallback != null) {
                        this.sinkCallback.onOpenFailed();
                    }
                } else {
                    // For a main-screen request, inflates the floating SinkWindow and tells
                    // MirrorDesktopHelper that it opened and is shown; a null window is only
                    // recorded as a tracking step and no callback fires.
                    if (isMainScreen) {
                        SinkWindow window = SinkWindow.inflate(deviceId, mode);
                        if (window == null) {
                            PointTracker.getInstance().moveToStep(1, "mirror错误", false, "sinkWindow is empty");
                        } else {
                            this.sinkWindow = window;
                            window.showSinkWindow(isLeft, this.sourceWidth, this.sourceHeight);
                            MirrorDesktopHelper.getInstance().notifyOpenOrClose(true);
                            MirrorDesktopHelper.getInstance().notifyShowOrHide(true);
                        }
                    } else {
                        // A relay window that cannot be created ends the request with only a log
                        // entry.
                        RelaySinkWindow relaySinkWindow = RelaySinkWindow.create(deviceId, mode);
                        if (relaySinkWindow == null) {
                            MirrorLogger.error3("SinkViewController", "create relaySinkWindow failed.");
                            return;
                        }
                        this.relaySinkWindow = relaySinkWindow;
                        // A request that does not come from an activity also sets the relay state
                        // and clears the view's init flag below, so the next
                        // onRemoteDisplayCreated marks it initialised again.
                        if (!fromActivity) {
                            RelayAppRemoteHelper.getInstance().setRelayState();
                        }
                        // With !fromActivity || isLeft, a direct request always passes true, while
                        // a request queued by schedulePendingSinkWindow passes its own isLeft.
                        this.relaySinkWindow.show(!fromActivity || isLeft, this.sourceWidth, this.sourceHeight);

                        if (!fromActivity) {
                            SinkView relayView = this.sinkView;
                            if (relayView != null) {
                                relayView.setHasInit(false);
                            }
                        }
                    }
                }
            });
        });
    }

    /**
     * True only for a sink view that reports itself as the main screen.
     */
    public final boolean isSinkWindowReady() {
        return this.sinkView != null && this.sinkView.isMainScreen();
    }

    /**
     * Saves the source size and queues a relay window request (mode 11, fromActivity true, no
     * callback) for onSinkViewDetached to post; any earlier pending action is overwritten.
     */
    public void schedulePendingSinkWindow(String deviceId,
                                          boolean isLeft,
                                          int sourceWidth,
                                          int sourceHeight) {
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        pendingAction = () -> showSinkWindowInternal(
                false,
                deviceId,
                11,
                isLeft,
                null,
                true);
    }

    /**
     * Needs the single sub screen activity field set and its session destroyed.
     */
    public boolean isSubScreenReady() {
        return hasSubScreenActivity() && this.subScreenActivity.isSessionDestroyed();
    }

    /**
     * Asks the floating window to close, then blocks the calling thread on syncLock until
     * notifySinkView() is called or 6000 ms pass; an interrupt ends the wait early with a log
     * entry.
     */
    public void syncCloseSinkWindow() {
        Mirror.runOnMainThread(() -> {
            if (this.sinkWindow != null) {
                this.sinkWindow.dismiss();
            }
        });
        synchronized (this.syncLock) {
            MirrorLogger.debug3("SinkViewController", "Waiting syncCloseSinkWindow begin");
            try {
                this.syncLock.wait(6000L);
            } catch (InterruptedException e) {
                MirrorLogger.debug2("SinkViewController",
                        "wait syncCloseSinkWindow",
                        e);
            }
            MirrorLogger.debug3("SinkViewController", "Waiting syncCloseSinkWindow end");
        }
    }

    /**
     * Used by getScreenInfoList and getScreenRole to count a sub screen only once its display
     * exists.
     */
    public boolean isSubScreenActive() {
        return hasSubScreenActivity() && this.subScreenActivity.isDisplayCreated();
    }

    /**
     * REORDER_TO_FRONT moves an existing SinkActivity in its task to the front instead of stacking
     * a new copy; NEW_TASK is needed because the application context starts it.
     */
    public final void startSinkActivity(String deviceId) {
        Intent intent = new Intent(Mirror.getApp(), SinkActivity.class);
        intent.putExtra("mirror:device_id", deviceId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ContextCompat.startActivity(Mirror.getApp(), intent, null);
    }

    /**
     * True only when the view is connected, is the main screen and shows deviceId.
     */
    public boolean isSameDeviceVisible(String deviceId) {
        if (this.sinkView == null) {
            return false;
        }
        final SinkView view = this.sinkView;
        if (!isSinkViewVisible()) {
            return false;
        }
        return TextUtils.equals(view.getDeviceId(), deviceId);
    }

    /**
     * Runs on the main thread and only with a floating window. It tells the peer the new main
     * screen mode; a fold releases the wake lock and animates the window out, an unfold acquires
     * it and animates the window in. MirrorDesktopHelper hears of the hide or show only after the
     * animation ends, and sinkView is read without a check, so a view is expected whenever a
     * window exists.
     */
    public void toggleSinkWindowFold(final boolean isFold) {
        Mirror.runOnMainThread(() -> {
                if (this.sinkWindow != null) {
                    MirrorLogger.debug3("SinkViewController",
                            "toggleSinkWindowFoldOrExpand fold:"+ isFold);
                    sendMessageToSink(
                        ScreenActionMessage.generateUpdateMainScreenModeMsg(isFold));
                    if (isFold) {
                        this.sinkView.releaseWakeLock();
                        this.sinkWindow.animateHide(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                MirrorDesktopHelper.getInstance().notifyShowOrHide(false);
                            }
                        });
                    } else {
                        this.sinkView.acquireWakeLock();
                        this.sinkWindow.animateShow(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                MirrorDesktopHelper.getInstance().notifyShowOrHide(true);
                            }
                        });
                    }
                }
            });
    }

    /**
     * Compares against the sink view's device id, falling back to the first listed sub screen
     * activity's id when the view's id is null or empty; TextUtils.equals treats two nulls as
     * equal.
     */
    public final boolean isSameDevice(String deviceId) {
        String sinkDeviceId = getSinkDeviceId();
        if (TextUtils.isEmpty(sinkDeviceId) && !subScreenActivities.isEmpty()) {
            sinkDeviceId = subScreenActivities.get(0).getDeviceIdValue();
        }
        return TextUtils.equals(sinkDeviceId, deviceId);
    }

    /**
     * Clears the field only when the destroyed activity is still the current one, so an older
     * instance that finishes late does not wipe a newer one.
     */
    public void onMainMirrorDestroyed(PhoneMainMirrorActivity mirrorActivity) {
        if (mirrorActivity.equals(this.mainMirrorActivity)) {
            this.mainMirrorActivity = null;
        }
    }

    public boolean isSinkViewDevice(String deviceId) {
        final SinkView view = this.sinkView;
        return view != null && TextUtils.equals(deviceId, view.getDeviceId());
    }

    /**
     * Same guard as onMainMirrorDestroyed: only the current sub screen activity clears the field.
     */
    public void onSubScreenDestroyed(PhoneSubScreenMirrorActivity subScreenMirrorActivity) {
        if (subScreenMirrorActivity.equals(this.subScreenActivity)) {
            this.subScreenActivity = null;
        }
    }

    /**
     * Connected and main screen; isSameDeviceVisible adds the device check.
     */
    public boolean isSinkViewVisible() {
        return isSinkViewConnected() && isSinkWindowReady();
    }

    /**
     * Passes the keyguard flag to setDockSide on the floating window, if there is one.
     */
    public void setSinkWindowKeyguard(boolean isKeyguard) {
        if (hasSinkWindow()) {
            this.sinkWindow.setDockSide(isKeyguard);
        }
    }

    /**
     * True once the finger on the sink view was lifted (its last touch was an up or a cancel), or
     * when there is no sink view.
     */
    public boolean isFingerLifted() {
        SinkView view = this.sinkView;
        return view == null || view.isRotated();
    }

    public boolean isSinkViewConnected() {
        SinkView view = this.sinkView;
        return view != null && view.isConnected();
    }

    /**
     * Stores the bitmap and shows it at once on the floating window, if one is present.
     */
    public void setSnapshot(Bitmap snapshot) {
        this.snapshot = snapshot;
        updateSinkWindowSnapshot();
    }

    /**
     * Result channel for one show request, kept in sinkCallback. onOpenFailed comes from the show
     * paths, onDismissed from onMainScreenClosed, onCancelled from closeMainMirror and onClosed
     * from onMainScreenDismissed; the last three clear the reference after calling.
     */
    public interface SinkCallback {
        void onOpenFailed();

        void onDismissed(int reason);

        void onCancelled();

        void onClosed();
    }
}
