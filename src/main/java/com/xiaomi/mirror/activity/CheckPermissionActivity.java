/*
 * Brokers the system screen-sharing permission dialog for one remote device at a time. Static
 * factories pack a PermissionDataInfo into an intent under "extra_key_data"; onCreate reads it,
 * and checkAndRequestPermission validates it, resolves a display name and starts the system
 * request with code 123. onActivityResult reports the outcome to the remote device through
 * sendScreenPermissionMessage and, on a grant, starts a session chosen by device kind and data
 * type. A request arriving while the dialog is open waits in mPendingDataInfo. mResultReceived
 * tells onDestroy whether to report a silent exit as state 1.
 */
package com.xiaomi.mirror.activity;

import device.DeviceNameResolver;
import device.P2pChannelManager;

import device.FoldStateUtils;

import relaystate.RelayStateHelper;

import permission.CheckPermissionInfo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.connection.ConnectionManager;
import com.xiaomi.mirror.message.CommonMessageHandler;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.ScreenPermissionMessage;
import com.xiaomi.mirror.notification.CustomNotificationData;
import com.xiaomi.mirror.relay.RelayManager;
import com.xiaomi.mirror.sink.SinkManager;
import com.xiaomi.mirror.sink.SinkStatus;

import utils.ScreenDeviceUtils;
import utils.NotificationHelper;
import utils.PermissionStateHelper;
import utils.ScreenFoldHelper;

import miuix.appcompat.app.AppCompatActivity;

import session.ControlSessionLauncher;
import session.MirrorSessionStarter;

import analytics.AnalyticsReporter;

public class CheckPermissionActivity extends AppCompatActivity {
    private static final String TAG = "CheckPermissionActivity";

    /**
     * Process-wide record written by setCheckInfoByOpenFrom and updateCheckInfo and cleared on
     * every finish; closeCheckActivity only sends its close intent while this is non-null.
     */
    public static CheckPermissionInfo sCheckPermissionInfo;

    /**
     * Request currently being handled; set in onCreate and replaced by processPendingInfo.
     */
    public PermissionDataInfo mDataInfo;
    /**
     * Filled by onNewIntent; only the cancelled branch of onActivityResult picks it up.
     */
    public PermissionDataInfo mPendingDataInfo;
    /**
     * Set once an outcome has been reported, so handleUserCancel does not send a second state 1
     * for the same request.
     */
    public boolean mResultReceived = false;

    /**
     * Carries the full set of mirror fields and passes dataType through as given, whereas
     * createRequestIntent and createDeviceIntent fix it to 3 and 2.
     */
    public static Intent createMirrorIntent(String deviceId, String deviceDisplayName, String appFrom,
                                            int platform, String ownerPackage, boolean isAutoClose, int permissionState,
                                            boolean needConfirm, long timeStamp, int openForm,
                                            int sourceType, boolean isPCRelay, boolean isTrusted, int dataType) {
        Intent intent = new Intent();
        intent.setClass(Mirror.getContext(), CheckPermissionActivity.class);
        PermissionDataInfo dataInfo = new PermissionDataInfo.PermissionDataBuilder()
                .setDeviceId(deviceId)
                .setDeviceDisplayName(deviceDisplayName)
                .setPlatform(platform)
                .setAppFrom(appFrom)
                .setOwnerPackage(ownerPackage)
                .setAutoClose(isAutoClose)
                .setTimestamp(timeStamp)
                .setPermissionState(permissionState)
                .setNeedConfirm(needConfirm)
                .setOpenFrom(openForm)
                .setSourceType(sourceType)
                .setPcRelay(isPCRelay)
                .setTrusted(isTrusted)
                .setDataType(dataType)
                .build();
        intent.putExtra("extra_key_data", dataInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * With dataType fixed at 3, a grant in onActivityResult ends in ControlSessionLauncher.launch
     * unless the device is a TV, which is checked first.
     */
    public static Intent createRequestIntent(String deviceId, String deviceDisplayName, String appFrom, String ownerPackage,
                                             String permission, int permissionState, int mirrorReason,
                                             int openFrom, int sourceType, int displayMode,
                                             int mirrorMode, int relayStatus, int sessionType, boolean needConfirm) {
        Intent intent = new Intent();
        intent.setClass(Mirror.getContext(), CheckPermissionActivity.class);
        PermissionDataInfo dataInfo = new PermissionDataInfo.PermissionDataBuilder()
                .setDeviceId(deviceId)
                .setDeviceDisplayName(deviceDisplayName)
                .setAppFrom(appFrom)
                .setOwnerPackage(ownerPackage)
                .setPermissionName(permission)
                .setPermissionState(permissionState)
                .setOpenFrom(openFrom)
                .setSourceType(sourceType)
                .setMirrorReason(mirrorReason)
                .setDisplayMode(displayMode)
                .setMirrorMode(mirrorMode)
                .setRelayStatus(relayStatus)
                .setDataType(3)
                .setSessionType(sessionType)
                .setNeedConfirm(needConfirm)
                .build();
        intent.putExtra("extra_key_data", dataInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * With dataType fixed at 2, a grant leads to the PC start or resume, or to the generic mirror
     * start, unless the device is a TV.
     */
    public static Intent createDeviceIntent(String deviceId, String deviceDisplayName, String appFrom, String ownerPackage,
                                            String permission, int mirrorType, int permissionState) {
        Intent intent = new Intent();
        intent.setClass(Mirror.getContext(), CheckPermissionActivity.class);
        PermissionDataInfo dataInfo = new PermissionDataInfo.PermissionDataBuilder()
                .setDeviceId(deviceId)
                .setDeviceDisplayName(deviceDisplayName)
                .setAppFrom(appFrom)
                .setOwnerPackage(ownerPackage)
                .setPermissionName(permission)
                .setMirrorType(mirrorType)
                .setPermissionState(permissionState)
                .setDataType(2)
                .build();
        intent.putExtra("extra_key_data", dataInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Reads the stored state for the device and forwards it as a ScreenPermissionMessage.
     */
    public static void reportPermissionState(String deviceId) {
        int permState = PermissionStateHelper.getPermissionState(deviceId);
        sendScreenPermissionMessage(deviceId, permState);
    }

    public static void sendScreenPermissionMessage(String deviceId, int permState) {
        ScreenPermissionMessage screenPermissionMessage = new ScreenPermissionMessage();
        screenPermissionMessage.permissionState = permState;
        screenPermissionMessage.deviceId = deviceId;
        ScreenDeviceUtils.sendMessage(screenPermissionMessage, deviceId);
    }

    /**
     * Replaces any earlier record, so only the latest request's origin is kept.
     */
    public static void setCheckInfoByOpenFrom(String deviceId, int openForm) {
        MirrorLogger.debug(TAG, "updateCheckPermissionInfo openFrom " + openForm);
        sCheckPermissionInfo = new CheckPermissionInfo(deviceId, openForm);
    }

    public static void updateCheckInfo(String deviceId, boolean isPCRelay) {
        MirrorLogger.debug(TAG, "updateCheckPermissionInfo isPCRelay " + isPCRelay);
        sCheckPermissionInfo = new CheckPermissionInfo(deviceId, isPCRelay);
    }

    public static void clearCheckInfo() {
        MirrorLogger.debug(TAG, "clearCheckPermissionInfo");
        sCheckPermissionInfo = null;
    }

    /**
     * A new instance passes this close-only data through onCreate to checkAndRequestPermission,
     * which finishes on isClose. If the intent arrives through onNewIntent, it only waits in
     * mPendingDataInfo. The stored permission state is cleared in either case.
     */
    public static void closeCheckActivity() {
        if (null != sCheckPermissionInfo) {
            MirrorLogger.debug(TAG, "try to close CheckPermissionActivity");
            Intent intent = new Intent(Mirror.getContext(), CheckPermissionActivity.class);
            PermissionDataInfo dataInfo = new PermissionDataInfo.PermissionDataBuilder()
                    .setClose(true)
                    .build();
            intent.putExtra("extra_key_data", dataInfo);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Mirror.getContext().startActivity(intent);
        }
        PermissionStateHelper.clearPermissionState();
    }

    public static CheckPermissionInfo getCheckInfo() {
        MirrorLogger.debug(TAG, "getCheckPermissionInfo，sCheckPermissionInfo = " + sCheckPermissionInfo);
        return sCheckPermissionInfo;
    }

    /**
     * Same extra key and flags as the other factories, for a caller that has already built the
     * data.
     */
    public static Intent createIntent(PermissionDataInfo dataInfo) {
        Intent intent = new Intent();
        intent.setClass(Mirror.getContext(), CheckPermissionActivity.class);
        intent.putExtra("extra_key_data", dataInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public final void markResultReceived() {
        mResultReceived = true;
    }

    /**
     * Posted from onStop on foldable devices. If the device is folded one second later, a missing
     * result is reported as state 1 and the activity closes.
     */
    public final void finishIfFolded() {
        if (FoldStateUtils.isFolded()) {
            MirrorLogger.debug(TAG, "on folded");
            handleUserCancel();
            finish();
        }
    }

    /**
     * Always sends the state to the remote device first. For state 1, which the log below treats
     * as denied, it schedules the P2P channel to close after 5000 ms unless a sink is active or
     * running or the device is relayed. It also stops the relay when the request required one.
     * mDataInfo must be set for that branch.
     */
    public final void updatePermissionState(String deviceId, int state) {
        sendScreenPermissionMessage(deviceId, state);
        if (1 == state) {
            boolean stateMirror = SinkStatus.getInstance().isSinkActive();
            boolean isSinkRunning = SinkManager.getInstance().isSinkRunning();
            boolean isRelayed = RelayStateHelper.getInstance().isRelayed(deviceId);
            if (!stateMirror && !isSinkRunning && !isRelayed) {
                MirrorLogger.debug(TAG, "close p2p channel because permission denied");
                P2pChannelManager.getInstance().getChannel().scheduleClose(deviceId, 5000L);
            }

            if (mDataInfo.isRelayRequired()) {
                RelayManager.getInstance().stopRelay(deviceId);
            }
        }
    }

    /**
     * Passes the current request's fields straight to MirrorSessionStarter.start.
     */
    public void startMirrorSession() {
        MirrorSessionStarter.start(mDataInfo.getPermissionName(), mDataInfo.getDeviceId(),
                mDataInfo.getDisplayMode(), mDataInfo.getOwnerPackage(),
                mDataInfo.getMirrorReason(), mDataInfo.isPcRelay(),
                mDataInfo.getOpenFrom(), mDataInfo.getSourceType(),
                mDataInfo.getPlatform(), mDataInfo.getTimestamp(),
                mDataInfo.isNeedConfirm());
    }

    /**
     * Gate checks run in order, and each failure ends the activity: null data, a close request, an
     * empty device id, an invalid stored permission, and no resolvable display name. The name
     * comes from the P2P resolver when that channel is enabled, falling back to
     * ConnectionManager's device info.
     */
    public final void checkAndRequestPermission(PermissionDataInfo dataInfo) {
        if (dataInfo == null) {
            MirrorLogger.debug(TAG, "dataInfo is null.");
            finish();
            return;
        }
        if (dataInfo.isClose()) {
            MirrorLogger.debug(TAG, "close permission activity.");
            finish();
            return;
        }
        String deviceId = dataInfo.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.debug(TAG, "deviceId empty, finish!!!");
            finish();
            return;
        }
        int oldPerm = dataInfo.getPermissionState();
        // Marking the result here keeps onDestroy from reporting state 1 a second time.
        if (!PermissionStateHelper.isPermissionValid(oldPerm)) {
            MirrorLogger.debug(TAG, "the current permission " + oldPerm
                    + " !!! finish!!!");
            updatePermissionState(deviceId, 1);
            markResultReceived();
            finish();
            return;
        }

        String deviceDisplayName = null;
        P2pChannelManager p2pChannelManager = P2pChannelManager.getInstance();
        if (p2pChannelManager != null && p2pChannelManager.isEnabled()) {
            deviceDisplayName = DeviceNameResolver.resolveName(deviceId);
        }

        if (TextUtils.isEmpty(deviceDisplayName)) {
            ConnectionManager connectionManager = ConnectionManager.getInstance();
            if (connectionManager != null) {
                RemoteDeviceInfo remoteDeviceInfo = connectionManager.getDeviceInfo(deviceId);
                if (remoteDeviceInfo != null) {
                    deviceDisplayName = remoteDeviceInfo.getName();
                }
            }
        }

        // This exit does not mark a result, so onDestroy's handleUserCancel reports state 1 for
        // the device.
        if (TextUtils.isEmpty(deviceDisplayName)) {
            MirrorLogger.debug(TAG, "deviceDisplayName empty, finish!!!");
            finish();
            return;
        }

        final String appFrom = dataInfo.getAppFrom();
        MirrorLogger.debug(TAG, "appFrom = " + appFrom);

        boolean keyguardLocked = Mirror.getMainService().getDeviceStatusManager().isKeyguardLocked();
        MirrorLogger.debug(TAG, "isKeyguardLocked is " + keyguardLocked);

        // The wake lock only turns the screen on: it is taken with a 1000 ms timeout and released
        // at once. A notification naming the device is posted while the keyguard is up.
        if (keyguardLocked) {
            MirrorLogger.debug(TAG, "wakeLock ");
            PowerManager.WakeLock wakeLock = Mirror.getContext().getPowerManager().newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
            wakeLock.acquire(1000);
            wakeLock.release();
            //当有新的请求，手机锁屏时，显示通知
            CustomNotificationData customNotificationData = new CustomNotificationData();
            customNotificationData.setTickerText(getString(R.string.custom_notification_ticker_text, deviceDisplayName));
            customNotificationData.setContentTitle(getString(R.string.custom_notification_content_title));
            customNotificationData.setDeviceId(deviceId);
            NotificationHelper.send(Mirror.getContext(), customNotificationData);
        }

        // PC is tested before TV; e.g. a device that is neither gets type 2.
        int mirrorType;
        if (ScreenDeviceUtils.isPcDevice(deviceId)) {
            mirrorType = 4;
        } else if (ScreenDeviceUtils.isTvDevice(deviceId)) {
            mirrorType = 5;
        } else {
            mirrorType = 2;
        }
        // Asks the system for one screen permission, with a description that names the requesting
        // app.
        Intent intent = new Intent("miui.intent.action.REQUEST_DEVICE_PERMISSIONS");
        String[] permissions = new String[1];
        permissions[0] = "com.miui.permission.SCREEN";
        intent.putExtra("miui.intent.extra.REQUEST_PERMISSIONS_NAMES", permissions);
        intent.putExtra("miui.intent.extra.DEVICE_UNIQUE_NAME", deviceId);
        intent.putExtra("miui.intent.extra.DEVICE_DISPLAY_NAME", deviceDisplayName);
        intent.putExtra("miui.intent.extra.DEVICE_TYPE", mirrorType);
        intent.putExtra("miui.intent.extra.OWNER_PACKAGE", deviceDisplayName);

        String[] permissionDesc = new String[1];
        permissionDesc[0] = getString(R.string.permission_description, appFrom);
        intent.putExtra("miui.intent.extra.REQUEST_PERMISSIONS_NAMES_DESC", permissionDesc);
        try {
            // Code 123 is what onActivityResult matches. TV devices additionally get state 1000
            // reported right after the dialog is launched.
            startActivityForResult(intent, 123, null);
            if (ScreenDeviceUtils.isTvDevice(deviceId)) {
                updatePermissionState(deviceId, 1000);
            }
        } catch (ActivityNotFoundException e) {
            MirrorLogger.debug(TAG, "system screen permission provider can't find!!! PERMISSION_DENIED !!!");
            updatePermissionState(deviceId, 1);
            markResultReceived();
            finish();
        }
    }

    /**
     * Makes the pending request current and runs the checks again, which open a new system dialog
     * in this same activity.
     */
    public void processPendingInfo() {
        mDataInfo = mPendingDataInfo;
        mPendingDataInfo = null;
        checkAndRequestPermission(mDataInfo);
    }

    /**
     * Every path through finish also drops the static check info.
     */
    @Override
    public void finish() {
        super.finish();
        clearCheckInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MirrorLogger.debug(TAG, "onActivityResult");
        markResultReceived();
        // A foreign request code is reported as state 1.
        if (requestCode != 123) {
            MirrorLogger.debug(TAG, "requestCode not match finish!!!");
            updatePermissionState(mDataInfo.getDeviceId(), 1);
            finish();
            return;
        }
        // The same-device test avoids sending a denied state when the next request is for that
        // same device; e.g. current and pending are both device A, so nothing is sent for A here.
        if (data == null || resultCode == Activity.RESULT_CANCELED) {
            MirrorLogger.debug(TAG, "onActivityResult canceled");
            // a pending request for the same device takes over, so the denied state is not sent
            if (mPendingDataInfo == null || !TextUtils.equals(mPendingDataInfo.getDeviceId(), mDataInfo.getDeviceId())) {
                updatePermissionState(mDataInfo.getDeviceId(), 1);
            }
            // Only dataType 1 resets this device's relay status to -1 and reports the refusal to
            // analytics.
            if (mDataInfo.getDataType() == 1) {
                RelayManager.getInstance().setRelayStatus(mDataInfo.getDeviceId(), -1);
                AnalyticsReporter.report(mDataInfo.getDeviceId(), "cta", false, "onActivityResult Canceled");
            }
            // With a pending request the activity stays open and handles it; otherwise it closes.
            if (mPendingDataInfo != null) {
                MirrorLogger.debug(TAG, "new intent caused cancel, process new intent");
                processPendingInfo();
            } else {
                finish();
            }
            return;
        }
        // Only one permission was requested, so only the first result is used.
        int[] granted = data.getIntArrayExtra("miui.intent.extra.REQUEST_PERMISSIONS_RESULTS");
        if (granted == null || granted.length == 0) {
            MirrorLogger.debug(TAG, "granted is null or length 0 finish!!!");
            updatePermissionState(mDataInfo.getDeviceId(), 1);
            finish();
            return;
        }
        int payWoodPermission = granted[0];
        // A refusal is reported with the raw result value rather than 1. Because the result is
        // already marked, onDestroy adds nothing.
        if (!PermissionStateHelper.isPermissionGranted(payWoodPermission)) {//权限检查失败
            MirrorLogger.debug(TAG, "Permission " + payWoodPermission + " check failed！finish！");
            updatePermissionState(mDataInfo.getDeviceId(), payWoodPermission);
            finish();
            if (mDataInfo.getDataType() == 1) {
                RelayManager.getInstance().setRelayStatus(mDataInfo.getDeviceId(), -1);
                AnalyticsReporter.report(mDataInfo.getDeviceId(), "cta", false, "Permission Denied");
            }
        } else {//权限检查通过
            MirrorLogger.debug(TAG, "The permission check is passed, the permission is "
                    + payWoodPermission + " , open the mirror!");
            updatePermissionState(mDataInfo.getDeviceId(), payWoodPermission);

            MirrorLogger.debug(TAG, "CheckPermissionActivity onActivityResult dataInfo:" + mDataInfo);

            // The TV check comes before the dataType checks: a TV always gets startMirrorSession.
            // Otherwise 4 sends an open-app message, 2 goes to the PC or generic start, 1 also
            // reports success to analytics, and any other type launches a control session.
            if (ScreenDeviceUtils.isTvDevice(mDataInfo.getDeviceId())) {
                startMirrorSession();
            } else if (mDataInfo.getDataType() == 4) {
                ScreenActionMessage message = ScreenActionMessage.generateOpenOutBoundAPPMsg(mDataInfo.getOwnerPackage());
                CommonMessageHandler.handleMessage("CheckPermissionActivity", mDataInfo.getDeviceId(), message, mDataInfo.getMirrorReason());
            } else if (mDataInfo.getDataType() == 2) {
                P2pChannelManager p2pChannelManager = P2pChannelManager.getInstance();
                if (p2pChannelManager != null && p2pChannelManager.isEnabled()) {
                    // Logging only; the routing below does not use it.
                    MirrorLogger.debug(TAG, "CheckPermissionActivity onActivityResult deviceInfo:"
                            + p2pChannelManager.getDeviceInfo(mDataInfo.getDeviceId()).getDisplayName(mDataInfo.getDeviceId()));
                }
                if (ScreenDeviceUtils.isPcDevice(mDataInfo.getDeviceId())) {
                    // A PC that is already relaying is resumed; otherwise a fresh session starts
                    // with the request's mirror mode and relay status.
                    if (RelayManager.getInstance().isRelaying(mDataInfo.getDeviceId())) {
                        MirrorSessionStarter.resume();
                    } else {
                        MirrorSessionStarter.startForDevice(mDataInfo.getPermissionName(), mDataInfo.getDeviceId(),
                                mDataInfo.getOwnerPackage(), mDataInfo.getMirrorMode(), mDataInfo.getRelayStatus());
                    }
                } else {
                    startMirrorSession();
                }
            } else if (mDataInfo.getDataType() == 1) {
                AnalyticsReporter.report(mDataInfo.getDeviceId(), "cta", true, "");
                startMirrorSession();
            } else {
                ControlSessionLauncher.launch(mDataInfo.getSessionKey(), mDataInfo.getDeviceId(),
                        mDataInfo.getOwnerPackage(), mDataInfo.getOpenFrom(),
                        mDataInfo.getSourceType(), mDataInfo.getEnvironmentCode(),
                        mDataInfo.getDeviceDisplayName(), mDataInfo.isTrusted(),
                        mDataInfo.getMirrorType());
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MirrorLogger.debug(TAG, "CheckPermissionActivity start!!!" + this);
        Intent intent = getIntent();
        // A missing extra yields null, which checkAndRequestPermission handles by finishing.
        mDataInfo = intent.getParcelableExtra("extra_key_data");
        MirrorLogger.debug(TAG, "CheckPermissionActivity onCreate: dataInfo" + mDataInfo);
        checkAndRequestPermission(mDataInfo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MirrorLogger.debug(TAG, "onDestroy");
        // Runs on every exit, so a request closed without an outcome is still reported as state 1.
        handleUserCancel();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MirrorLogger.debug(TAG, "onNewIntent:" + this);
        // Only stored here; the running dialog's cancellation is what brings it into play.
        mPendingDataInfo = intent.getParcelableExtra("extra_key_data");
    }

    @Override
    public void onStop() {
        super.onStop();
        MirrorLogger.debug(TAG, "onStop");
        if (ScreenFoldHelper.isFoldDevice()) {
            // The delay gives the fold state time to settle before finishIfFolded reads it.
            Mirror.getContext().getMainHandler().postDelayed(this::finishIfFolded, 1000);
        }
    }

    /**
     * Clears the static info even when there is no request. For dataType 1 it resets relay status
     * to -1 for all devices, not just this one, and then reports state 1.
     */
    public final void handleUserCancel() {
        clearCheckInfo();
        if (mDataInfo == null) {
            return;
        }
        if (!mResultReceived) {
            MirrorLogger.debug(TAG, "CheckPermissionActivity! user cancel select permission!!!");
            if (mDataInfo.getDataType() == 1) {
                RelayManager.getInstance().setRelayStatusForAll(-1);
            }
            updatePermissionState(mDataInfo.getDeviceId(), 1);
        }
    }
}
