/*
 * Routes notification launches between this device and one remote peer. A notification either
 * opens its app on a mirror display created for that peer, or is forwarded to the peer as a JSON
 * event message. Static fields tie the calls together: the target device id, the pending
 * LaunchInfo, the created display, the waiting flag, the last session id and the screen-on flag.
 * launchAppPageForRemoteNotification sets the waiting flag and requests an app screen.
 * handleDisplayResumed then adopts the display and launches the app, and onDisplayReleased clears
 * that state. When the screen is off, the forward is deferred until an ACTION_SCREEN_ON broadcast.
 */
package app.notification;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mirror.InputStateManager;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.utils.SystemOsHelper;

import java.util.function.Function;

import miui.process.ForegroundInfo;
import miui.process.IForegroundInfoListener;

import control.input.InputController;
import control.input.KeyTapper;

import app.mirror.util.FusionUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.MiscUtils;
import app.mirror.util.SystemUtils;

import app.common.SdkCompatUtils;
import app.common.DeviceControlManager;

import app.synergy4.DeviceStatusManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import mirror.display.DisplayHost;
import mirror.display.MirrorDisplay;
import mirror.display.DisplayManagerImpl;
import mirror.display.RequestAppScreenHelper;
import mirror.display.RootTaskInfo;

import mirror.relay.AppleCastHelper;
import app.lyra2.ChannelBinding;
import business.BaseBusiness;
import remote.ios.IosMouseEventHelper;

/**
 * Every member is static, so this state is shared by the whole process; only the
 * foreground-listener register and unregister methods are synchronized.
 */
public abstract class ShareNotificationHelper {
    private static final String TAG = "ShareNotificationHelper";

    /**
     * Set by launchAppPageForRemoteNotification before it validates anything, and cleared by
     * handleDisplayResumed once it gets a non-empty device, package and display; while false,
     * handleDisplayResumed ignores every display.
     */
    public static boolean sWaitingForDisplay;
    /**
     * The display adopted in handleDisplayResumed; its getState() is used everywhere as the
     * display id, and it is reset to null by onDisplayReleased.
     */
    public static DisplayHost sCreatedDisplay;
    /**
     * Peer that UI-changed messages go to; incoming device ids are compared against it to choose
     * between reopening on the existing display and the fresh launch path.
     */
    public static String sTargetDeviceId;
    /**
     * Used to drop repeated ScreenActionMessages. It is reset to 0 on release, so while nothing is
     * active a message whose sessionId is 0 is skipped too.
     */
    public static long sLastSessionId;

    /**
     * At most one listener is registered at a time, because registerForegroundListener always
     * unregisters the previous one first.
     */
    public static IForegroundInfoListener.Stub sForegroundListener;
    public static Gson sInfoSerializer;
    /**
     * The launch waiting to be performed or resent; launchApp clears it just before sending a
     * PendingIntent, which also stops the screen-on receiver from resending it.
     */
    public static LaunchInfo sLaunchInfo;

    /**
     * True from the screen-on request until the first matching broadcast, or until the re-check
     * after registration finds the screen on; while true, sending the notification is deferred.
     */
    public static volatile boolean sScreenOnPending;
    /**
     * Non-null only while registered; unregisterScreenOnReceiver and the receiver's own cleanup
     * set it back to null.
     */
    public static volatile BroadcastReceiver sScreenOnReceiver;

    /**
     * Phone path, taken when the target device supports input. It first dismisses the local mirror
     * activities and refreshes the input method. Every branch returns a bundle with value 0.
     */
    public static Bundle handleNotificationOnPhone(LaunchInfo info) {
        SinkViewController.getInstance().dismissPhoneMainMirrorActivity(null, "notification");
        SinkViewController.getInstance().dismissPhoneSubScreenActivity("notification");
        MirrorLogger.info3(TAG, "call onInputHideMessage before start sub screen");
        DeviceStatusManager.requestInputMethodRefresh();

        DisplayHost display = getCreatedDisplay();
        // Reopen case: the same peer already has a display, so the app's task is moved from
        // display 0 onto it and the notification's intent is fired there.
        if (display != null && TextUtils.equals(sTargetDeviceId, info.getDeviceId())) {
            MirrorLogger.debug3(TAG, "phone notiNotificationReceivedToRemote: reopen app");
            int displayId = display.getState();
            String packageName = info.getPackageName();

            SystemOsHelper.moveAppToDisplay(packageName, 0, displayId);
            launchApp(info, display);
        } else {
            // Kept for later so that the screen-on receiver can resend it.
            setLaunchInfo(info);
            if (!DeviceUtils2.isScreenOn(Mirror.getApp())) {
                setScreenOnPending(true);
                DeviceControlManager.getInstance().turnOnScreen();
                registerScreenOnReceiver();
                // The screen may already be on by the time the receiver exists, and its broadcast
                // would then be missed. Checking again here clears the flag so the send below
                // happens now instead of waiting forever.
                if (DeviceUtils2.isScreenOn(Mirror.getApp())) {
                    setScreenOnPending(false);
                    unregisterScreenOnReceiver();
                }
            }
        }

        // Recorded in both branches so that the UI-changed message sent by refreshUi reaches this
        // peer.
        sTargetDeviceId = info.getDeviceId();
        // Sends now unless the screen is still coming on; in that case onReceive performs the same
        // send and UI refresh.
        if (!isScreenOnPending()) {
            sendNotificationToRemote(info);

            if (getCreatedDisplay() == null) {
                refreshUi();
            }
        }
        return createResultBundle(0);
    }

    /**
     * Sends an event-42 message whose JSON carries only the package name, peer-to-peer to the
     * info's device id.
     */
    public static void sendNotificationToRemote(LaunchInfo info) {
        final String deviceId = info.getDeviceId();
        final Message msg = buildNotificationMessage(info);
        Log.d(TAG, "notiRemoteNotificationReceived: " + msg + " to " + deviceId);
        FusionUtils.sendMessageByP2p(msg, deviceId);
    }

    /**
     * Any change with both configurations present triggers a UI-changed message; the two
     * configurations are not compared with each other.
     */
    public static void onConfigurationChanged(Configuration previous, Configuration current) {
        if (previous == null || current == null) {
            Log.d(TAG, "onConfigurationChanged: invalid config " + previous + " " + current);
            return;
        }
        Log.d(TAG, "onConfigurationChanged: " + SystemOsHelper.getUiModeString(current.uiMode));
        refreshUi();
    }

    public static synchronized void registerForegroundListener() {
        unregisterForegroundListener();
        SystemUtils.registerForegroundInfoListener(sForegroundListener = new IForegroundInfoListener.Stub() {
            public final ComponentName mQqVideoInviteActivity = new ComponentName("com.tencent.mobileqq", "com.tencent.av.ui.VideoInviteActivity");

            @Override
            public void onForegroundInfoChanged(ForegroundInfo foregroundInfo) {
                MirrorLogger.debug3(TAG, "onForegroundInfoChanged: " + foregroundInfo);
                DisplayHost display = getCreatedDisplay();
                // Only foreground changes on the created display count; the event's display id is
                // compared with display.getState().
                if (display == null || foregroundInfo.mForegroundDisplayId != display.getState()) {
                    MirrorLogger.debug3(TAG, "onForegroundInfoChanged: no created display skip");
                    return;
                }
                ComponentName activity = SystemUtils.getTopActivity(display.getState());
                MirrorLogger.debug3(TAG, "onForegroundInfoChanged: " + activity);

                if (mQqVideoInviteActivity.equals(activity)) {
                    // Apply the key patches shortly after the QQ video invite activity comes to front.
                    Handler handler = Mirror.getApp().getMainHandler();
                    // The same Runnable instance is removed first, so a burst of foreground events
                    // within 500 ms yields a single run 500 ms after the last one.
                    handler.removeCallbacks(getApplyPatchesTask());
                    handler.postDelayed(getApplyPatchesTask(), 500);
                }
            }
        });
    }

    /**
     * Calling it again while a receiver is registered does nothing.
     */
    public static void registerScreenOnReceiver() {
        MirrorLogger.debug3(TAG, "registerScreenOnReceiver "+ (sScreenOnReceiver == null));
        if (sScreenOnReceiver != null) {
            return;
        }
        sScreenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts other than ACTION_SCREEN_ON, or any that arrive after the pending
                // flag was cleared, are ignored.
                if (!isScreenOnPending() || intent == null || !Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    return;
                }
                MirrorLogger.debug3(TAG, "onReceive: ACTION_SCREEN_ON");
                // Clears the flag before resending, and unregisters the receiver at the end, so
                // each registration handles at most one screen-on broadcast.
                setScreenOnPending(false);
                if (getLaunchInfo() != null) {
                    resendNotification(getLaunchInfo());
                    if (getCreatedDisplay() == null) {
                        refreshUi();
                    }
                }
                releaseScreenOnReceiver();
            }
        };
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        SdkCompatUtils.registerReceiverCompat(Mirror.getApp(), sScreenOnReceiver, intentFilter, null, null, Context.RECEIVER_EXPORTED);
    }

    public static void clearLaunchInfo() {
        sLaunchInfo = null;
    }

    public static void setLaunchInfo(LaunchInfo info) {
        sLaunchInfo = info;
    }

    /**
     * Takes over a task only for the created display, compared by reference. It refreshes the
     * input method if input is active on that display, moves the task to the back and returns
     * true; for any other display it returns false.
     */
    public static boolean keepsTask(MirrorDisplay display, RootTaskInfo task) {
        Log.d(TAG, "shouldTakeOverTaskManagement");
        final DisplayHost createdDisplay = getCreatedDisplay();
        if (display == createdDisplay) {
            if (InputController.getInstance().getDisplayId() == display.getState()
                    && InputStateManager.getInstance().isInputting()) {
                DeviceStatusManager.requestInputMethodRefresh();
            }
            SystemOsHelper.moveTaskToBackOnDisplay(task.taskId, 0);
            return true;
        }
        return false;
    }

    /**
     * Uses one lazily built Gson with HTML escaping off, so characters such as < and = stay
     * literal in the JSON.
     */
    public static String serializeInfo(Object info) {
        if (sInfoSerializer == null) {
            sInfoSerializer = createInfoSerializer();
        }
        return sInfoSerializer.toJson(info);
    }

    /**
     * Adds a background-start mode on top of the inner send. API 36 and later get mode 3, API 34
     * and 35 get MODE_BACKGROUND_ACTIVITY_START_ALLOWED, and older versions get no mode. The
     * lambda returns null only because Function<ActivityOptions, Void> requires a value.
     */
    public static boolean trySendPendingIntent(PendingIntent pendingIntent, DisplayHost display) {
        return trySendPendingIntentInner(pendingIntent, display, options -> {
            MirrorLogger.debug3(TAG, "trySend: " + pendingIntent);
            if (Build.VERSION.SDK_INT >= 36) {
                // ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS, added in API 36
                options.setPendingIntentBackgroundActivityStartMode(3);
            } else  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            }
            return null;
        });
    }

    /**
     * The display id comes from display.getState(), and the setter may be null. Any exception is
     * logged and turned into false, including a NullPointerException when display is null, because
     * that read is inside the try.
     */
    public static boolean trySendPendingIntentInner(PendingIntent pendingIntent, DisplayHost display, Function<ActivityOptions, Void> optionSetter) {
        try {
            MirrorLogger.debug3(TAG, "trySendInner: " + pendingIntent);
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchDisplayId(display.getState());
            if (optionSetter != null) {
                optionSetter.apply(options);
            }
            SystemOsHelper.sendPendingIntentCompat(pendingIntent, options.toBundle());
            return true;
        } catch (Exception e) {
            Log.w(TAG, "trySendInner: send pending intent failed", e);
            return false;
        }
    }

    /**
     * The field is nulled even when nothing was registered, so repeated calls are harmless.
     */
    public static synchronized void unregisterForegroundListener() {
        if (sForegroundListener != null) {
            SystemUtils.unregisterForegroundInfoListener(sForegroundListener);
        }
        sForegroundListener = null;
    }

    public static void unregisterScreenOnReceiver() {
        MirrorLogger.debug3(TAG, "unregisterScreenOnReceiver " + (sScreenOnReceiver != null));
        // The field is read and cleared before unregistering, so a second call finds null and does
        // nothing.
        BroadcastReceiver receiver = sScreenOnReceiver;
        sScreenOnReceiver = null;
        if (receiver != null) {
            Mirror.getApp().unregisterReceiver(receiver);
        }
    }

    /**
     * Only MirrorDisplay instances are registered, keyed by screen id, and the input method is
     * pointed at this display.
     */
    public static void updateDisplayMap(DisplayHost display) {
        if (display instanceof MirrorDisplay) {
            DisplayManagerImpl.getInstance().getDisplayMap().put(display.getScreenId(), (MirrorDisplay) display);
            Mirror.getApp().getMirrorManagerInterface().setDisplayIdForInputMethod(display.getState());
            Log.d(TAG, "updateDisplayMapIfNecessary: Updated display map for screenId: " + display.getScreenId());
        }
    }

    public static DisplayHost getCreatedDisplay() {
        return sCreatedDisplay;
    }

    public static void applyPatchesForDisplay(final int displayId) {
        applyPatches(displayId);
    }

    /**
     * Reads the created display when it runs, not when it is scheduled, so if the display is
     * released during the 500 ms delay the task does nothing.
     */
    public static final Runnable applyPatchesTask = new Runnable() {
        @Override
        public void run() {
            DisplayHost display = getCreatedDisplay();
            if (display == null) {
                return;
            }
            applyPatchesForDisplay(display.getState());
        }
    };

    public static Runnable getApplyPatchesTask() {
        return applyPatchesTask;
    }

    public static boolean isScreenOnPending() {
        return sScreenOnPending;
    }

    /**
     * Returns the value it just stored.
     */
    public static boolean setScreenOnPending(boolean pending) {
        return sScreenOnPending = pending;
    }

    public static LaunchInfo getLaunchInfo() {
        return sLaunchInfo;
    }

    public static void resendNotification(LaunchInfo info) {
        sendNotificationToRemote(info);
    }

    public static void refreshUi() {
        notifyUiChanged();
    }

    public static void releaseScreenOnReceiver() {
        unregisterScreenOnReceiver();
    }

    /**
     * The taps go to the display id passed in; applyPatchesTask takes it from the created
     * display's getState().
     */
    public static void applyPatches(int displayId) {
        MirrorLogger.info3(TAG, "onForegroundInfoChanged: apply patches(5)");
        for (int i = 0; i < 5; i++) { // 0, 50ms, 100ms, 150ms, 200ms
            KeyTapper.sendKeyTapWithDelay(4, displayId, i * 50);
        }
    }

    /**
     * Checks that the stored launch info's device is known to the status reporter. If not, it
     * blocks the calling thread for 200 ms and looks once more; an interrupt ends the wait early
     * and the second lookup still runs. Nothing is returned.
     */
    public static void ensureTargetDevice() {
        MirrorLogger.debug3(TAG, "ensureTargetDevice");
        final LaunchInfo info = sLaunchInfo;
        if (info == null || info.isEmpty()) {
            MirrorLogger.debug3(TAG, "ensureTargetDevice: invalid launchInfo " + info);
            return;
        }
        ChannelBinding target = findRemoteDevice(info.getDeviceId());
        if (target == null) {
            MirrorLogger.debug3(TAG, "ensureTargetDevice: device not found, waiting for device to be online");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                MirrorLogger.debug3(TAG, "ensureTargetDevice: wake up by interrupt");
            }
            target = findRemoteDevice(info.getDeviceId());
            if (target == null) {
                MirrorLogger.debug3(TAG, "ensureTargetDevice: device not found after waiting");
            }
        }
    }

    /**
     * Returns null when there is no status reporter or when it does not know the device.
     */
    public static ChannelBinding findRemoteDevice(final String deviceId) {
        BaseBusiness lyra = Mirror.getApp().getStatusReporter();
        if (lyra != null) {
            ChannelBinding target = lyra.getDevice(deviceId);
            if (target != null) {
                MirrorLogger.debug3(TAG, "findRemoteDevice: " + target);
                return target;
            }
        }
        return null;
    }

    /**
     * In this class 0 marks a handled request and -1 a rejected one: null extras, empty launch
     * info or a pad device.
     */
    public static Bundle createResultBundle(int value) {
        Bundle data = new Bundle();
        data.putInt("value", value);
        return data;
    }

    /**
     * Only the package name is serialized; the PendingIntent and device id are not included in the
     * event-42 payload.
     */
    public static Message buildNotificationMessage(LaunchInfo info) {
        final SimpleEventMessage msg = new SimpleEventMessage(42);
        SystemOsHelper.NotificationAppInfo infoObj =
                new SystemOsHelper.NotificationAppInfo(info.getPackageName());
        msg.strValue = serializeInfo(infoObj);
        return msg;
    }

    /**
     * Event 43 carries the current UI mode name and notch bar height as JSON.
     */
    public static Message buildUiChangedMessage() {
        final Mirror app = Mirror.getApp();
        final SimpleEventMessage msg = new SimpleEventMessage(43);
        final SystemOsHelper.UiChangedInfo infoObj =
                new SystemOsHelper.UiChangedInfo(SystemOsHelper.getUiModeName(app), SystemOsHelper.getNotchBarHeight(app));
        msg.strValue = serializeInfo(infoObj);
        return msg;
    }

    /**
     * Missing keys simply give null fields; null is returned only for null extras.
     */
    public static LaunchInfo getLaunchInfoFrom(Bundle extras) {
        Log.d(TAG, "getLaunchInfoFrom: " + extras);
        if (extras == null) {
            Log.w(TAG, "getLaunchInfoFrom: extras is null");
            return null;
        }
        final String deviceId = extras.getString("deviceId");
        final PendingIntent pendingIntent = extras.getParcelable("pendingIntent");
        final String packageName = extras.getString("package");
        return new LaunchInfo(deviceId, pendingIntent, packageName);
    }

    /**
     * Acts only when the released display is the created one. mouse action times are cleared
     * before sTargetDeviceId is nulled, because that call needs the device id.
     */
    public static void onDisplayReleased(DisplayHost display) {
        Log.d(TAG, "handleDisplayHidden: " + display);
        if (display == getCreatedDisplay()) {
            Log.d(TAG, "handleDisplayHidden: release created display " + display);
            IosMouseEventHelper.clearActionTimes(sTargetDeviceId, display.getScreenId());
            unregisterForegroundListener();
            sCreatedDisplay = null;
            sLaunchInfo = null;
            sTargetDeviceId = null;
            sLastSessionId = 0;
        }
    }

    public static boolean handleDisplayResumed(String deviceId, String packageName, DisplayHost information) {
        if (!sWaitingForDisplay) {
            MirrorLogger.debug3(TAG, "handleDisplayResumed: skip irrelevant displays");
            return false;
        }
        if (TextUtils.isEmpty(deviceId)
                || TextUtils.isEmpty(packageName)
                || information == null) {
            MirrorLogger.debug3(TAG, "handleDisplayResumed: invalid info " + deviceId + " " + packageName + " " + information);
            return false;
        }

        // The flag is cleared and the display adopted before the launch info is matched, so a
        // mismatch still returns false with this display set as created.
        sWaitingForDisplay = false;
        sCreatedDisplay = information;
        final LaunchInfo launchInfo = sLaunchInfo;
        // A null launch info passes this check. If the package has a task, the method still moves
        // it and returns true, while launchApp(null) only logs and returns false.
        if (launchInfo != null && !launchInfo.matches(deviceId, packageName)) {
            MirrorLogger.debug3(TAG, "handleDisplayResumed: not matched " + deviceId + " " + packageName + " " + information + " " + launchInfo);
            return false;
        }
        MirrorLogger.debug3(TAG, "handleDisplayResumed: matched " + deviceId + " " + packageName + " " + information);
        updateDisplayMap(information);

        registerForegroundListener();
        // Checks for an existing task of the package on display 0.
        final boolean exists = SystemOsHelper.hasTaskForPackage(0, packageName);
        if (exists) {
            // Input-capable peers get the task moved first and then the intent fired on the mirror
            // display. Other peers launch first, then move the task from display 0 and finally
            // within the mirror display.
            if (FusionUtils.isSupportInput(deviceId)) {
                MirrorLogger.debug3(TAG, "handleDisplayResumed: isPhone");
                SystemOsHelper.moveAppToDisplay(packageName, 0, information.getState());
                launchApp(launchInfo, information);
            } else {
                launchApp(launchInfo, information);
                SystemOsHelper.moveAppToDisplay(packageName, 0, information.getState());
                SystemOsHelper.moveAppToDisplay(packageName, information.getState(), information.getState());
            }
            return true;
        }

        // Reached only when no task exists, so launching from scratch needs a non-null launch info
        // that matches both device and package.
        if (launchInfo == null || !launchInfo.matches(deviceId, packageName)) {
            MirrorLogger.debug3(TAG, "handleDisplayResumed: not matched " + deviceId + " " + packageName + " " + information + " " + launchInfo);
            return false;
        }

        MirrorLogger.debug3(TAG, "handleDisplayResumed: matched " + deviceId + " " + packageName + " " + information);
        return launchApp(launchInfo, information);
    }

    /**
     * Empty or null info gives false. Without a PendingIntent it starts the launcher activity, but
     * only if the package has no task on that display, and returns true either way with the launch
     * info kept. With one, it clears the launch info and returns the send result.
     */
    public static boolean launchApp(LaunchInfo info, DisplayHost display) {
        MirrorLogger.debug3(TAG, "launchApp: " + info);
        if (info == null || info.isEmpty()) {
            MirrorLogger.warn3(TAG, "launchApp: invalid info " + info);
            return false;
        }
        PendingIntent notifyIntent = info.getPendingIntent();
        if (notifyIntent == null) {
            MirrorLogger.warn3(TAG, "launchApp: pendingIntent is null, skipped");

            if (!SystemOsHelper.hasTaskForPackage(display.getState(), info.getPackageName())) {
                launchTargetApp(info.getDeviceId(), info.getPackageName(), display);
            }
            return true;
        }

        clearLaunchInfo();
        return trySendPendingIntent(notifyIntent, display);
    }

    /**
     * Handles a screen action from a peer, for example a second message with sessionId 7 right
     * after the first is skipped. The target and session are recorded and the waiting flag is set
     * before the parameters are checked, so an invalid message still leaves them set.
     */
    public static void launchAppPageForRemoteNotification(String deviceId, ScreenActionMessage scaMessage) {
        MirrorLogger.debug3(TAG, "launchAppPageForRemoteNotification: " + deviceId + " " + scaMessage);
        if (sLastSessionId == scaMessage.sessionId) {
            MirrorLogger.debug3(TAG, "launchAppPageForRemoteNotification: skip same sessionId " + scaMessage.sessionId);
            return;
        }
        sTargetDeviceId = deviceId;
        sLastSessionId = scaMessage.sessionId;

        final String packageName = scaMessage.packageName;
        final int screenWidth = scaMessage.width;
        final int screenHeight = scaMessage.height;

        sWaitingForDisplay = true;
        MirrorLogger.debug3(TAG, "launchAppPageForRemoteNotification: " + deviceId + " " + packageName + " " + screenWidth + " " + screenHeight);
        // Only negative sizes are rejected; a width or height of 0 passes.
        if (TextUtils.isEmpty(deviceId)
                || TextUtils.isEmpty(packageName)
                || screenWidth < 0
                || screenHeight < 0) {
            MirrorLogger.warn3(TAG, "launchAppPageForRemoteNotification: skip invalid params");
            return;
        }

        notifyUiChanged();

        // The request copies package, size, screen id and density from the message and fixes the
        // other fields; screenFrom is passed as the new request holds it, since this method never
        // sets it.
        final RequestAppScreenMessage request = new RequestAppScreenMessage();
        request.packageName = scaMessage.packageName;
        request.screenWidth = scaMessage.width;
        request.screenHeight = scaMessage.height;
        request.requestType = 0;
        request.screenId = scaMessage.screenId;
        request.orientation = 1;
        request.windowType = 2;
        request.activityMode = 1;
        request.screenDensity = scaMessage.density;
        RequestAppScreenHelper.handleRequestAppScreen(request, deviceId, request.screenFrom);
    }

    /**
     * Returns -1 for null extras or when DeviceUtils2.isNotPad() is false. Otherwise it shows a
     * sub screen for the device and package with mode 17 and returns 0.
     */
    public static Bundle launchAppFromPendingIntentSink(Bundle extras) {
        MirrorLogger.debug3(TAG, "launchNotificationSink: " + extras);
        if (extras == null) {
            MirrorLogger.warn3(TAG, "launchNotificationSink: extras is null");
            return createResultBundle(-1);
        }
        if (!DeviceUtils2.isNotPad()) {
            return createResultBundle(-1);
        }

        final String deviceId = extras.getString("deviceId");
        final String packageName = extras.getString("package");
        MirrorController.getInstance().showSubScreen(deviceId, 17, packageName, false, false);
        return createResultBundle(0);
    }

    /**
     * Does nothing if the package has no launcher component. The activity starts as a new task on
     * the given display without animation, and failures are only logged.
     */
    public static void launchTargetApp(String deviceId, String packageName, DisplayHost display) {
        MirrorLogger.debug3(TAG, "launchTargetApp: " + deviceId + " " + packageName + " " + display);
        final ComponentName launcherActivity = MiscUtils.findLauncherComponent(Mirror.getApp(), packageName);
        if (launcherActivity != null) {
            final ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(display.getState());
            final Intent intent = new Intent();
            intent.setComponent(launcherActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("android.intent.extra.xspace_userid_selected", false);
            try {
                Mirror.getApp().startActivity(intent, options.toBundle());
            } catch (Exception e) {
                MirrorLogger.error2(TAG, "launchTargetApp: ", e);
            }
        }
    }

    public static Gson createInfoSerializer() {
        final GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        return builder.create();
    }

    /**
     * Sends the UI-changed message only when a target is set and the peer is either listed by the
     * cast relay helper or supports input; otherwise nothing is sent.
     */
    public static void notifyUiChanged() {
        final String targetDevice = sTargetDeviceId;
        if (!TextUtils.isEmpty(targetDevice)
                && (AppleCastHelper.containsDevice(targetDevice)
                || FusionUtils.isSupportInput(targetDevice))) {
            final Message msg = buildUiChangedMessage();
            Log.d(TAG, "notiCurrentUiChanged: " + msg + " to " + targetDevice);
            FusionUtils.sendMessageByP2p(msg, targetDevice);
        }
    }

    /**
     * Entry point for a notification launch request; empty or null launch info gives -1.
     */
    public static Bundle launchAppFromPendingIntent(Bundle extras) {
        MirrorLogger.debug3(TAG, "notiNotificationReceivedToRemote: " + extras);
        final LaunchInfo info = getLaunchInfoFrom(extras);
        MirrorLogger.debug3(TAG, "notiNotificationReceivedToRemote: " + info);
        if (info == null || info.isEmpty()) {
            MirrorLogger.debug3(TAG, "launchAppFromRemoteNotification: launchInfo is valid " + info);
            return createResultBundle(-1);
        }
        // Input-capable peers take the phone path, which also handles the screen-off case.
        if (FusionUtils.isSupportInput(LaunchInfo.deviceIdOf(info))) {
            return handleNotificationOnPhone(info);
        }

        final DisplayHost display = getCreatedDisplay();
        // Unlike the phone path, reopening here also requires the display to be active, and the
        // app is launched before its task is moved.
        if (display != null && display.isActive() && TextUtils.equals(sTargetDeviceId, info.getDeviceId())) {
            MirrorLogger.debug3(TAG, "notiNotificationReceivedToRemote: reopen app");
            sTargetDeviceId = LaunchInfo.deviceIdOf(info);
            int displayId = display.getState();
            String packageName = info.getPackageName();

            launchApp(info, display);
            SystemOsHelper.moveAppToDisplay(packageName, displayId, displayId);
            SystemOsHelper.moveAppToDisplay(packageName, 0, displayId);
        } else {
            // The target is recorded before ensureTargetDevice and notifyUiChanged, so the UI
            // message is addressed to this peer.
            sTargetDeviceId = LaunchInfo.deviceIdOf(info);
            setLaunchInfo(info);
            ensureTargetDevice();

            notifyUiChanged();
            sendNotificationToRemote(info);
        }
        return createResultBundle(0);
    }

    /**
     * Holds one launch request; its fields are final and set only by the constructor.
     */
    public static class LaunchInfo {
        public final String packageName;
        public final PendingIntent pendingIntent;
        public final String deviceId;

        public LaunchInfo(String deviceId, PendingIntent pendingIntent, String packageName) {
            this.deviceId = deviceId;
            this.pendingIntent = pendingIntent;

            // An empty or null package falls back to the PendingIntent's creator package. With no
            // intent, "" or null is kept as given.
            if (TextUtils.isEmpty(packageName) && pendingIntent != null) {
                this.packageName = pendingIntent.getCreatorPackage();
            } else {
                this.packageName = packageName;
            }
        }

        public static String deviceIdOf(LaunchInfo info) {
            return info.deviceId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getPackageName() {
            return packageName;
        }

        public PendingIntent getPendingIntent() {
            return pendingIntent;
        }

        public boolean isEmpty() {
            // Empty when the device id is null or neither package nor intent is present. An
            // empty-string package still counts as present: device "d", package "", no intent is
            // not empty.
            return deviceId == null || (packageName == null && pendingIntent == null);
        }

        public boolean matches(String deviceId, String packageName) {
            // TextUtils.equals treats two nulls as equal, so a null package matches a null
            // argument.
            return TextUtils.equals(this.deviceId, deviceId) && TextUtils.equals(this.packageName, packageName);
        }

        @Override
        public String toString() {
            return "LaunchInfo{" +
                    "mDeviceId='" + deviceId + '\'' +
                    ", mPackageName='" + packageName + '\'' +
                    ", mPendingIntent=" + pendingIntent + '}';
        }
    }

}
