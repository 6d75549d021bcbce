/*
 * Serves as one shared entry point for device and mirroring queries and commands: it lists and
 * describes nearby devices, opens or closes mirror displays, sends apps and broadcasts to other
 * devices, and forwards app relay data. Most methods read state from the connection, display and
 * sink controllers, then hand the work to relay or desktop helpers, returning int codes where
 * negative values mean the request was refused. Several entry points drop repeated taps by
 * comparing the current time with a per-action timestamp field and rejecting calls that arrive
 * within 500 ms of the last accepted one. A list of connection callbacks is created lazily under
 * callbackLock, together with a group listener and a session reference; releaseCallbacks tears all
 * three down after a qualifying member update or when the last callback goes away. Package info is
 * fetched from a peer by sending a request message and blocking on a latch for up to ten seconds.
 */
package com.xiaomi.mirror;

import app.share.SharePcController;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.GroupListener;
import com.xiaomi.mirror.connection.TerminalGroup;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManager;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.PackageInfoRequestMessage;
import com.xiaomi.mirror.message.PackageInfoResponseMessage;
import com.xiaomi.mirror.message.RemoteBroadcastMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.proto.RemotePackageManager;
import com.xiaomi.mirror.relay.MirrorDesktopHelper;
import com.xiaomi.mirror.relay.MirrorDisplayHelper;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.relay.RelayCallbackAdapter;
import com.xiaomi.mirror.relay.RelayIconHelper;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import miui.os.Build;

import app.lyra2.LyraServiceManager;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.DragDropUtils;
import app.mirror.util.FusionUtils;
import app.mirror.util.MiscUtils;
import app.mirror.util.MultiUserUtils;
import app.mirror.util.RandomUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import app.mirror.util.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import app.common.ReportUtils;
import app.common.SettingsUtils;
import app.common.WifiOpenController;

import car.CarAdapter;
import car.cast.DeviceInfoCache;
import car.config.CarCloudConfig;

import mirror.display.DisplayManagerImpl;
import mirror.display.TaskStackManager;

import app.message3.DeviceStatus2;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.message3.RemoteDeviceStatusManager;

import app.lyra.MessageSender;
import app.report.MiReportUtils;
import app.support.AppSupportUtils;
import business.BaseBusiness;
import cast.control.RemoteChannelRegistry;
import cast.control.DeviceRegistry;
import loadfile.LoadFileLocalHelper;
import drariro.setting.SettingHelper;
import synergy.helper.SynergyPcHelper;
import tracking2.PointTracker;

/**
 * Reached only through getInstance; the instance fields are the tap timestamps and the callback
 * registration state that the methods below share.
 */
public class SynergySdkHelper {
    private static final String TAG = "SynergySdkHelper";

    /**
     * Caps how many entries getDeviceList returns; with six supported trusted devices, only the
     * last four are kept.
     */
    private static final int MAX_DISPLAY_COUNT = 4;

    /**
     * Returned by sendAppToRemoteDevice when the target terminal's p2pStatus is not between 0 and
     * 4.
     */
    private static final int ERROR_FOR_TERMINAL_NORMAL = -100;
    /**
     * Returned when the target is not a direct device and the display manager refuses either more
     * screens or more sub screens.
     */
    private static final int ERROR_FOR_MAX_DISPLAY_COUNT = -10;
    /**
     * Returned as soon as relay is disabled on a tablet build, before any other check runs.
     */
    private static final int ERROR_FOR_PHONE_CAST_TO_PAD = -11;
    /**
     * Returned when the local terminal's p2pStatus is 1, after the toast is shown.
     */
    private static final int ERROR_FOR_TERMINAL_BUSY = -101;
    /**
     * Returned when the target terminal's p2pStatus is 3.
     */
    private static final int ERROR_FOR_TERMINAL_TRANSFER_FILE = -103;
    /**
     * Returned when the target terminal's p2pStatus is 4.
     */
    private static final int ERROR_FOR_TERMINAL_EXIT_GROUP = -104;
    /**
     * Returned when no terminal matches the id and DeviceRegistry has no channel binding for it.
     */
    private static final int ERROR_FOR_DEVICE = -5;

    /**
     * 用于限制点击过快。
     */
    private long lastStartClickTime;
    /**
     * Wall-clock time of the last accepted openRemoteDeviceMirror call; another call within 500 ms
     * returns -2 and does not move this value.
     */
    private long lastOpenClickTime;
    /**
     * Read together with lastRelayDeviceId, so a relay tap is dropped only when it is for the same
     * device and within 500 ms.
     */
    private long lastRelayClickTime;
    /**
     * Uses elapsedRealtime, not wall-clock time, so clock changes do not affect it; starting at 0
     * lets the first icon click through once more than 500 ms have passed since boot.
     */
    private long lastMirrorClickTime = 0;
    private String lastRelayDeviceId;

    /**
     * Null until registerCallback first succeeds, and reset to null by releaseCallbacks;
     * isRegistered reports exactly whether it is set. Every access goes through callbackLock.
     */
    private RemoteCallbackList callbacks;
    /**
     * Session obtained for the leader terminal when the callback list is created, held while
     * callbacks are registered, and released in releaseCallbacks.
     */
    private AdvConnectionReference connectionHolder;

    /**
     * Serializes binder-thread register and unregister calls with listener events and callback
     * deaths, all of which may create or release the callback state.
     */
    private final Object callbackLock = new Object();

    /**
     * Added to the connection manager when the callback list is created and removed in
     * releaseCallbacks; the joined, local-changed and exited events are ignored, and only member
     * updates do anything.
     */
    private final GroupListener listener = new GroupListener() {
        @Override
        public void onTerminalJoined(TerminalGroup group, Terminal terminal) {
        }

        @Override
        public void onGroupJoined(TerminalGroup group) {
        }

        @Override
        public void onLocalChanged(MirrorCallbackExt link, Terminal terminal) {
        }

        @Override
        public void onGroupMemberUpdated(int type, TerminalGroup from, Terminal sender) {
            // Only an update of type 3 from a sender without the secondary flag counts; each
            // registered client then receives onConnected exactly once before the whole
            // registration is discarded.
            if (type == 3 && !sender.hasSecondaryFlag()) {
                synchronized (callbackLock) {
                    if (callbacks != null) {
                        // beginBroadcast returns the number of registered callbacks, so the loop
                        // walks indexes count-1 down to 0, and it must be paired with the
                        // finishBroadcast call below.
                        for (int i = callbacks.beginBroadcast() - 1; i >= 0; --i) {
                            // A RemoteException from one client is swallowed so the remaining
                            // clients are still notified.
                            try {
                                IMirrorAdvConnectionCallback callback =
                                        (IMirrorAdvConnectionCallback)callbacks.getBroadcastItem(i);
                                callback.onConnected();
                            } catch (RemoteException e) {
                            }
                        }
                        callbacks.finishBroadcast();
                    }
                    // Runs while callbackLock is still held; it kills the list and removes this
                    // listener, so the next registerCallback starts a fresh registration with a
                    // new session.
                    releaseCallbacks();
                }
            }
        }

        @Override
        public void onGroupExited(TerminalGroup group) {
        }
    };

    /**
     * Initialization-on-demand holder: the instance is built once, on the first getInstance call,
     * under the JVM's class initialization lock.
     */
    private static class SingletonHolder {
        private static final SynergySdkHelper INSTANCE = new SynergySdkHelper();

        private static SynergySdkHelper getInstance() {
            return INSTANCE;
        }
    }

    public static SynergySdkHelper getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Both status flags 2 and 3 must be reported for the id; if either is missing, or the id is
     * unknown to the status manager, the result is false.
     */
    public boolean isSupportedDevice(String deviceId) {
        boolean hasPCFeat = RemoteDeviceStatusManager.getInstance().hasStatus(deviceId, 2);
        boolean hasPadFeat = RemoteDeviceStatusManager.getInstance().hasStatus(deviceId, 3);
        return hasPCFeat && hasPadFeat;
    }

    /**
     * For the "AndroidPadCar" platform (matched case-insensitively), and only while a relay
     * terminal exists, the car cloud config decides. Otherwise sub-screen support decides, and
     * apps flagged as special full-screen also need relay to be enabled on the local helper.
     */
    public boolean isAppRelayable(String deviceId, String platform) {
        boolean isCarPC = "AndroidPadCar".equalsIgnoreCase(platform);
        if (isCarPC && ConnectionManagerImpl.getInstance() != null &&
                ConnectionManagerImpl.getInstance().findRelayTerminal() != null) {
            return DeviceUtils2.alwaysSupported() && CarCloudConfig.getInstance()
                    .isSupportCarSubScreen(deviceId);
        }
        boolean result = DeviceUtils2.alwaysSupported() && AppSupportUtils
                .isSupportSubScreen(deviceId);
        if (result && AppSupportUtils.isSpecialFullScreenApp(deviceId)) {
            return RelayAppLocalHelper.getInstance().isRelayEnabled();
        }
        return result;
    }

    /**
     * Only a local Android pad can answer true. For example, if the local-net or advanced-PC
     * terminal found is an Android phone on port 30000, which is below 30720, the method returns
     * false before logging; otherwise the answer is whether the package is currently relayed.
     */
    public boolean canSendAppToPhone(String pkgName) {
        boolean result = false;
        if (Terminal.local().isAndroidPad()) {
            Terminal terminal = ConnectionManagerImpl.getInstance()
                    .findTerminal(ConnectionManagerImpl.IS_LOCAL_NET_TERMINAL
                            .or(ConnectionManagerImpl.IS_ADV_PC_TERMINAL));
            if (terminal != null && terminal.isAndroidPhone()
                    && terminal.port < 30720) {
                return false;
            }
            result = RelayAppLocalHelper.getInstance().isPackageRelayed(pkgName);
        }
        MirrorLogger.debug3(TAG, "isSupportSendAppToPhone " + result);
        return result;
    }

    public boolean isSinkEnabled() {
        return ConnectionHelper.getInstance().hasOtherConnectedDevice();
    }

    public void stopRelay() {
        RelayIconHelper.getInstance().notifyUpdateIcon();
    }

    /**
     * Turns a received remote broadcast into a local one. The casts mean the device passed in must
     * be a Terminal.
     */
    public void dispatchRemoteBroadcast(RemoteDevice terminal, RemoteBroadcastMessage message) {
        if (terminal == null) {
            MirrorLogger.warn3(TAG, "terminal is null.");
            return;
        }
        // Lyra terminals are identified by getId, others by getTerminalId; this id becomes the
        // first half of the intent identifier.
        String senderDeviceId
                = ((Terminal) terminal).isLyra() ? terminal.getId() : ((Terminal)terminal).getTerminalId();
        String senderPackageName = message.getSender();
        final Intent broadcastIntent = message.getIntent();
        MirrorLogger.info3(TAG, "onReceiveRemoteBroadcast intent.getAction() = " + broadcastIntent
                .getAction());
        // The identifier uses the "deviceId/packageName" form that sendRemoteBroadcast builds on
        // the sending side, so receivers can tell where the intent came from.
        broadcastIntent.setIdentifier(senderDeviceId + "/" + senderPackageName);
        // All URI grant flags are cleared, so an intent that arrives from another device carries
        // no URI permission grants into this device.
        broadcastIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // Delivered only to local receivers that hold this permission.
        Mirror.getApp().sendBroadcast(broadcastIntent, "com.xiaomi.mirror.permission.RECEIVE_REMOTE_BROADCAST");
    }

    /**
     * Returns -1 for an empty id, -2 for a repeat within 500 ms, and otherwise the result of
     * openDeviceMirror with isValidRemote set to true.
     */
    public int openRemoteDeviceMirror(String deviceId, int ref) {
        MirrorLogger.debug3(TAG, "openRemoteDeviceMirror, deviceId=" + deviceId);
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.debug3(TAG, "openRemoteDeviceMirror device not found");
            if (FusionUtils.isSupportRemote(deviceId)) {
                MiReportUtils.reportFunctionEnableStatus("\u5931\u8d25", "DeviceId Is Empty",
                        MiReportUtils.describeRef(ref),
                        DisplayManagerImpl.getInstance().getRemoteTerminalId());
            }
            return -1;
        }
        long now = System.currentTimeMillis();
        // Math.abs makes the check symmetric, so a clock that moved backwards also counts. For
        // example, last=1000 and now=1300 give 300 < 500, so the call returns -2.
        if (Math.abs(lastOpenClickTime - now) < 500) {
            MirrorLogger.debug3(TAG, "openRemoteDeviceMirror double click.");
            return -2;
        }
        lastOpenClickTime = now;
        // The trace point is started only after a call passes the tap guard, so the steps that
        // doOpenDeviceMirror records later belong to this attempt.
        PointTracker.getInstance().startPoint(deviceId, ref);
        return openDeviceMirror(deviceId, ref);
    }

    /**
     * The terminal is looked up by device name, and opening uses ref 16 with custom passed as
     * isValidRemote. A local p2pStatus of 1 or 6 shows a toast and returns -1; if no terminal is
     * found, a null id reaches doOpenDeviceMirror, which reports and returns -1.
     */
    public int openRemoteDeviceMirrorByMac(String deviceName, boolean custom) {
        MirrorLogger.debug3(TAG, "openRemoteDeviceMirror, btMac=" + deviceName);
        int p2pStatus = ConnectionManagerImpl.getInstance().getLocalTerminal()
                .getExtraInt("p2pStatus", 0);
        if (p2pStatus == 1 || p2pStatus == 6) {
            ToastUtils.showToastResId(R.string.alreadyTransfering);
            return -1;
        }
        Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalByDeviceName(deviceName);
        if (terminal != null) {
            // Blocks the calling thread on the terminal's bindings, with an argument of 3000,
            // before opening starts.
            terminal.getBindings().await(3000);
        }
        return doOpenDeviceMirror(terminal != null ? terminal.getId() : null, 16, custom);
    }

    /**
     * The id parameter is matched against terminal models, not ids. A local p2pStatus of 1 or 6
     * stops the call with a toast, as does an unknown terminal or a missing top activity on the
     * default display.
     */
    int sendTopActivityToDevice(String terminalId) {
        int p2pStatus = ConnectionManagerImpl.getInstance().getLocalTerminal()
                .getExtraInt("p2pStatus", 0);
        if (p2pStatus == 1 || p2pStatus == 6) {
            ToastUtils.showToastResId(R.string.alreadyTransfering);
            return -1;
        }
        RemoteDevice terminal = ConnectionManagerImpl.getInstance().findTerminalByModel(terminalId);
        if (terminal == null) {
            ToastUtils.showLongToastResId(R.string.toast_remote_app_not_exist);
            MirrorLogger.error3(TAG, "terminal is null, return!");
            return -1;
        }
        MirrorLogger.debug3(TAG, "terminal id:" + terminal.getId() + ", display name:" + terminal.model);
        ComponentName top = SystemUtils.getTopActivity(Display.DEFAULT_DISPLAY);
        if (top == null) {
            MirrorLogger.error3(TAG, "get top activity error!");
            return -1;
        }
        MirrorLogger.debug3(TAG, "top activity:" + top.getPackageName() + ", name:" + top.getClassName());
        // Apps that the car cloud config supports on a sub screen are sent as a task through
        // sendAppToRemoteDevice with relay disabled; on a tablet build that path returns
        // ERROR_FOR_PHONE_CAST_TO_PAD.
        if (CarCloudConfig.getInstance().isSupportCarSubScreen(top.getPackageName())) {
            int taskId = SystemUtils.getAppTaskId(Display.DEFAULT_DISPLAY, top.getPackageName());
            SynergySdkHelper helper = getInstance();
            String identity = terminal.getId();
            return helper.sendAppToRemoteDevice(identity, taskId, Display.DEFAULT_DISPLAY,
                    top.getPackageName(), true);
        } else {
            // For other apps, only a simple event 33 is sent to the terminal over the p2p channel,
            // and 0 just means the message was handed off.
            SimpleEventMessage eventMessage = new SimpleEventMessage();
            eventMessage.event = 33;
            FusionUtils.sendMessageByP2pWithChannel(eventMessage, terminal.getId(), false);
            return 0;
        }
    }

    /**
     * Delegates straight to the desktop helper's exit.
     */
    public void stopRelayMirror() {
        MirrorDesktopHelper.getInstance().exitDesktop();
    }

    /**
     * Synchronized on the instance, so concurrent clicks are handled one at a time. An empty id is
     * resolved only for the disabled-device check and the trace; performIconClick and the
     * display-ready check still receive the caller's deviceId.
     */
    public synchronized void performMirrorDeviceIconClick(String deviceId) {
        MirrorLogger.debug3(TAG, "performMirrorDeviceIconClick:" + deviceId);
        String id = deviceId;
        if (TextUtils.isEmpty(id)) {
            id = MirrorDesktopHelper.resolveDeviceId(deviceId);
            MirrorLogger.debug3(TAG, "get valid deviceId:" + id);
        }
        if (MirrorDesktopHelper.getInstance().isDeviceDisabled(id)) {
            MirrorLogger.warn3(TAG, "performMirrorDeviceIconClick phone:" + id + " is connected with car.");
            ToastUtils.showToastResId(R.string.device_connected_with_car);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // The timestamp moves only when a click is accepted. Clicks at 1000, 1300 and 1600 give:
        // the second is rejected (300), and the third is accepted (600 > 500).
        if (now - lastMirrorClickTime > 500) {
            // A new trace starts when the sink view is hidden, or when a different, non-empty
            // device is asked for than the one the sink view already shows.
            if (!SinkViewController.getInstance().isSinkViewVisible() ||
                    (!TextUtils.isEmpty(deviceId)
                            && !TextUtils.equals(deviceId, SinkViewController.getInstance().getSinkDeviceId()))) {
                PointTracker.getInstance().startPoint(id, 12);
            }
            // Passes ref 0 when the device's display is not ready yet and ref 12 when it is ready.
            MirrorDesktopHelper.getInstance().performIconClick(deviceId,
                    !DisplayManagerImpl.getInstance().isDisplayReady(deviceId, 0) ? 0 : 12);
            lastMirrorClickTime = now;
        } else {
            MirrorLogger.error3(TAG, "The current click is too fast, skip this operation.");
        }
    }

    /**
     * The guard is per device: tapping device A and then device B within 500 ms lets both through,
     * and each accepted tap updates both fields.
     */
    public void relayIconClick(String deviceId) {
        long now = System.currentTimeMillis();
        if (TextUtils.equals(deviceId, lastRelayDeviceId) && Math.abs(lastRelayClickTime - now) < 500) {
            MirrorLogger.debug3(TAG, "relayIconClick double click.");
            return;
        }
        lastRelayClickTime = now;
        lastRelayDeviceId = deviceId;
        RelayIconHelper.getInstance().performIconClick(deviceId);
    }

    /**
     * Returns the first trusted device whose status is either unknown or reports desktop and
     * multi-user on with the screen not folded. If none qualifies, it falls back to the PC group
     * terminal; the result may be null.
     */
    public RemoteDeviceInfo queryEarlierDiscoveredAndOpenDevice() {
        RemoteDeviceInfo deviceInfo = null;
        boolean carConnected = CarAdapter.isCarConnected();
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isConnected()) {
            List<TrustedDeviceInfo> deviceList
                    = MirrorDesktopHelper.getInstance().getTrustedDevices();
            DeviceStatus2 deviceStatus;
            for (TrustedDeviceInfo device : deviceList) {
                deviceStatus = RemoteDeviceStatusManager.getInstance().getDeviceStatus(device.e());
                // A device with no recorded status is treated as eligible, not skipped.
                if (deviceStatus == null || (deviceStatus.desktopStatus &&
                        deviceStatus.multiUserStatus &&
                        !deviceStatus.screenFoldStatus)) {
                    deviceInfo = LyraUtils.buildRemoteDeviceInfo(device, carConnected);
                    break;
                }
            }
        }
        if (deviceInfo == null) {
            RemoteDevice terminal = ConnectionManagerImpl.getInstance().findPcGroupTerminal();
            if (terminal != null) {
                deviceInfo = queryRemoteDevice(terminal.getId());
            }
        }
        if (deviceInfo != null) {
            MirrorLogger.info3(TAG, "queryEarlierDiscoveredAndOpenDevice devicesId: "
                    + deviceInfo.getId());
        }
        return deviceInfo;
    }

    /**
     * Returns an empty list unless the connectivity service, the desktop mode switch and the owner
     * user check are all true. The list never holds more than MAX_DISPLAY_COUNT entries.
     */
    public ArrayList getDeviceList() {
        ArrayList deviceList = new ArrayList();
        boolean connectivityEnabled = SettingsUtils.isConnectivityServiceEnabled();
        boolean mirrorSwitchOn = SettingHelper.getInstance().isDesktopModeSwitchOn();
        boolean userOwner = MultiUserUtils.isCurrentUserOwner();
        if (connectivityEnabled && mirrorSwitchOn && userOwner) {
            // 最新一次的量子成功连接的设备
            RemoteDeviceInfo lastConnectDeviceInfo = null;
            String lastConnectDeviceId
                    = SharedPreferencesUtils.getLastConnectDeviceRecord(Mirror.getApp());
            // The last connected device is considered only when its id is stored and it has both
            // required status flags.
            if (!TextUtils.isEmpty(lastConnectDeviceId) && isSupportedDevice(lastConnectDeviceId)) {
                lastConnectDeviceInfo = queryRemoteDevice(lastConnectDeviceId);
            }
            boolean carConnected = CarAdapter.isCarConnected();
            ArrayList lyraDeviceList = new ArrayList();
            LyraManager lyraManager = LyraManager.getInstance();
            if (lyraManager != null && lyraManager.isConnected()) {
                List<TrustedDeviceInfo> trustedDevices
                        = MirrorDesktopHelper.getInstance().getTrustedDevices();
                for (TrustedDeviceInfo device : trustedDevices) {
                    if (isSupportedDevice(device.e())) {
                        lyraDeviceList.add(LyraUtils.buildRemoteDeviceInfo(device, carConnected));
                    }
                }
            }
            // With six supported trusted devices, subList(2, 6) keeps the last four and the PC
            // terminal is not added. With three or fewer, the PC group terminal goes first and the
            // trusted ones follow, which is at most four entries.
            if (lyraDeviceList.size() >= MAX_DISPLAY_COUNT) {
                deviceList.addAll(lyraDeviceList.subList(
                        lyraDeviceList.size() - MAX_DISPLAY_COUNT, lyraDeviceList.size()));
            } else {
                RemoteDevice terminal = ConnectionManagerImpl.getInstance().findPcGroupTerminal();
                if (terminal != null && isSupportedDevice(terminal.getId())) {
                    RemoteDeviceInfo pcDeviceInfo = queryRemoteDevice(terminal.getId());
                    if (pcDeviceInfo != null) {
                        deviceList.add(pcDeviceInfo);
                    }
                }
                deviceList.addAll(lyraDeviceList);
            }
            if (lastConnectDeviceInfo != null) {
                // If the last connected device is already listed, the list is returned unchanged,
                // so that entry keeps its place.
                for (RemoteDeviceInfo deviceInfo : (ArrayList<RemoteDeviceInfo>) deviceList) {
                    if (deviceInfo.getId().equals(lastConnectDeviceInfo.getId())) {
                        return deviceList;
                    }
                }
                // A full list drops its first entry so the last device can take the front. For
                // example, [A,B,C,D] with last device E becomes [E,B,C,D].
                if (deviceList.size() >= MAX_DISPLAY_COUNT) {
                    deviceList.remove(0);
                }
                deviceList.add(0, lastConnectDeviceInfo);
            }
        }
        return deviceList;
    }

    /**
     * The extras are filled only when the sink has a device profile; otherwise an empty
     * MirrorDesktopInfo is returned. Orientation is 2 for landscape and 1 otherwise, and the seat
     * comes from a secure setting that defaults to 0.
     */
    public MirrorDesktopInfo buildDesktopInfo(Context context) {
        int mirrorSeat = SettingsUtils.getSecureInt(context, "pref_key_mirror_seat", 0);
        ScreenLayout screenLayout = SinkViewController.getInstance().getDeviceProfile();
        MirrorDesktopInfo desktopInfo = new MirrorDesktopInfo();
        if (screenLayout != null) {
            BaseBundle bundle = desktopInfo.getExtras();
            bundle.putInt("desktop_orientation", screenLayout.landscape ? 2 : 1);
            bundle.putInt("desktop_height", screenLayout.height);
            bundle.putInt("desktop_width", screenLayout.width);
            bundle.putInt("desktop_seat", mirrorSeat);
            bundle.putBoolean("desktop_is_show",
                    MirrorDesktopHelper.getInstance().isDeviceVisible());
        }
        return desktopInfo;
    }

    /**
     * While Lyra is connected and has trusted info for the id, that info decides the result. A car
     * pad is returned only while the car Lyra link is up, and is built with carConnected false; a
     * common PC gives null. Neither case falls back to the connection manager terminal, which is
     * used only when Lyra is down or has no info for the id.
     */
    public RemoteDeviceInfo queryRemoteDevice(String deviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        boolean carConnected = CarAdapter.isCarConnected();
        if (lyraManager != null && lyraManager.isConnected()) {
            TrustedDeviceInfo deviceInfo = FusionUtils.getDeviceInfo(deviceId);
            if (deviceInfo != null) {
                if (LyraUtils.isAndroidPadCar(deviceInfo)) {
                    if (CarAdapter.isLyraConnected()) {
                        RemoteDeviceInfo info = LyraUtils.buildRemoteDeviceInfo(deviceInfo, false);
                        android.util.Log.i(TAG, "queryRemoteDevice, RemoteDeviceInfo car lyra = " + info);
                        return info;
                    } else {
                        android.util.Log.i(TAG, "queryRemoteDevice, but car has not connected");
                        return null;
                    }
                } else {
                    RemoteDeviceInfo info
                            = LyraUtils.buildRemoteDeviceInfo(deviceInfo, carConnected);
                    // The masked text is built only for the log line below, before the common-PC
                    // check can still reject the device.
                    String json = MiscUtils.maskBtMac(info);
                    if (LyraUtils.isCommonPc(deviceInfo)) {
                        MirrorLogger.debug3(TAG, "is commonPC ,return:" + deviceInfo.f());
                        return null;
                    }
                    android.util.Log.i(TAG, "queryRemoteDevice,RemoteDeviceInfo device lyra = " + json);
                    return info;
                }
            }
        }
        Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
        if (terminal == null) {
            return null;
        }
        RemoteDeviceInfo info = terminal.toRemoteDeviceInfo(carConnected);
        android.util.Log.i(TAG, "queryRemoteDevice-> deviceId:" + deviceId + " " + terminal + ", " + info);
        return info;
    }

    /**
     * 返回列表可能为空
     */
    public ArrayList queryRemoteDevices(String manufacturer, String deviceName) {
        // Returns an empty list when the local connection is disabled. Entries are collected in a
        // map keyed by device id, so a later source replaces an earlier entry with the same id
        // unless the step checks for it first.
        boolean status = LyraUtils.isLocalConnectionEnabled();
        if (!status) {
            return new ArrayList();
        }
        HashMap remoteDevices = new HashMap();
        boolean carConnected = CarAdapter.isCarConnected();
        List<TerminalRegistry> terminalRegistries = ConnectionManagerImpl.getInstance().getGroups();
        for (TerminalRegistry registry : terminalRegistries) {
            List<RemoteDevice> devices = registry.getTerminals();
            for (RemoteDevice terminal : devices) {
                // The local terminal is skipped, so only peers from the registered groups are
                // listed.
                if (terminal.equals(ConnectionManagerImpl.getInstance().getLocalTerminal())) {
                    continue;
                }
                // An empty filter matches everything. With deviceName "X", every terminal not
                // named exactly "X" is skipped. The name and manufacturer filters apply only to
                // group terminals, not to the Lyra sources below.
                if ((!TextUtils.isEmpty(deviceName) && !TextUtils.equals(deviceName, terminal.getName()))
                        || (!TextUtils.isEmpty(manufacturer) && !manufacturer.equals(terminal.alias))) {
                    continue;
                }
                RemoteDeviceInfo remoteDeviceInfo
                        = ((Terminal)terminal).toRemoteDeviceInfo(carConnected);
                remoteDevices.put(terminal.id, remoteDeviceInfo);
                android.util.Log.d(TAG, "queryRemoteDevices-> deviceInfo:"
                        + MiscUtils.maskBtMac(remoteDevices));
            }
        }
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isConnected()) {
            List<TrustedDeviceInfo> deviceList = new ArrayList<>();
            // 除了手机外其他端的点击传屏
            RemoteChannelRegistry channelRegistry = Mirror.getApp().getStatusReporter();
            List<TrustedDeviceInfo> allDevices = new ArrayList<>();
            if (channelRegistry != null) {
                // The status reporter's device list is refreshed before it is read; if the
                // reporter is null, this source adds nothing.
                channelRegistry.refreshDevices();
                allDevices.addAll(channelRegistry.getTrustedDevices());
            }
            for (TrustedDeviceInfo device : allDevices) {
                String deviceId = device.e();
                // Devices for which isRemoteNeedOnline returns false are left out of this source.
                if (!LyraUtils.isRemoteNeedOnline(deviceId)) {
                    MirrorLogger.debug3(TAG, "remote cast device can't online, deviceId is: " + deviceId);
                    continue;
                }
                RemoteDeviceInfo info
                        = LyraUtils.buildRemoteDeviceInfo(device, carConnected);
                // Replaces any group-terminal entry that has the same id.
                remoteDevices.put(device.e(), info);
            }

            // 其他端的接力
            BaseBusiness capabilityManager = Mirror.getApp().getCapabilityManager();
            if (capabilityManager != null) {
                List<LyraServiceManager.DeviceSnapshot> deviceStates =
                        capabilityManager.getDevices();
                for (LyraServiceManager.DeviceSnapshot state : deviceStates) {
                    // Snapshots from the capability manager only fill ids that are not already
                    // present, so the earlier sources take priority.
                    if (!remoteDevices.containsKey(state.deviceId)) {
                        String deviceId = state.deviceId;
                        if (!LyraUtils.isRemoteNeedOnline(deviceId)) {
                            MirrorLogger.debug3(TAG, "remote share device can't online, deviceId is: " + deviceId);
                            continue;
                        }
                        RemoteDeviceInfo info =
                                LyraUtils.buildRemoteDeviceInfo(state.getDevice(), false);
                        remoteDevices.put(state.deviceId, info);
                    }
                }
            }

            // The connected car device is taken from DeviceInfoCache and replaces any existing
            // entry with its id; if the cache has no entry, it is only logged.
            if (CarAdapter.isLyraConnected()) {
                String deviceId = LyraManager.getInstance()
                        .getConnectedDevice().getId();
                if (!LyraUtils.isRemoteNeedOnline(deviceId)) {
                    MirrorLogger.debug3(TAG, "remote car cast device can't online, deviceId is: " + deviceId);
                } else {
                    TrustedDeviceInfo deviceInfo = DeviceInfoCache.getInstance()
                            .getDeviceInfoMap().get(deviceId);
                    if (deviceInfo != null) {
                        RemoteDeviceInfo info = LyraUtils.buildRemoteDeviceInfo(deviceInfo, false);
                        remoteDevices.put(deviceId, info);
                    } else {
                        MirrorLogger.debug3(TAG, "can not get car deviceInfo.");
                    }
                }
            }
        }
        MirrorLogger.debug3(TAG, "queryRemoteDevices-> manufacturer:" + manufacturer + ", "
                + MiscUtils.maskBtMac(remoteDevices));
        // The order follows the HashMap's values, which is not defined by insertion.
        return new ArrayList(remoteDevices.values());
    }

    /**
     * The callback is stored under the key joinWithTilde(deviceId, type), the same key
     * onRelayBinderDied builds. When the binder dies, that method runs with isSource true; if
     * linkToDeath throws, the trace is printed and the callback stays registered.
     */
    public void startRelayForBinder(String deviceId, int type, IBinder binder) {
        RelayCallback binderCallback = RelayCallback.Stub.asInterface(binder);
        if (binderCallback != null) {
            String appUid = MiscUtils.joinWithTilde(deviceId, type);
            RelayAppLocalHelper.getInstance().setRelayCallback(appUid, binderCallback);
            try {
                binder.linkToDeath(() -> onRelayBinderDied(deviceId, type, binder, true), 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports availability for every call; the context is not read.
     */
    public boolean isAvailable(Context context) {
        return true;
    }

    /**
     * Removing the last client releases the whole registration, including the group listener and
     * the leader session.
     */
    public void unregisterCallback(IBinder callback) {
        synchronized (callbackLock) {
            if (callbacks != null) {
                callbacks.unregister(IMirrorAdvConnectionCallback.Stub.asInterface(callback));
                if (callbacks.getRegisteredCallbackCount() == 0) {
                    releaseCallbacks();
                }
            }
        }
    }

    /**
     * Fixes isValidRemote to true, so a p2pStatus of 1 never triggers the PC group exit in
     * doOpenDeviceMirror.
     */
    private int openDeviceMirror(String deviceId, int ref) {
        return doOpenDeviceMirror(deviceId, ref, true);
    }

    /**
     * Check order: a null id is reported and traced and returns -1; a pad opening a direct device
     * with the desktop switch off returns -1. After that, the terminal's p2pStatus decides, and an
     * unknown terminal counts as 0.
     */
    private int doOpenDeviceMirror(String deviceId, int ref, boolean isValidRemote) {
        if (deviceId == null) {
            MiReportUtils.reportFunctionEnableStatus("\u5931\u8d25", "DeviceId Is Null",
                    MiReportUtils.describeRef(ref),
                    DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror\u9519\u8bef", false, "DeviceId Is Null");
            return -1;
        }
        int result = -1;
        if (DeviceUtils2.isPad() && FusionUtils.isDirectDevice(deviceId)
                && !SettingHelper.getInstance().isDesktopSwitchOn()) {
            MirrorLogger.warn3(TAG, "pad cast to car fail, for desktop switch is off.");
            return result;
        }
        Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
        int p2pStatus = 0;
        if (terminal != null) {
            p2pStatus = terminal.getExtraInt("p2pStatus", 0);
        }
        // Status 1 returns -1 with a toast. Only when isValidRemote is false (the by-name path
        // with custom false) and the device supports mirror does it also leave the PC group first.
        if (p2pStatus == 1) {
            if (FusionUtils.isSupportMirror(deviceId) && !isValidRemote) {
                MirrorLogger.debug3(TAG, "Terminal->p2pStatus" + p2pStatus);
                ConnectionHelper.getInstance().onExitPCGroup();
            }
            ToastUtils.showToastResId(R.string.alreadyTransfering);
            if (FusionUtils.isSupportRemote(deviceId)) {
                MiReportUtils.reportFunctionEnableStatus("\u5931\u8d25", "File Transferring",
                        MiReportUtils.describeRef(ref),
                        DisplayManagerImpl.getInstance().getRemoteTerminalId());
                PointTracker.getInstance().moveToStep(1, "mirror\u9519\u8bef", false, "File Transferring");
            }
            return -1;
        } else {
            MirrorLogger.debug3(TAG, "openRemoteDeviceMirror-> p2pStatus=" + p2pStatus);
            // Any status other than 0 or 2 is refused with -1 and a report, without a toast.
            if (p2pStatus != 0 && p2pStatus != 2) {
                if (FusionUtils.isSupportRemote(deviceId)) {
                    MiReportUtils.reportFunctionEnableStatus("\u5931\u8d25",
                            "p2pStatus DEVICE_P2P_STATUS_OTHERS", MiReportUtils.describeRef(ref),
                            DisplayManagerImpl.getInstance().getRemoteTerminalId());
                    PointTracker.getInstance().moveToStep(1, "mirror\u9519\u8bef", false,
                            "p2pStatus DEVICE_P2P_STATUS_OTHERS");
                }
                return result;
            } else {
                // Statuses 0 and 2 close any sink window, then query the display state under the
                // Wi-Fi lock, with -11 passed as that call's other result. A returned -11 is
                // traced with the Wi-Fi message, and any result is passed back unchanged.
                SinkViewController.getInstance().dismissSinkWindow();
                result = WifiOpenController.getInstance().openWifiWithLock(
                        -11, () -> MirrorDisplayHelper
                                .getInstance().queryDisplayState(deviceId, ref));
                if (result == -11) {
                    PointTracker.getInstance().moveToStep(1, "mirror\u9519\u8bef", false, "wifi is not Enabled");
                }
            }
        }
        return result;
    }

    /**
     * Checks run in a fixed order: empty id, no terminal while no phone is connected, main service
     * missing, not the owner user, then the 500 ms tap guard. Each failure returns -1, and all but
     * the tap guard are reported and traced.
     */
    public int startRemoteMainMirrorDisplay(String deviceId, int ref) {
        MirrorLogger.debug3(TAG, "startRemoteMainMirrorDisplay, deviceId=" + deviceId);
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.debug3(TAG, "startRemoteMainMirrorDisplay device not found");
            MiReportUtils.reportFunctionEnableStatus("\u5931\u8d25", "DeviceId Is Empty",
                    MiReportUtils.describeRef(ref),
                    DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror\u9519\u8bef", false, "DeviceId Is Empty");
            return -1;
        }
        Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
        if (terminal == null && LyraUtils.isNoPhoneConnected()) {
            MirrorLogger.debug3(TAG, "startRemoteMainMirrorDisplay, not devices");
            MiReportUtils.reportFunctionEnableStatus("\u5931\u8d25", "No Devices",
                    MiReportUtils.describeRef(ref),
                    DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror\u9519\u8bef", false, "No Devices");
            return -1;
        }
        if (Mirror.getMainService() == null) {
            MirrorLogger.debug3(TAG, "startRemoteMainMirrorDisplay, MainService is null");
            MiReportUtils.reportFunctionEnableStatus("\u5931\u8d25", "MainService is null",
                    MiReportUtils.describeRef(ref),
                    DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror\u9519\u8bef", false, "MainService is null");
            return -1;
        }
        if (!MultiUserUtils.isCurrentUserOwner()) {
            MiReportUtils.reportFunctionEnableStatus("\u5931\u8d25", "Not User Owner",
                    MiReportUtils.describeRef(ref),
                    DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror\u9519\u8bef", false, "Not User Owner");
            return -1;
        }
        long now = System.currentTimeMillis();
        // The tap guard runs after the other checks, so rejected calls never move
        // lastStartClickTime.
        if (Math.abs(lastStartClickTime - now) < 500) {
            MirrorLogger.debug3(TAG, "startRemoteMainMirrorDisplay double click.");
            return -1;
        }
        lastStartClickTime = now;

        // Non-pad devices use the phone-to-phone open; pads go through performIconClick with the
        // caller's ref.
        if (DeviceUtils2.isNotPad()) {
            return MirrorDesktopHelper.getInstance().phoneToPhoneOpenMirror(deviceId, ref);
        }
        return MirrorDesktopHelper.getInstance().performIconClick(deviceId, ref);
    }

    /**
     * Returns false, and registers nothing, when no leader terminal exists. The first successful
     * call creates the list, adds the group listener and takes a session for the leader; later
     * calls only add their client.
     */
    public boolean registerCallback(IBinder callback) {
        if (ConnectionManagerImpl.getInstance().findLeaderTerminal() == null) {
            return false;
        }
        synchronized (callbackLock) {
            if (callbacks == null) {
                // onCallbackDied runs after the list has dropped a dead client, so a count of zero
                // there means the last client's process is gone and the shared state is released.
                callbacks = new RemoteCallbackList<IMirrorAdvConnectionCallback>() {
                    @Override
                    public void onCallbackDied(IMirrorAdvConnectionCallback callback) {
                        handleCallbackRemoved(callback);
                    }

                    private void handleCallbackRemoved(IMirrorAdvConnectionCallback callback) {
                        synchronized (callbackLock) {
                            if (callbacks.getRegisteredCallbackCount() == 0) {
                                releaseCallbacks();
                            }
                        }
                    }
                };
                ConnectionManagerImpl.getInstance().addListener(listener);
                connectionHolder = ConnectionManagerImpl.getInstance().getGroupSessionForLocal(
                        ConnectionManagerImpl.getInstance().findLeaderTerminal());
            }
            callbacks.register(IMirrorAdvConnectionCallback.Stub.asInterface(callback));
        }
        return true;
    }

    /**
     * A null bundle is logged and ignored; otherwise the data goes to the local relay helper's
     * sync handler.
     */
    public void syncRelayData(Bundle data) {
        if (data == null) {
            android.util.Log.w(TAG, "syncRelayData ignore, bundle is null.");
            return;
        }
        RelayAppLocalHelper.getInstance().onRelaySyncBundle(data);
    }

    /**
     * Rebuilds the same tilde-joined key as startRelayForBinder and sends the app state for it to
     * the relay helper; isSource is passed through as given.
     */
    public void onRelayBinderDied(String deviceId, int type, IBinder binder, boolean isSource) {
        RelayCallback binderCallback = RelayCallback.Stub.asInterface(binder);
        if (binderCallback != null) {
            String appUid = MiscUtils.joinWithTilde(deviceId, type);
            RelayAppLocalHelper.getInstance().sendRemoteAppState(appUid, binderCallback, isSource);
        }
    }

    /**
     * Always dismisses the mirror; then non-pad devices close the phone sub-screen activity, while
     * pads close all sub screens with argument 4.
     */
    public void closeMirror() {
        SinkViewController.getInstance().dismissMirror(null, "closeMirrorFromClient");
        if (DeviceUtils2.isNotPad()) {
            SinkViewController.getInstance().dismissPhoneSubScreenActivity("closeMirrorFromClient");
        } else {
            MirrorController.getInstance().closeAllSubScreen(4);
        }
    }

    /**
     * An empty id is ignored, and the display is removed only while the main service exists.
     */
    public void closeRemoteDeviceMirror(String deviceId) {
        MirrorLogger.debug3(TAG, "closeRemoteDeviceMirror, deviceId=" + deviceId);
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.debug3(TAG, "closeRemoteDeviceMirror device not found");
            return;
        }
        if (Mirror.getMainService() != null) {
            MirrorDisplayHelper.getInstance().removeDisplay(deviceId);
        }
    }

    /**
     * Hands out the relay callback adapter singleton as the binder that clients talk to.
     */
    public IBinder getRelayBinder() {
        return RelayCallbackAdapter.getInstance();
    }

    /**
     * The returned bundle holds "result" 0 with "packageInfo" (null when the package is not
     * found), or -1 with a "message". Only trusted Android pad, phone or car-pad terminals are
     * queried, and the call is refused on the main thread because it blocks for up to ten seconds.
     */
    public Bundle getRemotePackageInfo(String pkgName, String deviceId) {

        Bundle result = new Bundle();
        if (TextUtils.isEmpty(pkgName)) {
            result.putString("message", "packageName is null.");
            result.putInt("result", -1);
            return result;
        }
        RemoteDevice terminal = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
        if (terminal == null || !terminal.isTrusted()) {
            result.putString("message", "terminal is null.");
            result.putInt("result", -1);
            return result;
        }
        if (!TextUtils.equals(terminal.platform, "AndroidPad")
                && !TextUtils.equals(terminal.platform, "AndroidPhone")
                && !TextUtils.equals(terminal.platform, "AndroidPadCar")) {
            result.putString("message", "only support android platform.");
            result.putInt("result", -1);
            return result;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            result.putString("message", "can not run on UI thread.");
            result.putInt("result", -1);
            return result;
        }

        CountDownLatch latch = new CountDownLatch(1);
        // Set once the wait ends, so a reply that arrives after the timeout does not write into
        // the bundle that was already returned.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        PackageInfoRequestMessage queryMessage =
                PackageInfoRequestMessage.newInstance(RandomUtils.nextRandomLong(), pkgName);
        MessageManagerImpl.get().send(queryMessage, terminal, new MessageManager.SendCallback() {
            @Override
            public void onReply(RemoteDevice from, Message message) {
                if (cancelled.get()) {
                    return;
                }
                // A reply of another message type still releases the latch, leaving the bundle
                // without a "result" entry.
                if (message instanceof PackageInfoResponseMessage) {
                    PackageInfoResponseMessage infoMessage =
                            (PackageInfoResponseMessage) message;
                    if (infoMessage.getResult() == RemotePackageManager.PackageInfoResponse.Result.SUCCESS) {
                        PackageInfo packageInfo = new PackageInfo();
                        packageInfo.packageName = infoMessage.getPackageName();
                        // The peer's version code is stored as a long through setLongVersionCode.
                        packageInfo.setLongVersionCode(infoMessage.getVersionCode());
                        packageInfo.versionName = infoMessage.getVersionName();
                        result.putInt("result", 0);
                        result.putParcelable("packageInfo", packageInfo);
                    } else if (infoMessage.getResult() ==
                            RemotePackageManager.PackageInfoResponse.Result.PACKAGE_NOT_FOUND) {
                        result.putInt("result", 0);
                        result.putParcelable("packageInfo", null);
                    } else {
                        result.putString("message", "remote occur exception.");
                        result.putInt("result", -1);
                    }
                }
                latch.countDown();
            }

            @Override
            public void onException(RemoteDevice to, Throwable throwable) {
                result.putString("message", "local occur exception.");
                result.putInt("result", -1);
                latch.countDown();
            }
        });

        try {
            // Waits 10000 ms at most. For example, if no reply arrives in that time, the bundle
            // gets "get timeout" and result -1.
            boolean replied = latch.await(10000, TimeUnit.MILLISECONDS);
            cancelled.set(true);
            if (!replied) {
                result.putString("message", "get timeout");
                result.putInt("result", -1);
                return result;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On non-tablet builds the display manager's mode wins unless it is 0, in which case the
     * sink's screen role is used; tablets read the sink's device mode.
     */
    public int getMirrorType(String deviceId) {
        if (!Build.IS_TABLET) {
            int mirrorType = DisplayManagerImpl.getInstance().getDisplayModeByTerminal(deviceId);
            if (mirrorType != 0)
                return mirrorType;
            return SinkViewController.getInstance().getScreenRole(deviceId);
        }
        int mirrorType = SinkViewController.getInstance().getDeviceMode(deviceId);
        MirrorLogger.info3(TAG, "mirrorType=" + mirrorType);
        return mirrorType;
    }

    /**
     * 规则:
     * 副屏appName优先源端
     * 没有副屏返回空。
     */
    public String getSubScreenAppName(String deviceId) {
        // On tablets in screen-mirror mode, the name is returned only when deviceId is the current
        // mirror device and a sub screen exists; otherwise only when the sink shows that same
        // device. Other builds prefer the name from the source-side display, then fall back to the
        // sink's sub-screen title for the current device.
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        String result;
        if (Build.IS_TABLET) {
            if (DragDropUtils.isScreenMirrorEnabled()) {
                result = (TextUtils.equals(deviceId, MirrorController.getInstance().getCurrentDeviceId())
                        && MirrorController.getInstance().hasSubScreen())
                        ? RelayAppRemoteHelper.getInstance().getShowingAppName() : null;
            } else {
                result = SinkViewController.getInstance().isSameDeviceVisible(deviceId)
                        ? RelayAppRemoteHelper.getInstance().getSubScreenAppName() : null;
            }
        } else {
            final DisplayManagerImpl displayManager = DisplayManagerImpl.getInstance();
            if (displayManager != null) {
                result = displayManager.getAppNameByTerminal(deviceId);
                if (result != null) {
                    MirrorLogger.debug3(TAG, "source getSubScreenAppName: " + result);
                    return result;
                }
            }
            if (TextUtils.equals(deviceId, MirrorController.getInstance().getCurrentDeviceId()) &&
                    SinkViewController.getInstance().isSubScreenActive()) {
                result = SinkViewController.getInstance().getSubScreenTitle();
                MirrorLogger.debug3(TAG, "sink getSubScreenAppName: " + result);
            } else {
                result = null;
            }
        }
        return result;
    }

    public int getSavedSeat(String deviceId) {
        // An empty id gives -1. The device id is the lookup key for the saved display id, with -1
        // as the default when nothing is stored.
        if (TextUtils.isEmpty(deviceId)) {
            return -1;
        }
        return TaskStackManager.get().getDisplayIdForPackage(deviceId, -1);
    }

    /**
     * 规则:同getSubScreenAppName
     */
    public String getSubScreenPackageName(String deviceId) {
        // Differs from getSubScreenAppName in two ways: the tablet path has no screen-mirror
        // branch, and the source side reads getTerminalIdentity.
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        String result;
        if (Build.IS_TABLET) {
            result = SinkViewController.getInstance().isSameDeviceVisible(deviceId)
                    ? RelayAppRemoteHelper.getInstance().getSubScreenPackage() : null;
        } else {
            final DisplayManagerImpl displayManager = DisplayManagerImpl.getInstance();
            if (displayManager != null) {
                result = displayManager.getTerminalIdentity(deviceId);
                if (result != null) {
                    MirrorLogger.debug3(TAG, "source getSubScreenPackageName: " + result);
                    return result;
                }
            }
            if (TextUtils.equals(deviceId, MirrorController.getInstance().getCurrentDeviceId()) &&
                    SinkViewController.getInstance().isSubScreenActive()) {
                result = SinkViewController.getInstance().getSubScreenPackageName();
                MirrorLogger.debug3(TAG, "sink getSubScreenPackageName: " + result);
            } else {
                result = null;
            }
        }
        return result;
    }

    public int sendAppToRemoteDevice(String deviceId, int taskId, int displayId, String packageName,
            boolean disableRelay) {
        MirrorLogger.debug3(TAG, "sendAppToRemoteDevice, " + deviceId + " taskId="
                + taskId + ",onlyCast=" + disableRelay);
        // Relay disabled on a tablet build is refused before anything else is checked.
        if (disableRelay && Build.IS_TABLET) {
            MirrorLogger.warn3(TAG, "cannot support cast from PAD to phone.");
            return ERROR_FOR_PHONE_CAST_TO_PAD;
        }
        boolean isValidCar = FusionUtils.isDirectDevice(deviceId);
        // The request needs a non-empty id and either a positive task id or a direct device with a
        // package name; for example, taskId 0 for a non-direct device returns -1.
        if (!TextUtils.isEmpty(deviceId) && (taskId > 0 || (isValidCar && !TextUtils.isEmpty(packageName)))) {
            // Screen limits apply only to non-direct devices, and both limits must allow one more
            // screen.
            if (!isValidCar && (!DisplayManagerImpl.getInstance().canOpenMoreSubScreens() ||
                    !DisplayManagerImpl.getInstance().canOpenMoreScreens())) {
                MirrorLogger.warn3(TAG, "sendAppToRemoteDevice failed: exceed max screen count");
                return ERROR_FOR_MAX_DISPLAY_COUNT;
            }
            Terminal localTerminal = ConnectionManagerImpl.getInstance().getLocalTerminal();
            int p2pStatus = localTerminal.getExtraInt("p2pStatus", 0);
            // This is the local terminal's p2pStatus; the target's own status is checked
            // separately below.
            if (p2pStatus == 1) {
                ToastUtils.showToastResId(R.string.alreadyTransfering);
                return ERROR_FOR_TERMINAL_BUSY;
            }
            Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
            LyraManager lyraManager = LyraManager.getInstance();
            // The outcome here comes down to: no terminal for the id and no channel binding in
            // DeviceRegistry. A device known only through its channel binding passes.
            if ((terminal == null && (lyraManager == null || !lyraManager.isConnected()
                    || DeviceRegistry.getChannelBinding(deviceId) == null)
                    && DeviceRegistry.getChannelBinding(deviceId) == null)) {
                return ERROR_FOR_DEVICE;
            }
            // A device without a terminal is treated as status 0 and continues.
            p2pStatus = (terminal != null ? terminal.getExtraInt("p2pStatus", 0) : 0);
            MirrorLogger.debug3(TAG, "sendAppToRemoteDevice-> p2pStatus=" + p2pStatus);
            // Target statuses 0, 1 and 2 proceed; 3, 4 and any other value map to their own error
            // codes.
            switch (p2pStatus) {
                case 0:
                case 1:
                case 2: {
                    // Hidden packages go to relay directly, without the Wi-Fi lock, unless relay
                    // is disabled or the package is one of the two listed names.
                    if (!disableRelay && RelayAppLocalHelper.getInstance().isPackageHidden(packageName)
                            && !TextUtils.equals(packageName, "cn.wps.moffice_eng")
                            && !TextUtils.equals(packageName, "cn.wps.moffice_eng.xiaomi.lite")
                            ) {
                        MirrorLogger.debug3(TAG, "go app relay " + packageName);
                        return RelayAppLocalHelper.getInstance()
                                .sendAppToRemoteDevice(deviceId, taskId, displayId, packageName, disableRelay);
                    }
                    // All other sends run under the Wi-Fi lock, with -202 passed as that call's
                    // other result.
                    return WifiOpenController.getInstance().openWifiWithLock(
                            -202, () -> RelayAppLocalHelper
                                    .getInstance().sendAppToRemoteDevice(deviceId, taskId,
                                            displayId, packageName, disableRelay));
                }
                case 3: {
                    return ERROR_FOR_TERMINAL_TRANSFER_FILE;
                }
                case 4: {
                    return ERROR_FOR_TERMINAL_EXIT_GROUP;
                }
                default: {
                    return ERROR_FOR_TERMINAL_NORMAL;
                }
            }
        } else {
            return -1;
        }
    }

    public boolean isRegistered() {
        synchronized (callbackLock) {
            return callbacks != null;
        }
    }

    /**
     * Needs the main service plus either an active sink window or share mode.
     */
    public boolean isMirrorActive() {
        return Mirror.getMainService() != null && (SinkViewController.getInstance()
                .hasActiveWindow() || SharePcController.getInstance().isShareMode());
    }

    public boolean isSinkConnected() {
        return ConnectionHelper.getInstance().hasActiveConnection();
    }

    public boolean isSinkReady() {
        return ConnectionHelper.getInstance().isRelayEnabled();
    }

    /**
     * True when the foreground package on the default display is empty or null; any Exception or
     * AssertionError is printed and counted as not empty.
     */
    public boolean isTaskTopEmpty() {
        try {
            String topPkgName = SystemUtils.getMirrorForegroundPackageName(Display.DEFAULT_DISPLAY);
            return TextUtils.isEmpty(topPkgName);
        } catch (AssertionError | Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 发送广播到另外一个终端
     * @param deviceId 接收方设备ID
     * @param src 包名字
     * @param intent 需要发送的广播
     * @return 是否发送
     */
    public boolean sendRemoteBroadcast(String deviceId, String src, Intent intent) {
        // The intent is changed in place: its identifier becomes "localTerminalId/src", the form
        // dispatchRemoteBroadcast builds on the receiving side. A null deviceId broadcasts to
        // every peer and, while the car Lyra link is up, also to "AndroidPadCar" devices. A given
        // id sends only if the terminal is known, and true is returned either way.
        android.util.Log.d(TAG, "targetDeviceId:" + deviceId + ",senderPackageName=" + src);
        String identity = ConnectionManagerImpl.getInstance()
                .getLocalTerminal().getTerminalId() + "/" + src;
        intent.setIdentifier(identity);
        RemoteBroadcastMessage msg = RemoteBroadcastMessage.newInstance(src, intent);
        if (deviceId == null) {
            android.util.Log.d(TAG, "by broadcast.");
            MessageManagerImpl.get().broadcastAll(msg);
            if (CarAdapter.isLyraConnected()) {
                MessageSender.sendToDevices(msg, List.of("AndroidPadCar"));
            }
        } else {
            Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
            if (terminal != null) {
                android.util.Log.d(TAG, "by send message.");
                MessageManagerImpl.get().send(msg, terminal, null);
            }
        }
        return true;
    }

    /**
     * Replies with the request's session id so the waiting getRemotePackageInfo call can match it.
     * The result stays FAILED for unexpected exceptions, becomes PACKAGE_NOT_FOUND for an unknown
     * name, and is SUCCESS with the package info otherwise.
     */
    public void handlePackageInfoRequest(RemoteDevice remoteDevice, PackageInfoRequestMessage message) {
        android.util.Log.d(TAG, "handlePackageInfoRequest:" + message);
        PackageManager packageManager = Mirror.getApp().getPackageManager();
        PackageInfo packageInfo = null;
        RemotePackageManager.PackageInfoResponse.Result result =
                RemotePackageManager.PackageInfoResponse.Result.FAILED;
        try {
            packageInfo = packageManager.getPackageInfo(message.getPackageName(), 0);
            result = RemotePackageManager.PackageInfoResponse.Result.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = RemotePackageManager.PackageInfoResponse.Result.PACKAGE_NOT_FOUND;
        } catch (Exception e) {
            e.printStackTrace();
        }
        PackageInfoResponseMessage responseMessage = PackageInfoResponseMessage
                .newInstance(message.getSessionId(), result, packageInfo);
        MessageManagerImpl.get().send(responseMessage, remoteDevice, null);
        android.util.Log.d(TAG, "responsePackageInfoRequest:" + responseMessage);
    }

    /**
     * A null bundle is ignored; otherwise it is handed to the relay helper as an acknowledgement.
     */
    public void showRelayData(Bundle data) {
        if (data == null) {
            android.util.Log.w(TAG, "showRelayData ignore, bundle is null.");
            return;
        }
        RelayAppLocalHelper.getInstance().onRelayBundleAck(data);
    }

    /**
     * A null bundle is ignored; otherwise it goes to the relay helper's command handler.
     */
    public void cancelRelayData(Bundle data) {
        if (data == null) {
            android.util.Log.w(TAG, "cancelRelayData ignore, bundle is null.");
            return;
        }
        RelayAppLocalHelper.getInstance().onRelayCommandBundle(data);
    }

    /**
     * Only true has an effect, recording consent and starting reporting; false changes nothing.
     */
    public void setFeatureEnabled(Context context, boolean value) {
        if (value) {
            SharedPreferencesUtils.setCTAAgree(context, true);
            ReportUtils.initialize();
        }
    }

    /**
     * Clears pending PC requests, wakes any file-load waiters for this device, and tells the relay
     * helper that its apps disconnected; the device must not be null.
     */
    public void onDeviceDisconnected(RemoteDevice device) {
        SynergyPcHelper.getInstance().clearPendingRequest();
        LoadFileLocalHelper.getInstance().wakeUpPending(device);
        RelayAppLocalHelper.getInstance().onAppDisconnected(device.getId());
    }

    /**
     * Every caller holds callbackLock. The session is released and the listener removed before the
     * list is killed and set to null, so isRegistered turns false and the next registerCallback
     * rebuilds everything.
     */
    private void releaseCallbacks() {
        if (connectionHolder != null) {
            connectionHolder.release();
            connectionHolder = null;
        }
        ConnectionManagerImpl.getInstance().removeListener(listener);
        if (callbacks != null) {
            callbacks.kill();
            callbacks = null;
        }
    }

    /**
     * 判断平板是否在小窗投屏。
     *
     * @return true 平板在小窗投屏
     *         false 平板未在小窗投屏
     */
    public boolean isTabletMirroring() {
        // Returns false on non-tablet builds or when the main service is absent, and otherwise
        // reports whether the sink view is visible.
        if (Build.IS_TABLET && Mirror.getMainService() != null) {
            return SinkViewController.getInstance().isSinkViewVisible();
        }
        return false;
    }

    /**
     * 判断指定设备是否正在投屏。
     *
     * @param deviceInfo 设备信息
     */
    public Boolean getTrustedState(TrustedDeviceInfo deviceInfo) {
        // Three results: TRUE when the device has at least one open display; FALSE when the sink
        // view belongs to that device or any sub-screen activity exists; null when none of these
        // apply.
        if (DisplayManagerImpl.getInstance().getOpenDisplayCount(deviceInfo.e()) > 0) {
            return Boolean.TRUE;
        }
        if (SinkViewController.getInstance().isSinkViewDevice(deviceInfo.e())) {
            return Boolean.FALSE;
        }
        if (SinkViewController.getInstance().hasSubScreenActivity()) {
            return Boolean.FALSE;
        }
        return null;
    }
}
