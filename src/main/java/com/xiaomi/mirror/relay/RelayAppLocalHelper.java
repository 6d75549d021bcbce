/*
 * Tracks which app is in front on the local device, tells connected devices about it, and opens
 * apps or a whole-screen mirror on remote screens. The task-stack and foreground listeners feed
 * notifyTaskStackChanged and sendHideIconForDisplay. Those build relay messages and send them per
 * terminal through MessageManagerImpl and, when the Lyra path is usable, through
 * publishRelayTopic. Opening an app on another screen goes through an openApp* entry point into
 * openAppSubScreen, which builds a DisplayConfig and starts or moves tasks once the display
 * exists. sendAppToRemoteDevice and openRemoteDeviceMirror block on sendAppLock or mirrorLock
 * until finishRelay or a notifyRemoteMirrorResult method delivers a result, or a timeout passes; a
 * concurrent second call gets -2.
 */
package com.xiaomi.mirror.relay;

import app.lyra.MessageSender;

import softap.SoftApManager;

import app.notification.ShareNotificationHelper;

import android.app.ActivityOptions;
import android.app.TaskStackListener;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.continuity.channel.SendResultCallback;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManager;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.RelayAppMessage;
import com.xiaomi.mirror.message.RelayAppMessageGenerator;
import com.xiaomi.mirror.message.RemoteSyncDataMessage;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.RelayCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import miui.process.ForegroundInfo;
import miui.process.IForegroundInfoListener;

import appinfo.BitmapConverter;

import app.lyra2.LyraServiceManager;
import app.lyra2.ChannelBinding;
import app.lyra2.OutgoingPacket;
import app.lyra2.MessageSendCallback;

import com.xiaomi.mirror.utils.ToastUtils;
import app.mirror.util.FusionUtils;
import app.mirror.util.ImageUtils;
import app.mirror.util.RandomUtils;
import app.mirror.util.SystemUtils;
import app.mirror.util.DragDropUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.MiscUtils;
import app.mirror.util.PackageUtils;

import car.CarConnectManager;

import mirror.display.MirrorDisplay;
import mirror.display.DisplayConfig;
import mirror.display.DisplayManagerImpl;
import mirror.display.RootTaskInfo;
import mirror.display.TaskStackManager;
import mirror.display.DisplayHelper;

import app.message3.ChannelCreateListener;
import app.message3.RelayTopicMessage;
import app.message3.BaseCastServer;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.message3.DeviceStatusGenerator;

import raldatro.RelayAppLocalHelperForCar;
import app.share2.ShareFileHelper;
import app.share2.WeChatPatcher;
import app.dragdrop.DragDropCapabilitiesManager;
import app.audio2.AudioSyncManager;
import app.recent.RecentAppsManager;
import app.report.MiReportUtils;
import app.report.EventCache;
import app.support.AppSupportUtils;
import tracking2.PointTracker;
import business.BaseBusiness;
import cast.control.DeviceRegistry;
import car.config.CarCloudConfig;

/**
 * Process-wide singleton reached through getInstance. It keeps the last announced top package and
 * hide-icon state, the orientation each task's activities requested and the time each display was
 * last opened. It holds at most one SendAppState and one OpenRemoteMirrorState, each guarded by
 * its own lock object.
 */
public class RelayAppLocalHelper implements RelayHost {
    private static final String TAG = "RelayAppLocalHelper";
    /**
     * Written once under the class lock in getInstance. It is volatile so that the unlocked first
     * check of the double-checked locking sees a fully built object.
     */
    public static volatile RelayAppLocalHelper instance;
    /**
     * Session id of the newest OpenRemoteMirrorState, set by its constructor.
     * OpenRemoteMirrorState.onSessionResult ignores results that do not carry this value, so an
     * older state stops accepting session results as soon as a newer one is built.
     */
    public static long mirrorSessionId;
    /**
     * Delegate built with this object as its host. Relay commands, syncs, acks, relay callbacks
     * and the last relay message all live there.
     */
    public final AppRelayHelper mAppRelayHelper;

    /**
     * Package last announced as the running app on the main display. In this class it is set by
     * notifyTaskStackChanged, notifyTopAppChange and the unfold branch of updateFoldedState, and
     * read back by getRunAppPkg and getCurrentRunApp.
     */
    public String mRunAppPkg;
    /**
     * Last package reported by sendHideIconForDisplay. One value is shared by all displays, so a
     * package that repeats on any display is not re-sent. openAppSubScreen sets it to null before
     * moving tasks, so the next display change is reported again.
     */
    public String mLastTopPackage;
    /**
     * Whether the last package that passed sendRelayMessage's dedupe needed its icon hidden.
     * Together with mLastHideIconTime it suppresses repeated hide announcements within 40 seconds.
     * It is volatile because listener callbacks and background tasks both read and write it.
     */
    public volatile boolean mIsLastAppHideIcon;
    public long mLastHideIconTime;
    /**
     * Split-screen state seen on the previous notifyTaskStackChanged. A change forces a new
     * announcement even when the top package is the same.
     */
    public boolean isSplitMode = false;
    /**
     * Maps a display id to the time, in epoch milliseconds, an app was last started or resumed on
     * it. A value may lie 5 seconds in the future (startActivityInner) or be the marker 1
     * (openAppSubScreen). getLastOpenTime returns 0 for displays with no entry.
     */
    public final HashMap<Integer, Long> mDisplayOpenTimes = new HashMap<>();

    /**
     * Maps a task id to a map from activity class name to the orientation that activity last
     * requested. The listener fills it, onTaskRemoved drops a task's entry, and getTaskOrientation
     * reads it for car screen requests.
     */
    public final SparseArray<Map<String, Integer>> mTaskOrientations = new SparseArray<>();
    /**
     * Registered only while topAppListenerStarted is true. Its callbacks keep mTaskOrientations
     * current and turn task moves and stack changes into notifyTaskStackChanged or
     * sendHideIconForDisplay calls.
     */
    public final TaskStackListener mTaskStackListener = new TaskStackListener() {

        @Override
        public void onActivityRequestedOrientationChanged(int taskId, int requestedOrientation) {
            // The task's top activity is looked up when the callback runs. If the task has none
            // any more, the request is dropped and nothing is stored.
            ComponentName top = SystemUtils.getComponentByTaskId(taskId);
            if (top == null) {
                return;
            }
            MirrorLogger.debug3(TAG, "onActivityRequestedOrientationChanged: taskId=" + taskId +
                    ", topActivity=" + top.getClassName() + ", requestedOrientation=" + requestedOrientation);
            // Creates the per-task map on first use. Example: task 42 whose top activity class X
            // requests orientation 0 gives mTaskOrientations[42] = {X: 0}, and a later request
            // from X overwrites that entry.
            Map<String, Integer> taskOrientation = mTaskOrientations.get(taskId);
            if (taskOrientation == null) {
                taskOrientation = new HashMap<>();
                mTaskOrientations.put(taskId, taskOrientation);
            }
            taskOrientation.put(top.getClassName(), requestedOrientation);
            // The value is stored before DisplayManagerImpl is told, so any getTaskOrientation
            // call made while it handles the change already sees the new orientation.
            DisplayManagerImpl.getInstance().onRequestedOrientationChanged(taskId, top);
        }

        public void onSizeCompatModeActivityChanged(int displayId, IBinder activityToken) {
            MirrorLogger.debug3(TAG, "onSizeCompatModeActivityChanged-> " + displayId);
        }

        @Override
        public void onTaskDisplayChanged(int taskId, int newDisplayId) {
            MirrorLogger.debug3(TAG, "onTaskDisplayChanged taskId:" + taskId + ",newDisplayId:" + newDisplayId);
            // The move is first recorded with the patcher helper. Every move refreshes the
            // main-display announcement, and only moves to a secondary display also report that
            // display's top package.
            WeChatPatcher.markDisplayChange(newDisplayId, taskId);
            notifyTaskStackChanged();
            if (newDisplayId == Display.DEFAULT_DISPLAY) {
                return;
            }
            // Moves to the default display stop before this line because notifyTaskStackChanged
            // above already covers the main display.
            sendHideIconForDisplay(newDisplayId);
        }

        @Override
        public void onTaskRemoved(int taskId) {
            // Drops the stored orientations so the map keeps no entries for tasks that are gone.
            mTaskOrientations.remove(taskId);
        }

        @Override
        public void onTaskStackChanged() {
            MirrorLogger.debug3(TAG, "onTaskStackChanged:");
            notifyTaskStackChanged();
            WeChatPatcher.resetWeChatIncorrectPage();
        }
    };

    /**
     * Registered together with mTaskStackListener in startTopAppListener. A foreground package
     * found on a non-zero display only refreshes that display's hide-icon report. Otherwise recent
     * apps and the main-display announcement are updated.
     */
    public final IForegroundInfoListener.Stub mForegroundInfoListener = new IForegroundInfoListener.Stub() {
        @Override
        public void onForegroundInfoChanged(ForegroundInfo foregroundInfo) {
            MirrorLogger.debug3(TAG, "onForegroundInfoChanged: " + foregroundInfo);
            // A result of 0 takes the main-display branch below. Any other value is treated as the
            // display that now shows the package.
            int result = TaskStackManager.get().getDisplayIdForPackage(foregroundInfo.mForegroundPackageName, 0);
            if (result != 0) {
                sendHideIconForDisplay(result);
            } else {
                RecentAppsManager.getInstance().onForegroundAppChanged(foregroundInfo.mForegroundPackageName);
                notifyTaskStackChanged();
            }
        }
    };

    /**
     * Guards both the listener registration and the delayed topAppChangeRunnable.
     * startTopAppListener sets it and stopTopAppListener clears it.
     */
    public boolean topAppListenerStarted = false;

    /**
     * Posted with a delay by startTopAppListener. It checks the flag when it runs, so a stop that
     * lands before the delay ends turns it into a no-op.
     */
    public final Runnable topAppChangeRunnable = () -> {
        if (topAppListenerStarted) {
            MirrorLogger.info3(TAG, "notifyTopAppChange");
            notifyTopAppChange();
        }
    };

    public RelayAppLocalHelper() {
        mAppRelayHelper = new AppRelayHelper(this);
    }

    /**
     * Double-checked lazy initialisation. The unlocked check avoids the class lock once the
     * instance exists, and the second check inside the lock stops two racing threads from each
     * building one.
     */
    public static RelayAppLocalHelper getInstance() {
        if (instance == null) {
            synchronized (RelayAppLocalHelper.class) {
                if (instance == null) {
                    instance = new RelayAppLocalHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Sends the screen's new top package and its private flag to the terminal that owns the
     * screen. The terminal id is looked up from the screen id through DisplayManagerImpl.
     */
    public final void sendScreenConfigChanged(int screenId, String pkg, boolean isPrivate) {
        ScreenConfigurationChangedMessage msg =
                ScreenConfigurationChangedMessage.generateUpdateScreenAppMsg(screenId, pkg, isPrivate);
        String deviceId = DisplayManagerImpl.getInstance().getTerminalIdByScreen(screenId);
        FusionUtils.sendMessage(msg, deviceId);
    }

    /**
     * Non-null only while openRemoteDeviceMirror waits. It is read and written under mirrorLock.
     */
    public OpenRemoteMirrorState mOpenRemoteMirrorState;
    /**
     * Lyra send-result callback of the current openAndWait. It is registered before the prepare
     * message is sent and removed after the wait.
     */
    public SendResultCallback mLyraResultCallback;

    /**
     * Delivers a result with no session or device check. Like the two methods below, it takes
     * mirrorLock because OpenRemoteMirrorState notifies that monitor, and it does nothing when no
     * mirror open is pending.
     */
    public void notifyRemoteMirrorResult(int result) {
        synchronized (mirrorLock) {
            if (mOpenRemoteMirrorState != null) {
                mOpenRemoteMirrorState.onResult(result);
            }
        }
    }

    /**
     * Session-checked variant. The state ignores ids that differ from its own or from the static
     * mirrorSessionId.
     */
    public void notifyRemoteMirrorResultBySession(long sessionId, int result) {
        synchronized (mirrorLock) {
            if (mOpenRemoteMirrorState != null) {
                mOpenRemoteMirrorState.onSessionResult(sessionId, result);
            }
        }
    }

    /**
     * Device-checked variant. A null deviceId is accepted for any target.
     */
    public void notifyRemoteMirrorResultByDevice(String deviceId, int result) {
        synchronized (mirrorLock) {
            if (mOpenRemoteMirrorState != null) {
                mOpenRemoteMirrorState.onDeviceResult(deviceId, result);
            }
        }
    }

    /**
     * Starts the component on the given display without animation. With drag-drop enabled the
     * launch also asks for a task reset if needed.
     */
    public final void startActivityOnDisplay(ComponentName topActivity, int displayId, String deviceId) {
        MirrorLogger.debug3(TAG, "startActivity topActivity:" + topActivity + " displayId:" + displayId);
        ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId);
        Intent intent = new Intent();
        intent.setComponent(topActivity);
        if (DragDropUtils.isEnabled()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        intent.putExtra("android.intent.extra.xspace_userid_selected", false);
        // For drag-drop-capable peers that are not cars, the intent also gets the MAIN action and
        // LAUNCHER category, the same shape a launcher uses.
        if (DragDropUtils.isEnabled() && DragDropCapabilitiesManager.getInstance().supportsDragDrop(deviceId) &&
                !FusionUtils.isCarDevice(deviceId)) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }

        Mirror.getApp().startActivity(intent, options.toBundle());

        // The open time is stamped after the start request, for later reads through
        // getLastOpenTime.
        mDisplayOpenTimes.put(displayId, System.currentTimeMillis());
    }

    public final void startActivityInner(ComponentName topActivity,
                                         MirrorDisplay display,
                                         String deviceId) {
        // display.getState() serves as the display id here and in the rest of this class.
        int displayId = display.getState();
        String packageName = topActivity.getPackageName();
        MirrorLogger.debug3(TAG, "startActivityInner: " + topActivity + ", displayId:" + displayId + ", deviceId:" + deviceId);
        // If either share helper claims the resume, no activity is started and only the open time
        // is stamped. Phone peers get now; other peers get now plus 5 s, so a resume at 10000 ms
        // records 15000 ms.
        if (ShareNotificationHelper.handleDisplayResumed(deviceId, packageName, display) ||
                ShareFileHelper.handleDisplayResumed(deviceId, packageName, display)) {
            if (FusionUtils.isPhoneDevice(deviceId)) {
                mDisplayOpenTimes.put(displayId, System.currentTimeMillis());
            } else {
                mDisplayOpenTimes.put(displayId, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5));
            }
        } else {
            startActivityOnDisplay(topActivity, displayId, deviceId);
        }
    }

    /**
     * Registers both listeners only once, but every call resets the hide-icon memory and restarts
     * the delayed top-app announcement. The pending runnable is removed first, so rapid repeated
     * calls lead to a single announcement after the last call.
     */
    public void startTopAppListener() {
        MirrorLogger.debug3(TAG, "startTopAppListener " + topAppListenerStarted);
        if (!topAppListenerStarted) {
            topAppListenerStarted = true;
            SystemUtils.registerTaskStackListener(mTaskStackListener);
            SystemUtils.registerForegroundInfoListener(mForegroundInfoListener);
        }
        // Clearing the hide-icon flag, here and in the car helper, lets the next sendRelayMessage
        // for a hidden-icon app go out instead of being deduplicated.
        mIsLastAppHideIcon = false;
        RelayAppLocalHelperForCar.getInstance().resetHideIconState();
        Mirror.getApp().getMainHandler().removeCallbacks(topAppChangeRunnable);
        // The delay is 1 s when a relay terminal is already known and 3 s otherwise. A null
        // ConnectionManagerImpl counts as no relay terminal.
        long delay = (ConnectionManagerImpl.getInstance() != null
                && ConnectionManagerImpl.getInstance().findRelayTerminal() != null) ? 1000 : 3000;
        Mirror.getApp().getMainHandler().postDelayed(topAppChangeRunnable, delay);
    }

    public void stopTopAppListener() {
        // A new Throwable is passed so the log entry carries the calling stack.
        MirrorLogger.warn2(TAG, "stopTopAppListener " + topAppListenerStarted, new Throwable());
        // Unregisters only if started. A pending topAppChangeRunnable is not removed here, but
        // when it runs it finds the flag false and does nothing.
        if (topAppListenerStarted) {
            topAppListenerStarted = false;
            SystemUtils.unregisterTaskStackListener(mTaskStackListener);
            SystemUtils.unregisterForegroundInfoListener(mForegroundInfoListener);
        }
    }

    public void sendRemoteAppState(String terminalId, RelayCallback callback, boolean current) {
        mAppRelayHelper.unregisterRelayCallback(terminalId, callback, current);
    }

    /**
     * Folding announces the home package as the current app and marks the remote helper folded.
     * Unfolding re-announces the real top package, unless it is the package TaskStackManager
     * holds; that one is consumed once and skipped.
     */
    public void updateFoldedState(boolean isFold) {
        if (isFold) {
            Mirror.runNamedTask("RALH-updateFoldedState", () -> sendRelayMessage("com.miui.home", true, false));
            RelayAppRemoteHelper.getInstance().setFolded(true);
        } else {
            String pkg = getTopAppPackage();
            if (pkg == null) {
                MirrorLogger.debug3(TAG, "runAppPkg is null");
            } else {
                if (TextUtils.equals(pkg, TaskStackManager.get().getCurrentPackageName())) {
                    TaskStackManager.get().clearCurrentPackageName();
                    MirrorLogger.debug3(TAG, "ignore mirror open package:" + pkg);
                } else {
                    mRunAppPkg = pkg;
                    Mirror.runNamedTask("RALH-updateFoldedState", () -> notifyAppVisible(pkg));
                }
            }
        }
    }

    /**
     * Both pending operations are told about the disconnect: a waiting SendAppState gets -5
     * through onDeviceDisconnected, and a waiting mirror open gets -4. Each lock is taken on its
     * own, so neither waiter is woken while the other's lock is held.
     */
    public void onAppDisconnected(String deviceId) {
        synchronized (sendAppLock) {
            if (mSendAppState != null) {
                mSendAppState.onDeviceDisconnected(deviceId);
            }
        }

        synchronized (mirrorLock) {
            if (mOpenRemoteMirrorState != null) {
                mOpenRemoteMirrorState.onDeviceResult(deviceId, -4);
            }
        }
    }

    /**
     * Ends a waiting send with -15 when it targets this device; a null deviceId matches any
     * target.
     */
    public void onSendAppTerminated(String deviceId) {
        synchronized (sendAppLock) {
            if (mSendAppState != null) {
                mSendAppState.onDeviceUnavailable(deviceId);
            }
        }
    }

    /**
     * Sends the message to each terminal that forEachTerminal yields for OTHER_TERMINAL, then
     * publishes it on the Lyra side unless that path is unavailable. PC terminals and terminals of
     * version 0 or lower get the shared instance.
     */
    public final void dispatchRelayMessage(RelayAppMessage message, String pkg, int userId) {
        ConnectionManagerImpl.getInstance().forEachTerminal(
                ConnectionManagerImpl.OTHER_TERMINAL,
                terminal -> {
                    if (terminal.isPc()) {
                        MessageManagerImpl.get().send(message, terminal, null);
                    } else if (terminal.getVersion() >= 1) {
                        // Terminals of version 1 and above each get their own
                        // RelayAppMessage.copy.
                        RelayAppMessage copiedMessage = RelayAppMessage.copy(message);
                        MessageManagerImpl.get().send(copiedMessage, terminal, null);
                    } else {
                        MessageManagerImpl.get().send(message, terminal, null);
                    }
                });
        if (!LyraUtils.isLyraUnavailableWith(true)) {
            publishRelayTopic(message, pkg, userId, message.isPCRelayMessage());
        }
    }

    /**
     * Same fan-out as dispatchRelayMessage, but for relay messages it first consults the stored
     * last relay message. When AppRelayHelper says that message matches pkg, the stored object is
     * re-sent with only its unregisterRelay flag taken from the new one. Otherwise the new message
     * becomes the stored last message.
     */
    public final void sendRelayAppMessage(RelayAppMessage message, String pkg) {
        if (message.isRelay) {
            boolean unregisterRelay = message.unregisterRelay;
            RelayAppMessage lastRelayMsg = mAppRelayHelper.getLastRelayMessage();
            if (mAppRelayHelper.isSameRelayMessage(pkg, lastRelayMsg)) {
                lastRelayMsg.unregisterRelay = unregisterRelay;
                message = lastRelayMsg;
            } else {
                mAppRelayHelper.setLastRelayMessage(message);
            }
        }
        // Effectively final copy needed by the lambda, because message may have been reassigned
        // above.
        RelayAppMessage finalMessage = message;
        ConnectionManagerImpl.getInstance().forEachTerminal(
                ConnectionManagerImpl.OTHER_TERMINAL,
                terminal -> {
                    // Null terminals from the iteration are skipped.
                    if (terminal == null) {
                        return;
                    }
                    if (terminal.isPc()) {
                        MessageManagerImpl.get().send(finalMessage, terminal, null);
                    } else if (terminal.getVersion() >= 1) {
                        RelayAppMessage copiedMessage = RelayAppMessage.copy(finalMessage);
                        MessageManagerImpl.get().send(copiedMessage, terminal, null);
                    } else {
                        MessageManagerImpl.get().send(finalMessage, terminal, null);
                    }
                });
        if (!LyraUtils.isLyraUnavailableWith(true)) {
            publishRelayTopic(message, pkg, MiscUtils.parseUserId(message.processName), message.isPCRelayMessage());
        }
    }

    /**
     * Monitor for mSendAppState. sendAppToRemoteDevice holds it for the whole send and waits on
     * it, and each path that reports a send result enters it before calling notify.
     */
    public final Object sendAppLock = new Object();
    /**
     * The one send in progress, or null.
     */
    public SendAppState mSendAppState;

    /**
     * Monitor for mOpenRemoteMirrorState, used with the same wait and notify pattern.
     */
    public final Object mirrorLock = new Object();

    /**
     * Returns the package's launcher activity, or null when the package has no launch intent.
     */
    public final ComponentName findLaunchComponent(String pkg) {
        Intent intent = Mirror.getApp().getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            return null;
        }
        return intent.resolveActivity(Mirror.getApp().getPackageManager());
    }

    public String getRunAppPkg() {
        return mRunAppPkg;
    }

    /**
     * In PC mode a fixed package name is returned without querying the default display. Otherwise
     * the result may be null when nothing is on top.
     */
    public String getTopAppPackage() {
        if (DeviceUtils2.isPcMode(Mirror.getApp())) {
            return "com.android.pcmode";
        }

        String top = SystemUtils.getTopPackage(Display.DEFAULT_DISPLAY);

        return top;
    }

    /**
     * Unboxes the stored time, or returns 0 when the display was never stamped.
     */
    public long getLastOpenTime(int displayId) {
        Long time = mDisplayOpenTimes.get(displayId);
        if (time == null) {
            return 0;
        } else {
            return time;
        }
    }

    /**
     * Returns null when the task has no entries or the activity class never requested an
     * orientation.
     */
    public Integer getTaskOrientation(int taskId, ComponentName target) {
        Map<String, Integer> array = mTaskOrientations.get(taskId);
        if (array == null) {
            return null;
        }
        return array.get(target.getClassName());
    }

    public void onRelayCommandBundle(Bundle bundle) {
        mAppRelayHelper.handleRelayCommand(bundle);
    }

    /**
     * Ignored unless handoff is enabled and the keyguard is open. In split-screen mode a request
     * marked current announces the home package instead of pkg; every other case sends a custom
     * relay message. Both run on named background tasks.
     */
    @Override
    public void updateRelayData(String pkg, int userId, int localVersion, String origin, boolean current) {
        if (!DeviceStatusGenerator.isHandOffEnabled() ||
                !DeviceStatusGenerator.isKeyguardOpen()) {
            return;
        }
        boolean isSplitMode = SystemUtils.isInSplitScreenMode();
        MirrorLogger.debug3(TAG, "CustomRelay isSplitMode=" + isSplitMode + ",isRelay=" + current);
        if (isSplitMode) {
            if (current) {
                Mirror.runNamedTask("RALH-notifyTopAppChange", () -> notifyAppVisible("com.miui.home"));
            } else {
                Mirror.runNamedTask("RALH-sendCustomRelayAppMessage", () ->
                        sendCustomRelayAppMessage(pkg, userId, localVersion, origin, current));
            }
        } else {
            Mirror.runNamedTask("RALH-sendCustomRelayAppMessage", () ->
                    sendCustomRelayAppMessage(pkg, userId, localVersion, origin, current));
        }
    }

    /**
     * Answers an icon request with the same session id and package. The icon is attached only when
     * ThirdAppManager knows the package parsed from that name; otherwise the reply goes out
     * without it.
     */
    public void sendRelayAppIcon(RemoteDevice remoteDevice, RemoteSyncDataMessage resp) {
        RemoteSyncDataMessage iconResp = RemoteSyncDataMessage.getRelayAppIconResp(resp.getSessionId(), resp.packageName);
        ThirdAppManager.AppInfo appInfo = ThirdAppManager.getInstance()
                .getAppInfo(MiscUtils.parsePackageName(iconResp.packageName));
        if (appInfo != null) {
            iconResp.appIcon = ImageUtils.drawableToBytesLimited(appInfo.getIcon());
        }
        MessageManagerImpl.get().send(iconResp, remoteDevice, null);
    }

    /**
     * True while a sendAppToRemoteDevice call is in progress.
     */
    @Override
    public boolean hasShownRelayData() {
        synchronized (sendAppLock) {
            return mSendAppState != null;
        }
    }

    public void onRelaySyncBundle(Bundle bundle) {
        mAppRelayHelper.handleRelaySync(bundle);
    }

    /**
     * Hands a session result to the waiting send, which ignores it unless the session id matches.
     * It takes sendAppLock because SendAppState notifies that monitor.
     */
    @Override
    public void finishRelay(long sessionId, int result) {
        synchronized (sendAppLock) {
            if (mSendAppState != null) {
                mSendAppState.onSessionResult(sessionId, result);
            }
        }
    }

    public void onRelayBundleAck(Bundle bundle) {
        mAppRelayHelper.handleRelayAck(bundle);
    }

    /**
     * Announces pkg as the local app, telling the car helper first, before any filtering.
     * Hidden-icon repeats within 40 s are dropped. The hide state is updated before the handoff
     * and keyguard checks, so it changes even when nothing is sent. Apps whose icon is shown get
     * their name, relay and handoff flags and icon filled in.
     */
    @Override
    public void sendRelayMessage(String pkg, boolean isCurrentApp, boolean unregisterRelay) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        RelayAppLocalHelperForCar.getInstance().sendAppInfo(pkg, isCurrentApp, unregisterRelay);

        boolean supportHide = shouldHideIcon(pkg);
        long currentTime = System.currentTimeMillis();
        // Dedupe window: if the last app was also hidden at t=0 s, a hidden app at t=30 s is
        // skipped and one at t=41 s is sent. A skipped call does not move mLastHideIconTime, so
        // the window counts from the last call that passed.
        if (supportHide && mIsLastAppHideIcon && Math.abs(currentTime - mLastHideIconTime) <= 40 * 1000) {
            MirrorLogger.debug3(TAG, "both hide, no need notify devices. check " + pkg);
            return;
        }
        mIsLastAppHideIcon = supportHide;
        mLastHideIconTime = currentTime;
        MirrorLogger.debug3(TAG, "mIsLastAppHideIcon=" + mIsLastAppHideIcon);

        // isPrivate and shouldHideIcon both depend on whether AppRelayHelper lists pkg as a relay
        // package.
        boolean isPrivate = isPackageHidden(pkg);
        RelayAppMessage message = RelayAppMessageGenerator.generateNormalRelayAppMsg(pkg, isPrivate);
        message.unregisterRelay = unregisterRelay;

        if (!DeviceStatusGenerator.isHandOffEnabled()) {
            MirrorLogger.debug3(TAG, "switch is off or local is in Second space");
            return;
        }

        // While the keyguard is locked, only the home package may be announced.
        if (!DeviceStatusGenerator.isKeyguardOpen() && !"com.miui.home".equals(pkg)) {
            return;
        }

        if (!message.isHideIcon) {
            ThirdAppManager.AppInfo appInfo = ThirdAppManager.getInstance().getAppInfo(pkg);
            if (appInfo != null) {
                message.appName = appInfo.getLabelText();
                // Relay is offered only for packages that are neither games nor ignored, and then
                // only if the package is private or reports relay version 14 or higher. In other
                // cases isRelay keeps the generator's value.
                if (!AppSupportUtils.isGameApp(pkg) &&
                        !AppRelayHelper.isIgnoredPackage(pkg)) {
                    message.isRelay = isPrivate || appInfo.getRelayVersion() >= 14;
                }
                // Handoff support needs a connected LyraManager and an app that integrates
                // handoff.
                LyraManager manager = LyraManager.getInstance();
                message.supportHandoff = manager != null && manager.isConnected() &&
                        appInfo.isHandoffIntegrated();

                // The drawable-to-bitmap step is posted to the main handler, and PNG encoding and
                // sending then run on a named background task. The message therefore goes out
                // after this method has returned.
                Mirror.getApp().getMainHandler().post(() -> {
                    Bitmap bitmap = BitmapConverter.toBitmap(appInfo.getIcon());
                    Mirror.runNamedTask("doSendRelay", () -> {
                        message.appIcon = ImageUtils.toPngBytes(bitmap);
                        sendRelayAppMessage(message, pkg);
                    });
                });
                return;
            }
        }
        sendRelayAppMessage(message, pkg);
    }

    /**
     * The icon is hidden when the package is neither a relay package nor supported on a sub
     * screen.
     */
    public final boolean shouldHideIcon(String pkg) {
        return !mAppRelayHelper.isRelayPackage(pkg) && !AppSupportUtils.isSupportSubScreen(pkg);
    }

    @Override
    public String getCurrentRunApp() {
        return mRunAppPkg;
    }

    public boolean isPackageHidden(String pkg) {
        return mAppRelayHelper.isRelayPackage(pkg);
    }

    public boolean isRelayEnabled() {
        return ConnectionHelper.getInstance().isRelayEnabled();
    }

    public boolean isSendingPackage(String pkg) {
        boolean res = false;
        synchronized (sendAppLock) {
            if (mSendAppState != null) {
                res = TextUtils.equals(pkg, mSendAppState.deviceId);
            }
        }
        return res;
    }

    public boolean isPackageRelayed(String pkg) {
        return mAppRelayHelper.isRelayedPackage(pkg);
    }

    /**
     * Opens a package on a sub screen of the requesting terminal. Car peers are checked against
     * the cloud config and other peers against the sub-screen support list. The package's existing
     * tasks then decide what happens: reuse a secondary display's tasks, report the app as already
     * open, or abort.
     */
    public void launchAppSubscreen(RemoteDevice terminal, String activityString, long sessionId,
                                   int from, int w, int h, boolean isLandscape, int theme) {
        MirrorLogger.info3(TAG, "launchAppSubscreen terminal=" + terminal + ", pkg="
                + activityString + ", from=" + from + ", containerSize=" + w + "x" + h + ", theme=" + theme);
        if (TextUtils.isEmpty(activityString)) {
            return;
        }
        // The cast assumes callers pass a Terminal; any other RemoteDevice type throws
        // ClassCastException.
        Terminal device = (Terminal) terminal;
        if (device.isCar()) {
            if (!CarCloudConfig.getInstance().isSupportCarSubScreen(activityString)) {
                MirrorLogger.error3(TAG, "launchAppSubscreen fail, not support car subscreen. " + activityString);
                return;
            } else {
                MirrorLogger.debug3(TAG, "is car device, " + activityString);
            }
        } else if (!AppSupportUtils.isSupportSubScreen(activityString)) {
            MirrorLogger.error3(TAG, "launchAppSubscreen fail, is not SupportSubScreen. " + activityString);
            ToastUtils.show("不支持副屏打开");
            return;
        }

        List<RootTaskInfo> tasks = SystemUtils.getAllRootTasks().stream()
                .filter(taskInfo -> SystemUtils.isTaskOfPackage(taskInfo, activityString))
                .collect(Collectors.toList());

        // Any split-screen or freeform task of the package stops the launch without a message to
        // the peer.
        if (tasks.stream().anyMatch(SystemUtils::isSplitOrFreeform)) {
            MirrorLogger.info3(TAG, "launchAppSubscreen split screen or freeform, return");
            return;
        }

        Collection<MirrorDisplay> displays = DisplayManagerImpl.getInstance().getDisplays();
        // The orientation hint comes from the first visible task. It compares width and height of
        // that task's display when the display is known here, and otherwise uses the default
        // display's orientation. Example: a visible task on a 2400x1080 display gives true. No
        // visible task gives false.
        Boolean isPendingLandscape = tasks.stream()
                .filter(task -> task.visible)
                .findFirst()
                .map(pendingTask -> {
                    for (MirrorDisplay display : displays) {
                        if (display.getState() == pendingTask.displayId) {
                            return display.getConfig().getWidth() > display.getConfig().getHeight();
                        }
                    }
                    return DeviceUtils2.isLandscape(Mirror.getApp().getWindowManager().getDefaultDisplay());
                })
                .orElse(Boolean.FALSE);

        int displayId = Display.DEFAULT_DISPLAY;
        int[] taskIds = null;
        // The first non-mirror display holding one of the package's tasks wins. Origin 9 is
        // compared as a class: both 9, or both not 9, means the app is already open there and a
        // message is returned to the peer. A mismatch selects the display for moving. Example:
        // tasks on display 5 opened with from 9 and a request with from 7 select display 5 and its
        // task ids.
        for (MirrorDisplay display : displays) {
            if (display.getConfig().isMirror()) {
                continue;
            }

            int[] displayTaskIds = tasks.stream()
                    .filter(task -> task.displayId == display.getState())
                    .mapToInt(task -> task.taskId)
                    .toArray();
            if (displayTaskIds.length > 0) {
                int displayFrom = display.getConfig().getFrom();
                if ((displayFrom == 9 && from == 9) || (displayFrom != 9 && from != 9)) {
                    MirrorLogger.info3(TAG, "already opened in subscreen");
                    ToastUtils.show("已经在副屏打开了");
                    ScreenConfigurationChangedMessage message =
                            ScreenConfigurationChangedMessage.generateSubscreenAlreadyOpenMsg(sessionId, from,
                                    activityString, display.getScreenId());
                    MessageManagerImpl.get().send(message, terminal, null);
                    return;
                }

                taskIds = displayTaskIds;
                displayId = display.getState();
                break;
            }
        }

        // With nothing on a secondary display, falls back to the package's tasks on the default
        // display; this list may be empty.
        if (taskIds == null) {
            int displayIdFinal = displayId;
            taskIds = tasks.stream()
                    .filter(task -> task.displayId == displayIdFinal)
                    .mapToInt(task -> task.taskId)
                    .toArray();
        }

        // The top task is the first task on the chosen display that has a top activity and is not
        // a special activity type, or 0 when there is none.
        int displayIdFinal = displayId;
        int topTaskId = tasks.stream()
                .filter(task -> task.displayId == displayIdFinal
                        && task.topActivity != null
                        && !SystemUtils.isSpecialActivityType(task.activityType))
                .findFirst()
                .map(task -> task.taskId)
                .orElse(0);

        ComponentName activity;
        // Without a usable top task, or for a non-car peer with drag-drop enabled, the launcher
        // activity is started and the landscape hint is dropped.
        if (topTaskId <= 0 || (!device.isCar() && DragDropUtils.isEnabled())) {
            activity = findLaunchComponent(activityString);
            isPendingLandscape = false;
        } else {
            activity = tasks.stream()
                    .filter(task -> task.taskId == topTaskId)
                    .findFirst()
                    .map(task -> task.topActivity)
                    .orElse(null);
        }
        MirrorLogger.debug3(TAG, "launchAppSubscreen activity=" + activity + ", taskId=" + topTaskId + ", targetPkg=" + activityString);
        openAppSubScreen(terminal.getId(), topTaskId, taskIds, activity,
                activityString, isPendingLandscape, from, w, h,
                0, -1, isLandscape, 0, theme);
    }

    public void setupRelay(Context context, boolean enable) {
        mAppRelayHelper.setupRelay(context, enable);
    }

    /**
     * A relay sync is dropped while a send runs for a different session. The same session, or no
     * send at all, lets it through to AppRelayHelper. The lock is released before calling out.
     */
    public void notifyAppRelaySync(String pkg, String targetDeviceId, long sessionId) {
        boolean cancel = false;
        synchronized (sendAppLock) {
            if (mSendAppState != null && (mSendAppState.sessionId != sessionId)) {
                MirrorLogger.warn3(TAG, "notifyAppRelaySync ignore, send App is working! " + mSendAppState.activity);
                cancel = true;
            }
        }

        if (cancel) {
            return;
        }

        mAppRelayHelper.notifyAppRelay(pkg, targetDeviceId, sessionId);
    }


    /**
     * Reports a secondary display's top package to the terminal that owns the display. Nothing
     * happens when the display has no screen id (a negative value) or no config, when it has no
     * top package, or when that package equals mLastTopPackage. Example: display 5 showing package
     * A twice reports A only once.
     */
    public void sendHideIconForDisplay(int displayId) {
        int screenId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(displayId);
        if (screenId >= 0) {
            DisplayConfig config = DisplayManagerImpl.getInstance().getDisplayConfig(null, screenId);
            if (config == null) {
                return;
            }
            String topPackage = SystemUtils.getTopPackage(displayId);
            if (topPackage != null && !topPackage.equals(mLastTopPackage)) {
                // Packages that must keep their icon hidden are not reported and do not become
                // mLastTopPackage, so they are checked again on the next event.
                if (!AppSupportUtils.isSupportSubScreen(topPackage)
                        && !mAppRelayHelper.isRelayPackage(topPackage)) {
                    MirrorLogger.debug3(TAG, "cannot send update " +
                            "message for needing hide icon:" + topPackage);
                    return;
                }
                mLastTopPackage = topPackage;
                sendScreenConfigChanged(screenId, topPackage, config.isSecure());
            }
        }
    }

    /**
     * Main-display announcement driven by the listeners. It skips a null top package, one flagged
     * by isAppTopAndInXSpace, and the one-shot package held by TaskStackManager. Otherwise it acts
     * only when the top package or the split mode has changed.
     */
    public void notifyTaskStackChanged() {
        MirrorLogger.debug3(TAG, "notifyTaskStackChanged:");
        String pkg = getTopAppPackage();
        if (pkg == null || SystemUtils.isAppTopAndInXSpace(pkg)) {
            MirrorLogger.debug3(TAG, "notifyTaskStackChanged: run app is NULL or in XSpace,runAppPkg: " + pkg);
            return;
        }

        // The package TaskStackManager holds is consumed here. The matching change is ignored once
        // and the field is cleared, so later changes to the same package go through.
        if (TextUtils.equals(pkg, TaskStackManager.get().getCurrentPackageName())) {
            TaskStackManager.get().clearCurrentPackageName();
            MirrorLogger.debug3(TAG, "ignore mirror open package:" + pkg);
            return;
        }

        boolean isSplitMode = SystemUtils.isInSplitScreenMode();
        if (!pkg.equals(mRunAppPkg) || isSplitMode != this.isSplitMode) {
            if (isSplitMode != this.isSplitMode) {
                this.isSplitMode = isSplitMode;
            }
            // Outside split mode the new package becomes mRunAppPkg, SoftApManager is asked to
            // check it, and it is announced. With no car connected and display 0 in the display
            // map, an app-switch report is made with the previous main-screen time, and that time
            // is then reset to now.
            if (!isSplitMode) {
                mRunAppPkg = pkg;
                SoftApManager.getInstance().checkAndConnect(mRunAppPkg);
                Mirror.runNamedTask("RALH-notifyTaskStackChanged", () -> notifyAppVisible(pkg));
                DisplayManagerImpl mdm = DisplayManagerImpl.getInstance();
                if (!CarConnectManager.getInstance().isConnected() && mdm != null && mdm.getDisplayMap().containsKey(0)) {
                    MiReportUtils.reportImageAppSwitch(pkg, mdm.lastMainScreenTime);
                    mdm.lastMainScreenTime = System.currentTimeMillis();
                }
            } else {
                // In split mode mRunAppPkg stays as it was and the home package is announced. This
                // happens only when its hide state differs from the last one, or when it is hidden
                // and at least 40 s have passed since the last hidden announcement.
                MirrorLogger.debug3(TAG, "in split screen mode " + pkg + ", notify with com.miui.home");
                boolean supportHide = shouldHideIcon("com.miui.home");

                MirrorLogger.debug3(TAG, "hideIcon=" + supportHide + ",mIsLastAppHideIcon=" + mIsLastAppHideIcon);
                long currentTime = System.currentTimeMillis();
                if (supportHide != mIsLastAppHideIcon ||
                        (supportHide && Math.abs(currentTime - mLastHideIconTime) >= 40 * 1000)) {
                    Mirror.runNamedTask("HideIcon-notifyTaskStackChanged", () -> notifyAppVisible("com.miui.home"));
                }
            }
        }
    }

    /**
     * Runs once after startTopAppListener's delay. It announces the current top package, or the
     * home package in split mode, with the same null, XSpace and one-shot filters as
     * notifyTaskStackChanged but without comparing against mRunAppPkg.
     */
    public final void notifyTopAppChange() {
        String pkg = getTopAppPackage();
        if (pkg == null || SystemUtils.isAppTopAndInXSpace(pkg)) {
            MirrorLogger.debug3(TAG, "notifyTopAppChange: run app is NULL or in XSpace,runAppPkg: " + pkg);
            return;
        }
        if (pkg != null) {
            if (TextUtils.equals(pkg, TaskStackManager.get().getCurrentPackageName())) {
                TaskStackManager.get().clearCurrentPackageName();
                MirrorLogger.debug3(TAG, "ignore mirror open package:" + pkg);
                return;
            }

            boolean isSplitMode = SystemUtils.isInSplitScreenMode();
            if (isSplitMode) {
                Mirror.runNamedTask("RALH-notifyTopAppChange", () -> notifyAppVisible("com.miui.home"));
            } else {
                mRunAppPkg = pkg;
                Mirror.runNamedTask("RALH-notifyTopAppChange", () -> notifyAppVisible(pkg));
            }
        }
    }

    /**
     * Opens pkg, or the default display's top package when pkg is empty, on a sub screen of
     * deviceId with origin 7. Car peers get all of the package's default-display tasks moved;
     * other peers get only the top task. With drag-drop on and a non-car peer, the main activity
     * replaces the task's top activity.
     */
    public void openAppMirrorByRelay(String deviceId, String pkg, int processId) {
        String targetPkg = TextUtils.isEmpty(pkg) ? SystemUtils.getTopPackage(Display.DEFAULT_DISPLAY) : pkg;
        if (FusionUtils.isCarDevice(deviceId)) {
            if (!CarCloudConfig.getInstance().isSupportCarSubScreen(targetPkg)) {
                MirrorLogger.error3(TAG, "openAppMirrorByRelay fail, not support car subscreen. " + targetPkg);
                return;
            } else {
                MirrorLogger.debug3(TAG, "is car device, " + targetPkg);
            }
        } else if (!AppSupportUtils.isSupportSubScreen(targetPkg)) {
            MirrorLogger.error3(TAG, "openAppMirrorByRelay fail, is not SupportSubScreen. " + targetPkg);
            ToastUtils.show("不支持副屏打开");
            return;
        }

        int topTaskId = SystemUtils.getAppTaskId(Display.DEFAULT_DISPLAY, targetPkg);
        ComponentName topActivity;
        int[] taskIds;
        if (FusionUtils.isCarDevice(deviceId)) {
            taskIds = SystemUtils.getTaskIds(Display.DEFAULT_DISPLAY, targetPkg);
        } else {
            taskIds = new int[]{topTaskId};
        }

        topActivity = SystemUtils.getTaskTopActivity(Display.DEFAULT_DISPLAY, topTaskId);
        if (DragDropUtils.isEnabled() && !FusionUtils.isCarDevice(deviceId)) {
            topActivity = MiscUtils.getMainActivity(Mirror.getApp().getApplicationContext(), targetPkg);
        }
        boolean isLandscape = DeviceUtils2.isLandscape(Mirror.getApp().getWindowManager().getDefaultDisplay());
        MirrorLogger.debug3(TAG, "openAppMirrorByRelay -> foreground activity, " + topActivity +
                ", taskId=" + topTaskId + ", targetPkg=" + targetPkg);
        openAppSubScreen(deviceId, topTaskId, taskIds, topActivity,
                targetPkg, isLandscape, 7,
                0, 0, 0, -1, false,
                0, processId);
    }

    /**
     * Shorthand for openAppMirrorByWorld with no size, density, display or orientation request.
     */
    public void openAppMirror(String deviceId, String pkg, int processId) {
        openAppMirrorByWorld(deviceId, pkg, 0, 0, 0, -1, 0, processId);
    }

    /**
     * Opens on the peer the app whose send is pending for that same device. Task, activity,
     * session id and a missing package name come from mSendAppState, read under sendAppLock. The
     * pending send is finished with 1 when an activity is known and -9 otherwise, which wakes its
     * waiter. The size is then adjusted and the app opened with origin 6.
     */
    public void openAppMirrorByWorld(String deviceId, String pkg,
                                     int w, int h, int densityDpi, int orientation,
                                     int displayId, int processId) {
        int topTaskId = -1;
        long sessionId = 0;
        ComponentName topActivity = null;
        synchronized (sendAppLock) {
            if (mSendAppState != null && mSendAppState.activity != null &&
                    TextUtils.equals(deviceId, mSendAppState.deviceId)) {
                pkg = TextUtils.isEmpty(pkg) ? mSendAppState.packageName : pkg;
                topTaskId = mSendAppState.taskId;
                topActivity = mSendAppState.activity;
                sessionId = mSendAppState.sessionId;
            }
            MirrorLogger.debug3(TAG, "openAppMirrorByWorld -> mSendAppState.mActivity, " +
                    (mSendAppState != null ? mSendAppState.activity : null));
        }

        if (DragDropUtils.isEnabled() && !FusionUtils.isCarDevice(deviceId)) {
            topActivity = MiscUtils.getMainActivity(Mirror.getApp().getApplicationContext(), pkg);
        }
        boolean isLandscape = topTaskId > 0 ?
                SystemUtils.getTaskSnapshotOrientation(topTaskId) == Configuration.ORIENTATION_LANDSCAPE :
                DeviceUtils2.isLandscape(Mirror.getApp().getWindowManager().getDefaultDisplay());
        // When nothing came from the state, the session id is 0, and this call reaches a send only
        // if that send's own id is also 0.
        finishRelay(sessionId, topActivity != null ? 1 : -9);

        // The main display density replaces the requested one when the package is empty or is a
        // special full-screen app.
        if (TextUtils.isEmpty(pkg) || AppSupportUtils.isSpecialFullScreenApp(pkg)) {
            densityDpi = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics().densityDpi;
        }
        // adjustScreenSizeDefault returns the width and height to use as a two-element array.
        int[] wh = DeviceUtils2.adjustScreenSizeDefault(densityDpi, w, h, displayId, pkg);
        w = wh[0];
        h = wh[1];
        int[] taskIds;
        // An empty package falls back to the activity's package, or to "" when no activity is
        // known either.
        if (TextUtils.isEmpty(pkg)) {
            pkg = topActivity != null ? topActivity.getPackageName() : "";
        }

        // Car peers get all of the package's tasks on the default display, or the single top task
        // id when there are none. Other peers get only the top task id, which may be -1.
        if (FusionUtils.isCarDevice(deviceId)) {
            taskIds = SystemUtils.getTaskIds(Display.DEFAULT_DISPLAY, pkg);
            if (taskIds.length == 0) {
                taskIds = new int[]{topTaskId};
            }
        } else {
            taskIds = new int[]{topTaskId};
        }

        openAppSubScreen(deviceId, topTaskId, taskIds, topActivity,
                pkg, isLandscape, 6,
                w, h, densityDpi, orientation, false,
                displayId, processId);
    }

    /**
     * Opens a package's main activity on a remote screen. An uninstalled package sends an
     * open-error message to the device and shows a toast. Only a pad peer talking to a local
     * tablet reuses an existing task; for other peers topTaskId stays -1, so openAppSubScreen
     * starts the activity and moves no task.
     */
    public void openAppScreen(String deviceId, String packageName, int w, int h, int densityDpi,
                              int orientation, int dmDisplayId, int processId) {
        if (TextUtils.isEmpty(packageName)) {
            MirrorLogger.error3(TAG, "openAppScreen fail, packageName is empty. ");
        }
        if (FusionUtils.isCarDevice(deviceId)) {
            if (!CarCloudConfig.getInstance().isSupportCarSubScreen(packageName)) {
                MirrorLogger.error3(TAG, "openAppScreen fail, not support car subscreen. " + packageName);
                return;
            } else {
                MirrorLogger.debug3(TAG, "is car device, " + packageName);
            }
        } else if (!AppSupportUtils.isSupportSubScreen(packageName)) {
            MirrorLogger.error3(TAG, "openAppScreen fail, is not SupportSubScreen. " + packageName);
            ToastUtils.show("不支持副屏打开");
            return;
        }

        if (!PackageUtils.isPackageInstalled(packageName)) {
            ScreenConfigurationChangedMessage message = ScreenConfigurationChangedMessage.generateOpenErrorMsg(packageName);
            FusionUtils.sendMessage(message, deviceId);
            ToastUtils.show("目标应用未安装");
            return;
        }

        int topTaskId = -1;
        if (FusionUtils.isPadDevice(deviceId) && DeviceUtils2.isTablet()) {
            topTaskId = SystemUtils.getAppTaskId(Display.DEFAULT_DISPLAY, packageName);
        }

        int[] taskIds = new int[]{topTaskId};
        ComponentName topActivity = MiscUtils.getMainActivity(Mirror.getApp().getApplicationContext(), packageName);
        if (topActivity == null) {
            MirrorLogger.error3(TAG, "openAppScreen fail, can't find main activity. " + packageName);
            return;
        }
        boolean isLandscape = DeviceUtils2.isLandscape(Mirror.getApp().getWindowManager().getDefaultDisplay());
        MirrorLogger.debug3(TAG, "openAppMirrorByRelay -> foreground activity, " + topActivity +
                ", taskId=" + topTaskId + ", targetPkg=" + packageName);
        openAppSubScreen(deviceId, topTaskId, taskIds, topActivity,
                packageName, isLandscape, dmDisplayId,
                w, h, densityDpi, orientation, false,
                processId, 0);
    }

    /**
     * Builds a DisplayConfig for the terminal and asks DisplayManagerImpl to open the display. In
     * the creation callback it starts the activity or moves existing tasks, tells the terminal the
     * screen exists and records stats. It needs a non-null topActivity with a package name;
     * otherwise a toast is shown and nothing opens.
     */
    public final void openAppSubScreen(String terminalId, int topTaskId, int[] taskIds, ComponentName topActivity,
                                       String targetPkg, boolean isPendingLandscape,
                                       int from, int w, int h, int densityDpi, int orientation, boolean isLandscape,
                                       int flags, int processId) {
        if (topActivity == null || TextUtils.isEmpty(topActivity.getPackageName())) {
            MirrorLogger.error3(TAG, "openAppSubScreen fail, activity is error. " + topActivity + ", taskId=" + topTaskId);
            ToastUtils.show("在主屏不存在此页面");
            return;
        }

        boolean isSupportLandscape = SystemUtils.isSupportLandscape(Mirror.getApp(), topActivity);
        MirrorLogger.debug3(TAG, "openAppSubScreen-> " + topActivity + ", topTaskId=" + topTaskId + ", taskIds=" +
                Arrays.toString(taskIds) + ", isSupportLandscape=" + isSupportLandscape + ", isActivityLandscape="
                + isPendingLandscape + ", pkg =" + targetPkg);

        // Config choice: car peers use the car helper's screen request with the task's stored
        // orientation. Local phones, and local pads talking to a pad with drag-drop on, get a
        // sized config when mirroring is supported and both w and h are non-zero; otherwise they
        // get a default or local config depending on mirror support and trust. All other
        // combinations get the fallback config.
        boolean isCar = FusionUtils.isCarDevice(terminalId);
        DisplayConfig config;
        if (isCar) {
            Integer taskOrientation = getTaskOrientation(topTaskId, topActivity);
            config = RelayAppLocalHelperForCar.getInstance().buildScreenRequest(
                    terminalId, topTaskId, topActivity, targetPkg, isPendingLandscape, from,
                    w, h, isLandscape, processId, taskOrientation);
        } else if (Terminal.local().isPhone() || (DragDropUtils.isEnabled() &&
                FusionUtils.isPadDevice(terminalId) && Terminal.local().isPad())) {
            if (FusionUtils.isSupportMirror(terminalId)) {
                if (h != 0 && w != 0) {
                    config = DisplayHelper.buildSizedConfig(terminalId, false,
                            isSupportLandscape || isPendingLandscape, w, h, densityDpi, flags)
                            .build();
                } else if (FusionUtils.isTrustedDevice(terminalId)) {
                    config = DisplayHelper.buildDefaultConfig(terminalId, false, isSupportLandscape || isPendingLandscape)
                            .build();
                } else {
                    config = DisplayHelper.buildDefaultConfig(terminalId, true, isPendingLandscape)
                            .build();
                }
            } else if (FusionUtils.isTrustedDevice(terminalId)) {
                config = DisplayHelper.buildLocalConfig(isSupportLandscape || isPendingLandscape)
                        .build();
            } else {
                config = DisplayHelper.buildDefaultConfig(terminalId, true, isPendingLandscape)
                        .build();
            }
        } else {
            config = DisplayHelper.buildFallbackConfig(terminalId).build();
        }
        config.setDisplayId(orientation);
        MirrorLogger.debug3(TAG, "display config: " + config);
        // The display is labelled with targetPkg, or with the activity's package when targetPkg is
        // empty.
        String displayPkg = !TextUtils.isEmpty(targetPkg) ? targetPkg : topActivity.getPackageName();
        DisplayConfig finalConfig = config;
        int finalTopTaskId = topTaskId;
        final boolean finalIsCar = isCar;
        final ComponentName finalTopActivity = topActivity;
        final int[] finalTaskIds = taskIds;
        DisplayManagerImpl.getInstance().openDisplay(finalConfig,
                terminalId, displayPkg, displayCallback -> {
                    MirrorLogger.debug3(TAG, "display has create, topTaskId:" +
                            finalTopTaskId + ", isCar:" + finalIsCar + ", displayId:" + displayCallback.getState());

                    // The cases that start an activity from scratch (a car peer with no task, or a
                    // non-car peer with drag-drop on) stamp the open time as 1 instead of now.
                    boolean forceRepaint = (finalIsCar && finalTopTaskId <= 0) || (!finalIsCar && DragDropUtils.isEnabled());
                    if (forceRepaint) {
                        mDisplayOpenTimes.put(displayCallback.getState(), 1L);
                    }

                    // A car peer starts the activity only when there is no task to move. With
                    // drag-drop on, the activity starts now if the display is active, or from a
                    // listener once it resumes. Otherwise it starts only when no task exists,
                    // because existing tasks are moved further down.
                    if (finalIsCar) {
                        if (finalTopTaskId <= 0) {
                            startActivityOnDisplay(finalTopActivity, displayCallback.getState(), terminalId);
                        }
                    } else if (DragDropUtils.isEnabled() && displayCallback.isActive()) {
                        MirrorLogger.debug3(TAG, "startActivity: surface is Resume");
                        startActivityInner(finalTopActivity, displayCallback, terminalId);
                    } else if (DragDropUtils.isEnabled() && !displayCallback.isActive()) {
                        MirrorLogger.debug3(TAG, "openAppSubScreen: wait for display resume");
                        // The listener fires when the display resumes and starts the activity at
                        // that point.
                        displayCallback.setListener(obj -> {
                            MirrorLogger.debug3(TAG, "startActivity: when surface ON Resume");
                            startActivityInner(finalTopActivity, displayCallback, terminalId);
                        });
                    } else if (finalTopTaskId <= 0) {
                        MirrorLogger.debug3(TAG, "openAppSubScreen: os2 startActivity");
                        startActivityInner(finalTopActivity, displayCallback, terminalId);
                    }


                    // The creation message is sent whichever start path was taken above; its last
                    // flag is true for non-car peers.
                    ScreenConfigurationChangedMessage message =
                            ScreenConfigurationChangedMessage.generateOnCreateMsg(terminalId,
                                    displayCallback.getScreenId(), displayCallback.getPort(),
                                    displayCallback.getConfig(), from, targetPkg, !finalIsCar);
                    FusionUtils.sendMessage(message, terminalId);
                    MirrorLogger.debug3(TAG, "openAppSubScreen openDisplay -> " + displayCallback);
                    // Existing tasks are moved only when there is a top task, drag-drop is off or
                    // the peer is a car, and the new display is not the default one. The array is
                    // walked from last to first, and non-positive ids such as -1 are skipped.
                    // Clearing mLastTopPackage lets sendHideIconForDisplay report the moved
                    // package again.
                    if (finalTopTaskId > 0 && (!DragDropUtils.isEnabled() || finalIsCar)
                            && displayCallback.getState() != Display.DEFAULT_DISPLAY) {
                        mLastTopPackage = null;
                        for (int index = finalTaskIds.length - 1; index >= 0; index--) {
                            int taskId = finalTaskIds[index];
                            if (taskId > 0) {
                                SystemUtils.moveRootTaskToDisplayCompat(taskId, displayCallback.getState(), finalIsCar);
                            }
                        }
                    }

                    if (finalIsCar) {
                        // Car peers also get an audio sync dispatch for the package.
                        AudioSyncManager.getInstance().dispatchMessage(1, -1, targetPkg, -1);
                    }

                    if (FusionUtils.isTrustedDevice(terminalId)) {
                        // For trusted peers, the opening's origin, start time and P3 and HDR
                        // encoding permissions are cached under one event id.
                        EventCache.getInstance().putEventParam("758.0.0.0.36473", "ref",
                                MiReportUtils.describeRef(from));
                        EventCache.getInstance().putEventParam("758.0.0.0.36473", "startTime",
                                System.currentTimeMillis());
                        EventCache.getInstance().putEventParam("758.0.0.0.36473", "is_p3",
                                DisplayManagerImpl.getInstance().isP3EncodeAllowed());
                        EventCache.getInstance().putEventParam("758.0.0.0.36473", "is_hdr",
                                DisplayManagerImpl.getInstance().isHdrEncodeAllowed());
                    }
                });
    }

    public int openRemoteDeviceMirror(String terminalId, int processId) {
        if (DisplayManagerImpl.getInstance().isDisplayReady(terminalId, Display.DEFAULT_DISPLAY)) {
            MirrorLogger.warn3(TAG, terminalId + " main mirror is opened.");
            PointTracker.getInstance().moveToStep(1,
                    "mirror错误", false, "main mirror is opened.");
            return 0;
        }
        // Same wait pattern as sendAppToRemoteDevice, on mirrorLock. openAndWait waits on mirrorLock, which
        // releases it, so the notifyRemoteMirrorResult methods can reach the state meanwhile. A
        // second call during that time returns -2. An already open main mirror returns 0 before
        // the lock is taken.
        synchronized (mirrorLock) {
            if (mOpenRemoteMirrorState == null) {
                mOpenRemoteMirrorState = new OpenRemoteMirrorState();
                int res = mOpenRemoteMirrorState.openAndWait(terminalId, processId);
                // Cleared under the lock as soon as the wait returns, so the next call can start
                // and late results find null.
                mOpenRemoteMirrorState = null;
                MirrorLogger.debug3(TAG, "openRemoteDeviceMirror, res -> " + res);
                return res;
            } else {
                MirrorLogger.warn3(TAG, terminalId + " main mirror is opening.");
                PointTracker.getInstance().moveToStep(1,
                        "mirror错误", false, "main mirror is opening.");
            }
            return -2;
        }
    }

    public void setRelayCallback(String terminalId, RelayCallback callback) {
        mAppRelayHelper.registerRelayCallback(terminalId, callback);
    }

    public void onSimpleEvent(SimpleEventMessage msg, boolean fromHandoff) {
        mAppRelayHelper.handleRelayResult(msg, fromHandoff);
    }

    /**
     * Blocks the caller until the peer reports a result, a timeout passes or the device drops. It
     * returns -3 when the target is the local terminal, -2 when another send holds the state, and
     * otherwise the value from getLockedResult. The lock stays held except while getLockedResult
     * waits, which is when finishRelay and the disconnect handlers can reach the state.
     */
    public int sendAppToRemoteDevice(String terminalId, int taskId, int displayId, String packageName, boolean fromHandoff) {
        synchronized (sendAppLock) {
            if (mSendAppState == null) {
                if (TextUtils.equals(terminalId, ConnectionManagerImpl.getInstance().getLocalTerminal().getId())) {
                    return -3;
                }
                // The state is published before getLockedResult runs, so callbacks that arrive
                // during the wait can find it.
                mSendAppState = new SendAppState(terminalId, taskId, displayId, packageName, fromHandoff);
                int res = mSendAppState.getLockedResult();
                // Cleared under the lock right after the wait, so later results find null and are
                // dropped.
                mSendAppState = null;
                MirrorLogger.debug3(TAG, "sendAppToRemoteDevice, result -> " + res + ", terminal id is " + terminalId);
                return res;
            }
        }

        return -2;
    }

    /**
     * Builds a relay message for pkg and userId and stores it as the last relay message if it is a
     * relay. For apps whose icon is shown it fills in name, handoff flag and icon, then hands the
     * message to dispatchRelayMessage. Unlike sendRelayMessage, it has no hide-icon dedupe and
     * does not reuse the previous relay message.
     */
    public final void sendCustomRelayAppMessage(String pkg, int userId, int localVersion, String origin, boolean current) {
        RelayAppMessage message = RelayAppMessageGenerator.generateCustomRelayAppMsg(
                MiscUtils.buildProcessName(pkg, userId), current, localVersion, origin);
        if (message.isRelay) {
            mAppRelayHelper.setLastRelayMessage(message);
        }
        if (!message.isHideIcon) {
            ThirdAppManager.AppInfo appInfo = ThirdAppManager.getInstance().getAppInfo(pkg);
            if (appInfo != null) {
                message.appName = appInfo.getLabelText();
                LyraManager manager = LyraManager.getInstance();
                message.supportHandoff = manager != null && manager.isConnected() &&
                        appInfo.isHandoffIntegrated();
                // Same split as in sendRelayMessage: the bitmap is made on the main thread and the
                // PNG encoding and sending run on a background task.
                Mirror.getApp().getMainHandler().post(() -> {
                    Bitmap bitmap = BitmapConverter.toBitmap(appInfo.getIcon());
                    Mirror.runNamedTask("doSendRelay", () -> {
                        message.appIcon = ImageUtils.toPngBytes(bitmap);
                        dispatchRelayMessage(message, pkg, userId);
                    });
                });
                return;
            }
        }
        dispatchRelayMessage(message, pkg, userId);
    }

    /**
     * Announces pkg as the current app and keeps the relay registered.
     */
    public void notifyAppVisible(String pkg) {
        sendRelayMessage(pkg, true, false);
    }

    /**
     * Delivers a relay message to Lyra devices in three tiers. The p2p-connected device gets the
     * original message directly when the Lyra copy targets device type 2 (skipped phone to phone),
     * devices with a cast channel binding get the Lyra copy as a packet, and only devices left
     * over lead to a topic publish. Each tier removes its devices from the list, and an empty list
     * ends the method early.
     */
    public final void publishRelayTopic(RelayAppMessage message, String pkg, int userId, boolean isPcRelay) {
        // Lyra-side copy used for the packets. The p2p send uses the original message.
        RelayAppMessage lyraMessage = message.copyLyra();
        List<String> deviceIds = new ArrayList<>();
        BaseBusiness business = Mirror.getApp().getStatusReporter();
        // A null status reporter leaves the list empty, so the early return below is reached
        // before business is used again.
        if (business != null) {
            // getDevices is cast to a list of DeviceSnapshot, and each entry adds its device id.
            for (LyraServiceManager.DeviceSnapshot record : (List<LyraServiceManager.DeviceSnapshot>) business.getDevices()) {
                deviceIds.add(record.getDevice().getDeviceId());
            }
        }
        Terminal p2pTerminal = LyraManager.getInstance().getConnectedDevice();
        // The p2p device is removed from the list whether or not it was sent to.
        if (p2pTerminal != null && lyraMessage.mDstDeviceType == 2) {
            if (DeviceUtils2.isPhone() && p2pTerminal.isPhone()) {
                MirrorLogger.debug3(TAG, "phone - phone, don't send RelayAppMessage");
            } else {
                FusionUtils.sendMessage(message, p2pTerminal.getId());
            }
            deviceIds.remove(p2pTerminal.getId());
        }
        if (deviceIds.isEmpty()) {
            MirrorLogger.debug3(TAG, "only p2p lyra devices. " + pkg);
            return;
        }
        // Devices reachable through an existing cast channel get the message directly.
        Iterator<String> iterator = deviceIds.listIterator();
        while (iterator.hasNext()) {
            String deviceId = iterator.next();
            // Devices with a binding are sent to and removed from the list; the others remain for
            // the topic publish.
            if (business.getDevice(deviceId) != null) {
                ChannelBinding binding = business.getDevice(deviceId);
                if (binding != null) {
                    // Sent with no target or progress callback, so delivery failures are not
                    // reported back here.
                    binding.sendPacketWithOptions(new OutgoingPacket() {
                        @Override
                        public MessageSendCallback getTarget() {
                            return null;
                        }

                        @Override
                        public Packet getPacket() {
                            return LyraUtils.packetFromBytes(lyraMessage);
                        }

                        @Override
                        public PacketTransferProgressCallback getProgressCallback() {
                            return null;
                        }

                        @Override
                        public int getClassType() {
                            return lyraMessage.getClassType();
                        }
                    }, true, false);
                }
                iterator.remove();
            }
        }
        if (deviceIds.isEmpty()) {
            MirrorLogger.debug3(TAG, "exclude p2p & base, no other lyra devices." + pkg);
            return;
        }
        // A null topic message means nothing is published. The topic copies the relay type, the
        // user id as processId, handoff support, PC validity and the unregister flag.
        RelayTopicMessage topicMessage = RelayTopicMessage.create(pkg, message.isRelay);
        if (topicMessage == null) {
            MirrorLogger.debug3(TAG, "custom generate topicMessage failed.");
            return;
        }
        topicMessage.relayType = message.type;
        topicMessage.processId = userId;
        topicMessage.supportHandoff = message.supportHandoff;
        topicMessage.isRelayValidForPc = isPcRelay;
        topicMessage.unregisterRelay = message.unregisterRelay;
        MirrorLogger.debug3(TAG, "publish:" + pkg + "," + topicMessage);
        LyraUtils.publish(topicMessage);
    }

    /**
     * One pending send of a local task or package to a remote device. It resolves the activity,
     * chooses between relaying the last relay message and opening the app on a new remote screen,
     * sends the request over one of three transports, then waits on sendAppLock for the result.
     * The result callbacks below need the caller to hold sendAppLock.
     */
    public class SendAppState {
        /**
         * Set by getLockedResult. openAppMirrorByWorld reads it together with taskId and
         * sessionId.
         */
        public ComponentName activity;
        /**
         * Written by the notifying callbacks and returned after the wait.
         */
        public int result;
        /**
         * Lyra callbacks registered by dealWithChannel. They are kept here so getLockedResult can
         * remove them after the wait.
         */
        public SendResultCallback privoTorCallback;
        public ChannelCreateListener channelCallback;
        public final String deviceId;
        /**
         * Not final because getLockedResult may replace it with a found task id or with 0.
         */
        public int taskId;
        public final int displayId;
        public final String packageName;
        public final long sessionId;
        /**
         * True when the request came from handoff. Relay is then never tried and the remote-screen
         * path is taken.
         */
        public final boolean noRelay;

        public SendAppState(String terminalId, int activityTaskId, int activityDisplayId, String activityPkg, boolean fromHandoff) {
            deviceId = terminalId;
            taskId = activityTaskId;
            this.displayId = activityDisplayId;
            packageName = activityPkg;
            // Random id that a result must carry to be accepted by onSessionResult.
            sessionId = RandomUtils.nextRandomLong();
            noRelay = fromHandoff;
        }

        /**
         * Tries the cast business transport. Pair.first false means the status reporter or the
         * device binding is missing, and dealWithChannel goes on to the Lyra cast server. True
         * means this path handled the request and Pair.second is the code to return, 0 when a
         * request was sent and the caller should wait.
         */
        public final Pair dealWithBusiness() {
            BaseBusiness business = Mirror.getApp().getStatusReporter();
            if (business == null) {
                MirrorLogger.error3(TAG, "dealWithBusiness but castBusiness is null");
                return new Pair(false, 0);
            }

            ChannelBinding binding = business.getDevice(deviceId);
            if (binding == null) {
                MirrorLogger.error3(TAG, "dealWithBusiness but device is null");
                return new Pair(false, 0);
            }

            TrustedDeviceInfo info = binding.getTrustedDevice();
            RelayAppMessage relayMsg = mAppRelayHelper.getLastRelayMessage();
            // Relay needs all of these: not from handoff, a last relay message for the same
            // package as the activity, and a peer type that accepts it. PCs need a PC relay
            // message, pads accept any, and phones and desktops need isRelay.
            if (!noRelay && relayMsg != null && TextUtils.equals(
                    MiscUtils.parsePackageName(relayMsg.processName), activity.getPackageName()) && (
                    (LyraUtils.isPcDevice(info) && relayMsg.isPCRelayMessage()) ||
                            (LyraUtils.isAndroidPad(info)) ||
                            (LyraUtils.isAndroidPhone(info) && relayMsg.isRelay) || (
                            LyraUtils.isDesktopDevice(info) && relayMsg.isRelay))) {
                MirrorLogger.debug3(TAG, "do relay");
                // An advanced-connection relay to an untrusted peer only sends a prepare message
                // with argument 0; a send failure or transfer state 2 or 3 finishes the session
                // with -6. Trusted peers, and relays that are not advanced, go straight to
                // notifyAppRelay.
                if (relayMsg.isAdvConnection()) {
                    if (!business.isTrusted(deviceId)) {
                        Message prepareMessage = SimpleEventMessage.prepareAdvancedConnectionMessage(sessionId, 0);
                        binding.sendPacket(new OutgoingPacket() {
                            @Override
                            public MessageSendCallback getTarget() {
                                return new MessageSendCallback() {
                                    @Override
                                    public void onSendFailed(int errCode) {
                                        finishRelay(sessionId, -6);
                                    }
                                };
                            }

                            @Override
                            public Packet getPacket() {
                                return LyraUtils.packetFromBytes(prepareMessage);
                            }

                            @Override
                            public PacketTransferProgressCallback getProgressCallback() {
                                return new PacketTransferProgressCallback() {
                                    @Override
                                    public void onPacketTransferProgressUpdate(Packet packet, PacketTransferProgress packetTransferProgress) {
                                        if (packetTransferProgress.getTransferState() == 3 ||
                                                packetTransferProgress.getTransferState() == 2) {
                                            finishRelay(sessionId, -6);
                                        }
                                    }
                                };
                            }

                            @Override
                            public int getClassType() {
                                return prepareMessage.getClassType();
                            }
                        });
                    } else {
                        mAppRelayHelper.notifyAppRelay(deviceId, relayMsg.processName, sessionId);
                    }
                } else {
                    mAppRelayHelper.notifyAppRelay(deviceId, relayMsg.processName, sessionId);
                }
            } else {
                // Not a relay: phones cannot take an app screen and get -11, and a peer already at
                // MAX_SCREEN_COUNT open displays gets a warning and -10. Otherwise a prepare
                // message with argument 1 is sent, with the same -6 failure handling.
                if (LyraUtils.isAndroidPhone(info)) {
                    return new Pair(true, -11);
                }
                if (DisplayManagerImpl.getInstance().getOpenDisplayCount(deviceId) >= DisplayManagerImpl.MAX_SCREEN_COUNT) {
                    DisplayManagerImpl.getInstance().showMaxScreenWarning(deviceId);
                    MirrorLogger.warn3(TAG, "SendAppState, screen count is up to MAX_SCREEN_COUNT");
                    return new Pair(true, -10);
                }
                Message prepareMessage = SimpleEventMessage.prepareAdvancedConnectionMessage(sessionId, 1);
                binding.sendPacket(new OutgoingPacket() {
                    @Override
                    public MessageSendCallback getTarget() {
                        return new MessageSendCallback() {
                            @Override
                            public void onSendFailed(int errCode) {
                                finishRelay(sessionId, -6);
                            }
                        };
                    }

                    @Override
                    public Packet getPacket() {
                        return LyraUtils.packetFromBytes(prepareMessage);
                    }

                    @Override
                    public PacketTransferProgressCallback getProgressCallback() {
                        return new PacketTransferProgressCallback() {
                            @Override
                            public void onPacketTransferProgressUpdate(Packet packet, PacketTransferProgress packetTransferProgress) {
                                if (packetTransferProgress.getTransferState() == 3 ||
                                        packetTransferProgress.getTransferState() == 2) {
                                    finishRelay(sessionId, -6);
                                }
                            }
                        };
                    }

                    @Override
                    public int getClassType() {
                        return prepareMessage.getClassType();
                    }
                });
            }
            return new Pair(true, 0);
        }

        /**
         * Runs with sendAppLock held by sendAppToRemoteDevice. It resolves the activity,
         * dispatches the request and waits. It returns -1 when no activity can be found, a
         * non-zero dispatch code as is, and otherwise the result delivered during the wait.
         */
        public int getLockedResult() {
            if (FusionUtils.isCarDevice(deviceId)) {
                MirrorLogger.info3(TAG, "send app to car, mDisplayId: " + displayId +
                        ", mTaskId: " + taskId + ", mPackageName: " + packageName);
                // For a car peer with no task given, looks for the package on a non-mirror
                // display. A display opened with an origin other than 9 means the app is already
                // open and returns 1 at once; origin 9 makes that display the source. The first
                // task there that is not an overlay becomes the task. With no display found,
                // default display 0 is searched.
                if (taskId <= 0 && packageName != null) {
                    Collection<MirrorDisplay> displays = DisplayManagerImpl.getInstance().getDisplays();
                    int targetDisplayId = 0;

                    for (MirrorDisplay display : displays) {
                        if (display.getConfig().isMirror()) {
                            continue;
                        }

                        if (SystemUtils.getAppTaskId(display.getState(), packageName) > 0) {
                            MirrorLogger.info3(TAG, "already opened in subscreen");
                            if (display.getConfig().getFrom() != 9) {
                                return 1;
                            }

                            targetDisplayId = display.getState();
                            break;
                        }
                    }

                    int[] taskIds = SystemUtils.getTaskIds(targetDisplayId, packageName);
                    for (int i : taskIds) {
                        if (!SystemUtils.isTaskOverlayOnDisplay(i, targetDisplayId)) {
                            taskId = i;
                            break;
                        }
                    }
                }
            }

            // The task's top activity wins. Without one, the launcher activity is used and taskId
            // is reset to 0.
            ComponentName topActivity = SystemUtils.getTaskTopActivity(displayId, taskId);

            if (topActivity != null) {
                activity = topActivity;
            } else if (packageName != null) {
                activity = findLaunchComponent(packageName);
                taskId = 0;
            }
            MirrorLogger.debug3(TAG, "getLocked-> relay msg, " + deviceId + ", mActivity=" + activity);
            if (activity == null || TextUtils.isEmpty(activity.getPackageName())) {
                return -1;
            }

            // Direct peers wait 12 s instead of 60 s, and car peers wait 50 s either way.
            boolean shortWait = FusionUtils.isDirectDevice(deviceId);
            int res;
            Terminal term = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
            // A known but untrusted terminal goes through the message-manager path. Trusted
            // terminals, and ids the connection manager does not know, go through the business and
            // Lyra transports.
            if (term != null && !term.isTrusted()) {
                res = dispatchToMirror(term);
            } else {
                res = dealWithChannel();
            }

            if (res != 0) {
                return res;
            }

            try {
                // Preset to the value returned when the wait times out. Callbacks on other threads
                // that report through finishRelay need sendAppLock, which this thread holds until
                // wait releases it, so their writes land after this line.
                result = -4;
                // Wait for the remote side to report the result via onSessionResult.
                sendAppLock.wait(FusionUtils.isCarDevice(deviceId) ? 50000 :
                        (shortWait ? 12000 : 60000));
                // After the wait, the Lyra callbacks are unregistered and cleared when the device
                // is known to Lyra.
                if (LyraUtils.isDeviceKnown(deviceId)) {
                    if (privoTorCallback != null) {
                        LyraManager.getInstance().getCastServer().removeSendResultCallback(privoTorCallback);
                        privoTorCallback = null;
                    }

                    if (channelCallback != null) {
                        LyraManager.getInstance().getCastServer().removeChannelCallback(channelCallback);
                        channelCallback = null;
                    }
                }
            } catch (InterruptedException ignored) {
            }

            return result;
        }

        /**
         * Message-manager version of the relay or remote-screen choice for untrusted terminals,
         * using Terminal type checks instead of device info. It returns 0 once a request is sent,
         * so the caller waits, and -11 or -10 under the same conditions as dealWithBusiness.
         */
        public int dispatchToMirror(Terminal term) {
            RelayAppMessage relayMsg = mAppRelayHelper.getLastRelayMessage();
            if (!noRelay && relayMsg != null && TextUtils.equals(MiscUtils.parsePackageName(relayMsg.processName),
                    activity.getPackageName()) && ((term.isPc() && relayMsg.isPCRelayMessage()) ||
                    (term.isPad()) || (term.isPhone() && relayMsg.isRelay))) {
                // An advanced relay to a terminal without the secondary flag sends a prepare
                // message with argument 0. A reply with intValue 1 continues with notifyAppRelay,
                // any other value finishes the reply's session with -7, and a send exception
                // finishes with -6.
                if (relayMsg.isAdvConnection() && !term.hasSecondaryFlag()) {
                    Message prepareMessage = SimpleEventMessage.prepareAdvancedConnectionMessage(sessionId, 0);
                    MessageManagerImpl.get().send(prepareMessage, term, new MessageManager.SendCallback() {
                        @Override
                        public void onException(RemoteDevice remoteDevice, Throwable tr) {
                            MirrorLogger.warn3(TAG, "sendPrepareAdvancedConnectionMessage onException, relay-> " + tr);
                            finishRelay(sessionId, -6);
                        }

                        @Override
                        public void onReply(RemoteDevice remoteDevice, Message message) {
                            if (message instanceof SimpleEventMessage) {
                                SimpleEventMessage simpleMsg = (SimpleEventMessage) message;
                                if (simpleMsg.event == SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE) {
                                    MirrorLogger.debug3(TAG, "sendPrepareAdvancedConnectionMessage, relay onReply -> " + message);
                                    if (simpleMsg.intValue == 1) {
                                        mAppRelayHelper.notifyAppRelay(deviceId, relayMsg.processName, sessionId);
                                    } else {
                                        finishRelay(simpleMsg.sessionId, -7);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    mAppRelayHelper.notifyAppRelay(deviceId, relayMsg.processName, sessionId);
                }
            } else {
                if (FusionUtils.isPhoneDevice(deviceId)) {
                    return -11;
                }

                // Car peers skip the screen limit and get a prepare-check message with the value 6
                // and the package instead.
                if (FusionUtils.isCarDevice(deviceId)) {
                    ScreenConfigurationChangedMessage message =
                            ScreenConfigurationChangedMessage.generatePrepareCheckMsg(sessionId, 6, packageName);
                    MessageManagerImpl.get().send(message, sessionId, Terminal.forId(deviceId));
                    return 0;
                }
                if (DisplayManagerImpl.getInstance().getOpenDisplayCount(deviceId) >= DisplayManagerImpl.MAX_SCREEN_COUNT) {
                    DisplayManagerImpl.getInstance().showMaxScreenWarning(deviceId);
                    MirrorLogger.warn3(TAG, "SendAppState, screen count is up to MAX_SCREEN_COUNT");
                    return -10;
                }
                // Here a positive reply needs no action. Only an intValue other than 1 finishes
                // with -7.
                Message prepareMessage = SimpleEventMessage.prepareAdvancedConnectionMessage(sessionId, 1);
                MessageManagerImpl.get().send(prepareMessage, term, new MessageManager.SendCallback() {
                    @Override
                    public void onException(RemoteDevice remoteDevice, Throwable tr) {
                        MirrorLogger.warn3(TAG, "sendPrepareAdvancedConnectionMessage onException, mirror-> " + tr);
                        finishRelay(sessionId, -6);
                    }

                    @Override
                    public void onReply(RemoteDevice remoteDevice, Message message) {
                        if (message instanceof SimpleEventMessage) {
                            SimpleEventMessage simpleMsg = (SimpleEventMessage) message;
                            if (simpleMsg.event == SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE) {
                                MirrorLogger.debug3(TAG, "sendPrepareAdvancedConnectionMessage, mirror onReply -> " + message);
                                if (simpleMsg.intValue != 1) {
                                    finishRelay(simpleMsg.sessionId, -7);
                                }
                            }
                        }
                    }
                });
            }

            return 0;
        }

        /**
         * Tries dealWithBusiness first and returns its code if it handled the request. Otherwise
         * it uses the Lyra cast server, returning -5 when that server is not connected or does not
         * know the device. It then makes the same relay or remote-screen choice and registers
         * callbacks that report failures with -6.
         */
        public int dealWithChannel() {
            int res;
            {
                Pair pair = dealWithBusiness();
                if ((Boolean) pair.first) {
                    MirrorLogger.debug3(TAG, "dealWithBusiness result:" + pair.second);
                    return (Integer) pair.second;
                }
            }

            LyraManager service = LyraManager.getInstance();
            BaseCastServer connectionManager = service.getCastServer();
            TrustedDeviceInfo info = service.isConnected() ? connectionManager.getDeviceInfo(deviceId) : null;
            if (info == null) {
                return -5;
            }

            RelayAppMessage relayMsg = mAppRelayHelper.getLastRelayMessage();
            if (!noRelay && relayMsg != null && TextUtils.equals(
                    MiscUtils.parsePackageName(relayMsg.processName), activity.getPackageName()) && (
                    (LyraUtils.isPcDevice(info) && relayMsg.isPCRelayMessage()) ||
                            (LyraUtils.isAndroidPad(info)) ||
                            (LyraUtils.isAndroidPhone(info) && relayMsg.isRelay) ||
                            (LyraUtils.isDesktopDevice(info) && relayMsg.isRelay))) {
                if (relayMsg.isAdvConnection()) {
                    // An advanced relay over a link that is not WLAN-preferred sends the prepare
                    // message through the server, and any non-zero errCode finishes the session. A
                    // WLAN-preferred link relays directly.
                    if (!connectionManager.isWlanPreferred(deviceId)) {
                        privoTorCallback = new SendResultCallback() {
                            @Override
                            public void onResult(int errCode, String message) {
                                if (errCode != 0) {
                                    finishRelay(sessionId, -6);
                                }
                            }

                            @Override
                            public void onProgress(int progress) {

                            }
                        };
                        connectionManager.addSendResultCallback(privoTorCallback);
                        Message prepareMessage = SimpleEventMessage.prepareAdvancedConnectionMessage(sessionId, 0);
                        connectionManager.sendMessageInternal(prepareMessage, deviceId, true);
                    } else {
                        mAppRelayHelper.notifyAppRelay(deviceId, relayMsg.processName, sessionId);
                    }
                } else {
                    // A plain relay needs a channel. An existing connection relays at once;
                    // otherwise a channel is created, and the relay continues on success or
                    // finishes with -6 on failure.
                    if (connectionManager.isDeviceConnected(deviceId)) {
                        mAppRelayHelper.notifyAppRelay(deviceId, relayMsg.processName, sessionId);
                    } else {
                        channelCallback = new ChannelCreateListener() {
                            @Override
                            public void onCreateFailed(int errCode) {
                                finishRelay(sessionId, -6);
                            }

                            @Override
                            public void onChannelCreateSuccess(Channel channel) {
                                mAppRelayHelper.notifyAppRelay(deviceId, relayMsg.processName, sessionId);
                            }
                        };
                        connectionManager.addChannelCallback(channelCallback);
                        connectionManager.createChannelForDevice(deviceId);
                    }
                }
            } else {
                if (LyraUtils.isAndroidPhone(info)) {
                    return -11;
                }

                // Car peers get the prepare-check message through MessageSender and skip the
                // screen limit.
                if (FusionUtils.isCarDevice(deviceId)) {
                    ScreenConfigurationChangedMessage message =
                            ScreenConfigurationChangedMessage.generatePrepareCheckMsg(sessionId, 6, packageName);
                    MessageSender.send(message, deviceId);
                    return 0;
                }

                if (DisplayManagerImpl.getInstance().getOpenDisplayCount(deviceId) >= DisplayManagerImpl.MAX_SCREEN_COUNT) {
                    DisplayManagerImpl.getInstance().showMaxScreenWarning(deviceId);
                    MirrorLogger.warn3(TAG, "SendAppState, screen count is up to MAX_SCREEN_COUNT");
                    return -10;
                }
                privoTorCallback = new SendResultCallback() {
                    @Override
                    public void onResult(int errCode, String message) {
                        if (errCode != 0) {
                            finishRelay(sessionId, -6);
                        }
                    }

                    @Override
                    public void onProgress(int progress) {

                    }
                };
                connectionManager.addSendResultCallback(privoTorCallback);
                Message prepareMessage = SimpleEventMessage.prepareAdvancedConnectionMessage(sessionId, 1);
                connectionManager.sendMessageInternal(prepareMessage, deviceId, true);
            }
            res = 0;
            return res;
        }

        /**
         * Ignores results for another session. The caller must hold sendAppLock, as finishRelay
         * does, or notify throws IllegalMonitorStateException.
         */
        public void onSessionResult(long sessionId, int result) {
            if (sessionId != this.sessionId) {
                return;
            }

            try {
                this.result = result;
            } finally {
                sendAppLock.notify();
            }
        }

        /**
         * A null deviceId ends the send whatever its target; otherwise only a matching target gets
         * -5. The same locking rule as onSessionResult applies.
         */
        public void onDeviceDisconnected(String deviceId) {
            if (deviceId != null && !deviceId.equals(this.deviceId)) {
                return;
            }

            result = -5;
            sendAppLock.notify();
        }

        /**
         * Same matching as onDeviceDisconnected, but sets -15.
         */
        public void onDeviceUnavailable(String deviceId) {
            if (deviceId != null && !deviceId.equals(this.deviceId)) {
                return;
            }

            result = -15;
            sendAppLock.notify();
        }
    }

    /**
     * One pending open of the peer's main mirror. result starts at -1, and openAndWait returns
     * that value when it gives up or nothing arrives. The constructor publishes its session id to
     * mirrorSessionId, so only the newest state accepts session results.
     */
    public class OpenRemoteMirrorState {
        public String targetDeviceId;
        public int result = -1;
        public final long sessionId = RandomUtils.nextRandomLong();

        public OpenRemoteMirrorState() {
            mirrorSessionId = sessionId;
        }

        /**
         * Runs under mirrorLock from openRemoteDeviceMirror. Non-car peers already at
         * MAX_SCREEN_COUNT get -1 at once. Otherwise a prepare request is sent through the first
         * transport that knows the peer (connection manager, then channel binding, then Lyra), and
         * the thread waits on mirrorLock. A peer none of them knows gets -1 without waiting.
         */
        public int openAndWait(String terminalId, int processId) {
            PointTracker.getInstance().moveToStep(2,
                    "手机开启镜像", true, "");
            targetDeviceId = terminalId;

            if (!FusionUtils.isCarDevice(terminalId)
                    && DisplayManagerImpl.getInstance().getOpenDisplayCount(terminalId) >= DisplayManagerImpl.MAX_SCREEN_COUNT) {
                DisplayManagerImpl.getInstance().showMaxScreenWarning(terminalId);
                MirrorLogger.warn3(TAG, "OpenRemoteMirrorState, screen count is up to MAX_SCREEN_COUNT");
                if (FusionUtils.isTrustedDevice(terminalId)) {
                    String screenType = MiReportUtils.describeRef(processId);
                    MiReportUtils.reportConnectResult("失败", "Screen Count Is Up To MAX_SCREEN_COUNT",
                            screenType, DisplayManagerImpl.getInstance().getMirrorState());
                }
                return -1;
            }

            Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(targetDeviceId);
            // processId is stored as the pending cast mode before any request goes out.
            DisplayManagerImpl.getInstance().pendingCastMode.set(processId);
            long waitTime = 60000;
            if (terminal != null) {
                // Connection-manager peer: cars get a prepare-check message, through MessageSender
                // when trusted and through the message manager otherwise. Other peers get a
                // prepare message with argument 2; a send exception gives -3 and a reply other
                // than 1 gives -2.
                if (FusionUtils.isCarDevice(terminalId)) {
                    ScreenConfigurationChangedMessage message =
                            ScreenConfigurationChangedMessage.generatePrepareCheckMsg(sessionId, 0, null);
                    if (terminal.isTrusted()) {
                        MessageSender.send(message, terminal.getId());
                    } else {
                        MessageManagerImpl.get().send(message, sessionId, Terminal.forId(terminalId));
                    }
                } else {
                    Message prepareMessage = SimpleEventMessage.prepareAdvancedConnectionMessage(sessionId, 2);
                    MessageManagerImpl.get().send(prepareMessage, terminal, new MessageManager.SendCallback() {
                        @Override
                        public void onException(RemoteDevice remoteDevice, Throwable tr) {
                            MirrorLogger.warn3(TAG, "sendPrepareAdvancedConnectionMessage onException, main mirror-> " + tr);
                            notifyRemoteMirrorResultBySession(sessionId, -3);
                        }

                        @Override
                        public void onReply(RemoteDevice remoteDevice, Message message) {
                            if (message instanceof SimpleEventMessage) {
                                SimpleEventMessage simpleMsg = (SimpleEventMessage) message;
                                if (simpleMsg.event == SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE) {
                                    MirrorLogger.debug3(TAG, "sendPrepareAdvancedConnectionMessage, main mirror onReply -> " + message);
                                    if (simpleMsg.intValue != 1) {
                                        notifyRemoteMirrorResultBySession(sessionId, -2);
                                    }
                                }
                            }
                        }
                    });
                }
                // The wait is 50 s for cars, 5 s for direct peers and 60 s otherwise.
                try {
                    if (terminal.isCar()) {
                        waitTime = 50000;
                    } else if (FusionUtils.isDirectDevice(terminalId)) {
                        waitTime = 5000;
                    }
                    mirrorLock.wait(waitTime);
                } catch (InterruptedException ignored) {
                }
                PointTracker.getInstance().moveToStep(2,
                        "手机开启镜像", false, "start idm device");
            } else {
                // Binding path: the tracking step depends on trust. A send failure gives -3,
                // transfer state 2 or 3 gives -1, and state 0 records a tracking step for
                // untrusted peers. Direct peers wait 5 s, the others 60 s.
                ChannelBinding binding = DeviceRegistry.getChannelBinding(targetDeviceId);
                if (binding != null) {
                    boolean trusted = Mirror.getApp().getStatusReporter().isTrusted(targetDeviceId);
                    if (trusted) {
                        PointTracker.getInstance().moveToStep(16,
                                "通道已存在", true, "");
                    } else {
                        PointTracker.getInstance().moveToStep(4,
                                "创建通道", true, "");
                    }
                    Message prepareMessage = SimpleEventMessage.prepareAdvancedConnectionMessage(sessionId, 2);
                    binding.sendPacket(new OutgoingPacket() {
                        @Override
                        public MessageSendCallback getTarget() {
                            return new MessageSendCallback() {
                                @Override
                                public void onSendFailed(int errCode) {
                                    notifyRemoteMirrorResultBySession(sessionId, -3);
                                    PointTracker.getInstance().moveToStep(8,
                                            "layer错误", false, "channel 创建失败" + errCode);
                                }
                            };
                        }

                        @Override
                        public Packet getPacket() {
                            return LyraUtils.packetFromBytes(prepareMessage);
                        }

                        @Override
                        public PacketTransferProgressCallback getProgressCallback() {
                            return new PacketTransferProgressCallback() {
                                @Override
                                public void onPacketTransferProgressUpdate(Packet packet, PacketTransferProgress packetTransferProgress) {
                                    if (packetTransferProgress.getTransferState() == 3 ||
                                            packetTransferProgress.getTransferState() == 2) {
                                        notifyRemoteMirrorResultBySession(sessionId, -1);
                                    }

                                    if (!trusted && packetTransferProgress.getTransferState() == 0) {
                                        PointTracker.getInstance().moveToStep(8,
                                                "通道创建成功", true, "");
                                    }
                                }
                            };
                        }

                        @Override
                        public int getClassType() {
                            return prepareMessage.getClassType();
                        }
                    });
                    try {
                        mirrorLock.wait(FusionUtils.isDirectDevice(terminalId) ? 5000 : waitTime);
                    } catch (InterruptedException ignored) {
                    }
                } else if (LyraUtils.isDeviceKnown(targetDeviceId)) {
                    // Lyra path: a non-zero errCode gives -3 and a failure report, and a zero
                    // errCode whose message is not "success" gives -1. The callback is removed
                    // after the wait.
                    mLyraResultCallback = new SendResultCallback() {
                        @Override
                        public void onResult(int errCode, String message) {
                            if (errCode != 0) {
                                notifyRemoteMirrorResultBySession(sessionId, -3);
                                String screenType = MiReportUtils.describeRef(processId);
                                MiReportUtils.reportConnectResult("失败", "Lyra errCode = " + errCode + ", message = " + message,
                                        screenType, DisplayManagerImpl.getInstance().getMirrorState());
                                return;
                            }
                            if (!TextUtils.equals("success", message)) {
                                notifyRemoteMirrorResultBySession(sessionId, -1);
                            }
                        }

                        @Override
                        public void onProgress(int progress) {

                        }
                    };
                    LyraManager.getInstance().getCastServer().addSendResultCallback(mLyraResultCallback);
                    Message msg = SimpleEventMessage.prepareAdvancedConnectionMessage(sessionId, 2);
                    FusionUtils.sendMessageByP2pWithChannel(msg, terminalId, true);
                    try {
                        mirrorLock.wait(FusionUtils.isDirectDevice(terminalId) ? 5000 : waitTime);
                        LyraManager.getInstance().getCastServer().removeSendResultCallback(mLyraResultCallback);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            return result;
        }

        /**
         * Accepts only results whose id matches both this state and the static mirrorSessionId.
         * The caller must hold mirrorLock, as notifyRemoteMirrorResultBySession does.
         */
        public void onSessionResult(long magic, int result) {
            if (magic != sessionId || mirrorSessionId != sessionId) {
                return;
            }
            try {
                this.result = result;
            } finally {
                mirrorLock.notify();
            }
        }

        /**
         * Sets the result with no check; notifyRemoteMirrorResult uses it.
         */
        public void onResult(int result) {
            this.result = result;
            mirrorLock.notify();
        }

        /**
         * A null deviceId matches any target. onAppDisconnected uses this method with -4.
         */
        public void onDeviceResult(String deviceId, int result) {
            if (deviceId != null && !deviceId.equals(targetDeviceId)) {
                return;
            }
            this.result = result;
            mirrorLock.notify();
        }
    }
}
