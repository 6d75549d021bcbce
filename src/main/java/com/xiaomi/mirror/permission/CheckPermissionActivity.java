/*
 * Runs one screen-permission request for a remote device. onCreate reads a PermissionDataInfo from
 * the launching intent, and handleDataInfo then does one of three things: it finishes, it reports
 * a state that is already decided, or it resolves a display name and starts the system permission
 * activity with request code 123. The answer comes back in onActivityResult, goes out through
 * reportPermissionResult, and the activity finishes, which clears the shared requesting state in
 * PermissionRequestState. A new intent that arrives mid-request waits in pendingDataInfo and is
 * handled only after the running dialog returns cancelled. onDestroy reports a denial only while
 * resultReceived is still false.
 */
package com.xiaomi.mirror.permission;

import app.permission.PermissionRequestState;
import app.permission.PermissionUtils;
import app.permission.ScreenPermissionRequestController;

import loadfile.P2pChannelStatus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.activity.PermissionDataInfo;
import com.xiaomi.mirror.cast.IslandUtils;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.notification.CustomNotificationData;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;

import miuix.appcompat.app.AppCompatActivity;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.NotificationUtils;

import app.message3.DeviceStatus2;
import app.message3.DeviceStatusGenerator;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.message3.RemoteDeviceStatusManager;

public class CheckPermissionActivity extends AppCompatActivity {
    private static final String TAG = "CheckPermissionActivity";

    /**
     * Set when an outcome is reported or the request ends on purpose, and reset by
     * processPendingIntent; while it is false, cancelPermissionRequest sends code 1 for
     * currentDataInfo.
     */
    public boolean resultReceived = false; // Track if we received a result
    /**
     * The request being handled, taken from the launch intent or from pendingDataInfo;
     * onActivityResult reports against its device id.
     */
    public PermissionDataInfo currentDataInfo;
    /**
     * Filled only by onNewIntent; a second new intent replaces the first before either is handled.
     */
    public PermissionDataInfo pendingDataInfo;

    /**
     * Posted on the main handler 15000 ms after each dialog launch; onDestroy removes it.
     */
    public Runnable timeoutRunnable = () -> {
        PermissionRequestState.closeActivity();
    };

    /**
     * Fallback for when every synchronous name source is empty: the continuity name is looked up
     * on a named background task, then control returns to the main handler before
     * startPermissionRequest starts an activity. If that name is also empty, the name of the
     * device's type code is used. The launch is skipped if the activity finished or was destroyed
     * while the lookup ran.
     */
    public final void requestPermissionAsync(final PermissionDataInfo dataInfo, final String deviceId) {
        Mirror.runNamedTask("asyncStartActivityForRequestPermission", () -> {
            String deviceDisplayName = LyraUtils.getContinuityDeviceName(deviceId);
            Mirror.getApp().getMainHandler().post(() -> {
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                String deviceName = deviceDisplayName;
                if (TextUtils.isEmpty(deviceName)) {
                    deviceName = IslandUtils.getDeviceTypeName(Mirror.getApp().getApplicationContext(), FusionUtils.getDeviceTypeCode(deviceId));
                }
                startPermissionRequest(dataInfo, deviceId, deviceName);
            });
        });
    }

    public final void markResultReceived() {
        resultReceived = true;
    }

    /**
     * Clears the requesting state and reports a denial if no result has been received yet.
     */
    public final void cancelPermissionRequest() {
        PermissionRequestState.clearRequesting();
        if (currentDataInfo != null && !resultReceived) {
            MirrorLogger.debug3(TAG, "CheckPermissionActivity! user cancel select permission!!!");
            // Code 1 is in reportPermissionResult's denial set, so a pad or car device may also be
            // disconnected here.
            reportPermissionResult(currentDataInfo.getDeviceId(), 1);
        }
    }

    /**
     * Decides whether code 1000 is sent to the device. Direct, legacy and heartbeat devices always
     * return true. Otherwise the result is true only for a device supporting remote, drop or input
     * whose DeviceStatus2 sets supportScreenPermissionPrompt; a missing status counts as false,
     * and a device with none of these capabilities returns false.
     */
    public final boolean canPromptPermission(String deviceId) {
        boolean supportRePrompt = false;
        if (!FusionUtils.isDirectDevice(deviceId) && !FusionUtils.isSupportLegacy(deviceId) &&
                !FusionUtils.isSupportHeartbeat(deviceId)) {
            if (FusionUtils.isSupportRemote(deviceId) || FusionUtils.isSupportDrop(deviceId)
                    || FusionUtils.isSupportInput(deviceId)) {
                DeviceStatus2 deviceStatus2 = RemoteDeviceStatusManager.getInstance().getDeviceStatus(deviceId);
                if (deviceStatus2 != null) {
                    supportRePrompt = deviceStatus2.supportScreenPermissionPrompt;
                }
                if (!supportRePrompt) {
                    MirrorLogger.debug3(TAG, deviceId + " not support receive permission prompting msg");
                }
            }
            return supportRePrompt;
        }
        return true;
    }

    /**
     * Sends the code to the device first, may drop the link for denial codes, and then informs
     * ScreenPermissionRequestController, which receives every code, granted or not.
     */
    public final void reportPermissionResult(String deviceId, int permission) {
        PermissionUtils.sendPermissionMessage(deviceId, permission);
        // denial results
        if (1 == permission
                || 3 == permission
                || 4 == permission
                || 5 == permission) {
            boolean isMirroring = SinkViewController.getInstance().isSinkViewConnected();
            boolean isMirroringInPad = MirrorController.getInstance().hasSubScreen();
            boolean isP2pChannelStatusOpen = P2pChannelStatus.getInstance().isChannelOpen(deviceId);
            // The link is torn down only when no sink view, sub screen or open P2P channel uses
            // it, and only for pad or car devices; for example, an active sink view keeps the link
            // for any denial.
            if (!isMirroring && !isMirroringInPad && !isP2pChannelStatusOpen) {
                MirrorLogger.debug3(TAG, "close p2p channel because permission denied");
                if (LyraUtils.isAndroidPadCarById(deviceId)) {
                    LyraManager.getInstance().disconnectDevice(deviceId);
                }
            }
        }
        ScreenPermissionRequestController.getInstance().onPermissionResult(deviceId, permission);
    }

    /**
     * Routes one request. A null request or an empty device id finishes at once. An exit request
     * marks the result received so onDestroy sends nothing. A state that is not denied is reported
     * unchanged. A denied state leads to a prompt once a display name is found, trying in order
     * the Lyra link if connected, the connection manager's device model, a cached name, and
     * finally the async lookup.
     */
    public final void handleDataInfo(final PermissionDataInfo dataInfo) {
        if (dataInfo == null) {
            MirrorLogger.debug3(TAG, "dataInfo is null.");
            finish();
            return;
        }

        if (dataInfo.getIsExit()) {
            MirrorLogger.debug3(TAG, "close permission activity.");
            markResultReceived();
            finish();
            return;
        }

        String deviceId = dataInfo.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.debug3(TAG, "deviceId empty, finish!!!");
            finish();
            return;
        }

        int permission = dataInfo.getCurrentPermissionState();
        if (PermissionUtils.isPermissionDenied(permission)) {
            String deviceDisplayName = null;
            LyraManager lyraManager = LyraManager.getInstance();
            if (lyraManager != null && lyraManager.isConnected()) {
                deviceDisplayName = LyraUtils.getDeviceDisplayName(deviceId);
                MirrorLogger.debug3(TAG, "get device name from lyraManager deviceDisplayName :" + deviceDisplayName);
            }
            if (TextUtils.isEmpty(deviceDisplayName)) {
                ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
                if (connectionManager != null) {
                    RemoteDevice remoteDevice = connectionManager.findTerminalById(deviceId);
                    if (remoteDevice != null) {
                        deviceDisplayName = remoteDevice.getModel();
                    }
                }
            }
            if (TextUtils.isEmpty(deviceDisplayName)) {
                deviceDisplayName = LyraUtils.getCachedDisplayName(deviceId);
                MirrorLogger.debug3(TAG, "tryGetDisplayNameFromCastService:" + deviceDisplayName);
            }
            // Every synchronous source was empty; the activity stays open while the name is
            // fetched.
            if (TextUtils.isEmpty(deviceDisplayName)) {
                MirrorLogger.debug3(TAG, "deviceDisplayName empty, asyncStartActivityForRequestPermission");
                requestPermissionAsync(dataInfo, deviceId);
                return;
            }

            startPermissionRequest(dataInfo, deviceId, deviceDisplayName);

        } else {
            MirrorLogger.debug3(TAG, "the current permission " + permission + " !!! finish!!!");
            reportPermissionResult(deviceId, permission);
            markResultReceived();
            finish();
        }
    }

    /**
     * Makes the queued request current with no result recorded, so a later destroy can report a
     * denial for it; onActivityResult calls this after a cancelled dialog.
     */
    public void processPendingIntent() {
        currentDataInfo = pendingDataInfo;
        pendingDataInfo = null;
        resultReceived = false;
        handleDataInfo(currentDataInfo);
    }

    /**
     * With the keyguard locked, wakes the screen and posts a notification naming the device. It
     * then builds the device-permission intent, starts it for result with code 123, re-arms the
     * 15000 ms timeout and sends code 1000 when canPromptPermission allows. If no activity handles
     * the intent, it reports code 1 and finishes.
     */
    public final void startPermissionRequest(final PermissionDataInfo dataInfo, final String deviceId,
                                         final String deviceDisplayName) {
        String appFrom = dataInfo.getAppName();
        MirrorLogger.debug3(TAG, "appFrom = " + appFrom);
        boolean isKeyguardLocked = Mirror.getMainService().getDeviceStatusManager().isKeyguardLocked();
        MirrorLogger.debug3(TAG, "isKeyguardLocked is " + isKeyguardLocked);
        if (isKeyguardLocked) {
            MirrorLogger.debug3(TAG, "wakeLock ");
            PowerManager.WakeLock wl = Mirror.getApp().getPowerManager().newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    getClass().getName());
            wl.acquire(1000);
            wl.release();

            CustomNotificationData notificationData = new CustomNotificationData();
            notificationData.setTitle(getString(R.string.permission_topview, deviceDisplayName));
            notificationData.setContent(getString(R.string.permission_concent));
            notificationData.setDeviceId(deviceId);
            NotificationUtils.showScreenPermissionNotification(Mirror.getApp(), notificationData);
        }

        // The first match wins: a device that is both pad and car gets 4, not 11; a device that
        // matches no type check gets 1 if it supports input and 2 otherwise.
        int deviceType = FusionUtils.isPadDevice(deviceId) ? 4 : FusionUtils.isDirectDevice(deviceId) ? 5
                : FusionUtils.isCarDevice(deviceId) ? 11 : FusionUtils.isWatchDevice(deviceId) ? 12
                : FusionUtils.isTvDevice(deviceId) ? 13 : FusionUtils.isSupportInput(deviceId) ? 1 : 2;
        Intent intent = new Intent("miui.intent.action.REQUEST_DEVICE_PERMISSIONS");
        String[] permissionsNames = {"com.miui.permission.SCREEN"};
        intent.putExtra("miui.intent.extra.REQUEST_PERMISSIONS_NAMES", permissionsNames);
        intent.putExtra("miui.intent.extra.DEVICE_UNIQUE_NAME", deviceId);
        intent.putExtra("miui.intent.extra.DEVICE_DISPLAY_NAME", deviceDisplayName);
        intent.putExtra("miui.intent.extra.DEVICE_TYPE", deviceType);
        intent.putExtra("miui.intent.extra.OWNER_PACKAGE", deviceDisplayName);
        String[] permissionsNamesDesc = {getString(R.string.check_permission_message, appFrom)};
        intent.putExtra("miui.intent.extra.REQUEST_PERMISSIONS_NAMES_DESC", permissionsNamesDesc);

        try {
            final int requestPermissionIGRID = 123;
            startActivityForResult(intent, requestPermissionIGRID, null);
            // The old timeout is removed before posting, so repeated launches keep a single
            // timeout set 15000 ms from the latest one.
            Mirror.getApp().getMainHandler().removeCallbacks(timeoutRunnable);
            Mirror.getApp().getMainHandler().postDelayed(timeoutRunnable, 15000);

            if (canPromptPermission(deviceId)) {
                PermissionUtils.sendPermissionMessage(deviceId, 1000);
            }
        } catch (ActivityNotFoundException exception) {
            MirrorLogger.debug3(TAG, "system screen permission provider can't find!!! PERMISSION_DENIED !!!");
            reportPermissionResult(deviceId, 1);
            markResultReceived();
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        PermissionRequestState.clearRequesting();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MirrorLogger.debug3(TAG, "onActivityResult");
        markResultReceived();

        if (requestCode != 123) {
            MirrorLogger.debug3(TAG, "requestCode not match finish!!!");
            reportPermissionResult(currentDataInfo.getDeviceId(), 1);
            finish();
            return;
        }
        if (data != null && resultCode != RESULT_CANCELED) {
            int[] granted = data.getIntArrayExtra("miui.intent.extra.REQUEST_PERMISSIONS_RESULTS");
            if (granted == null || granted.length == 0) {
                MirrorLogger.debug3(TAG, "granted is null or length 0 finish!!!");
                reportPermissionResult(currentDataInfo.getDeviceId(), 1);
                finish();
                return;
            }
            int permission = granted[0];
            if (!PermissionUtils.isPermissionGranted(permission)) {
                MirrorLogger.debug3(TAG, "Permission " + permission + " check failed！finish！");
                reportPermissionResult(currentDataInfo.getDeviceId(), permission);
                finish();
                return;
            }
            MirrorLogger.debug3(TAG, "The permission check is passed, the permission is " + permission + " , open the mirror!");
            reportPermissionResult(currentDataInfo.getDeviceId(), permission);
            MirrorLogger.debug3(TAG, "CheckPermissionActivity onActivityResult dataInfo:" + currentDataInfo);
            finish();
        } else {
            // onActivityResult after onNewIntent Activity,do the new Intent first
            MirrorLogger.debug3(TAG, "onActivityResult canceled");
            // Example: if current and pending both target device A, A gets no denial and the new
            // request takes over; if the pending one targets B, A gets code 1 first.
            if (pendingDataInfo == null || !TextUtils.equals(pendingDataInfo.getDeviceId(), currentDataInfo.getDeviceId())) {
                reportPermissionResult(currentDataInfo.getDeviceId(), 1);
            }
            if (pendingDataInfo != null) {
                MirrorLogger.debug3(TAG, "new intent caused cancel, process new intent");
                processPendingIntent();
                return;
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MirrorLogger.debug3(TAG, "CheckPermissionActivity start!!!" + this);
        // A missing extra gives null, which handleDataInfo treats by finishing.
        currentDataInfo = getIntent().getParcelableExtra("extra_key_data");
        MirrorLogger.debug3(TAG, "CheckPermissionActivity onCreate: dataInfo" + currentDataInfo);
        handleDataInfo(currentDataInfo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MirrorLogger.debug3(TAG, "onDestroy");
        // Sends a denial if this request never got an outcome, then drops the pending timeout.
        cancelPermissionRequest();
        Mirror.getApp().getMainHandler().removeCallbacks(timeoutRunnable);
        timeoutRunnable = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MirrorLogger.debug3(TAG, "onNewIntent:" + this);
        // The new request is only stored here; onActivityResult handles it once the running dialog
        // comes back cancelled.
        pendingDataInfo = intent.getParcelableExtra("extra_key_data");
    }

    @Override
    public void onStop() {
        super.onStop();
        MirrorLogger.debug3(TAG, "onStop");
        // For devices matching isSpecialDevice, the request is cancelled 1000 ms after stop if
        // desktop mode is then on and the activity is not finishing. The system dialog is also
        // closed through request code 123.
        if (DeviceUtils2.isSpecialDevice()) {
            Mirror.getApp().getMainHandler().postDelayed(() -> {
                if (!isFinishing() && DeviceStatusGenerator.hasDesktopMode()) {
                    MirrorLogger.debug3(TAG, "on folded");
                    cancelPermissionRequest();
                    finishActivity(123);
                    finish();
                }
            }, 1000);
        }
    }

}
