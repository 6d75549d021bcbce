/*
 * Opens, resumes, folds and closes the remote desktop sink window in response to icon clicks, and
 * keeps shared lists of trusted devices and disabled device ids. A click handler picks the target
 * device from its argument, from the last-connected record in shared preferences, or from the
 * earliest discovered open device. It then calls openMirror, which records the click and hands the
 * chosen id to MirrorDisplayHelper. Device registry and trusted-device callbacks update the shared
 * lists and broadcast a change URI so the device list is re-read. Settings observers on the
 * main-thread handler close the session or update the keyguard when their secure settings change,
 * and one instance is shared through SingletonHolder.
 */
package com.xiaomi.mirror.relay;

import app.report.MiReportUtils;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDeviceInfo;
import com.xiaomi.mirror.SynergySdkHelper;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.provider.CallProvider;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.sink.SinkViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import miuix.appcompat.app.AlertDialog;

import com.xiaomi.mirror.utils.ToastUtils;
import app.mirror.util.FusionUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import app.mirror.util.DragDropUtils;

import app.mirror.notice.ScreenFlowUi;

import mirror.display.DisplayManagerImpl;

import app.message3.DeviceStatus2;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.message3.RemoteDeviceStatusManager;
import app.message3.DeviceInfoListener;

import app.subscreen.ValueStore;
import app.common.ReportUtils;
import app.common.SettingsUtils;
import drariro.setting.SettingHelper;
import tracking2.PointTracker;

/**
 * Receives desktop and multi-user status callbacks once registerListener has added it to the
 * device registry, and trusted online and offline events as a DeviceInfoListener.
 */
public class MirrorDesktopHelper implements RemoteDeviceStatusManager.StatusListener, DeviceInfoListener {
    private static final String TAG = "MirrorDesktopHelper";

    /**
     * Bound to the main looper, so both settings observers run onChange on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A plain ArrayList with no locking. Entries are kept unique by their e() value, and a
     * matching entry is replaced in place when that device comes online again.
     */
    public final List<TrustedDeviceInfo> trustedDevices = new ArrayList<>();
    /**
     * Copy-on-write lets readers iterate while ids are added or removed. add does not filter
     * duplicates, and remove drops only one occurrence.
     */
    public final CopyOnWriteArrayList<String> disabledDevices = new CopyOnWriteArrayList<>();
    public ContentObserver visibilityObserver;
    public ContentObserver seatObserver;
    /**
     * Holds the last dialog from showConfirmDialog so the next call can dismiss it first.
     */
    public AlertDialog alertDialog;

    public static MirrorDesktopHelper getInstance() {
        return MirrorDesktopHelper.SingletonHolder.getInstance();
    }

    /**
     * A non-empty id is returned unchanged. Otherwise the last-connected record is used only if
     * hasTrustedDevice accepts it, and the earliest discovered open device is the fallback.
     * Example: empty id, record A not trusted, no discovered device: the original id comes back.
     */
    public static String resolveDeviceId(String id) {
        if (TextUtils.isEmpty(id)) {
            String recordDeviceId = SharedPreferencesUtils.getLastConnectDeviceRecord(Mirror.getApp());
            if (!TextUtils.isEmpty(recordDeviceId) && MirrorDesktopHelper.getInstance().hasTrustedDevice(recordDeviceId)) {
                id = recordDeviceId;
            } else {
                // This fallback is not checked against trustedDevices.
                RemoteDeviceInfo remoteDeviceInfo = SynergySdkHelper.getInstance().queryEarlierDiscoveredAndOpenDevice();
                if (remoteDeviceInfo != null) {
                    id = remoteDeviceInfo.getId();
                }
            }
        }
        return id;
    }

    /**
     * Dismisses the desktop sink window, then records the exit click. The confirm button of
     * showConfirmDialog ends here.
     */
    public void exitDesktop() {
        stopSinkSession();
        Map<String, String> params = new HashMap<>();
        params.put("click_content", "\u9000\u51fa\u5999\u4eab\u684c\u9762");
        ReportUtils.trackWithTip("click", "758.15.1.1.28922", params);
    }

    /**
     * Returns the result of whichever open call ran. It returns -1 when the click only folded the
     * window or no device was chosen, and 0 when resumeOrOpenMirror only unfolded the window.
     */
    public int performIconClick(String id, int from) {
        String spDeviceId = SharedPreferencesUtils.getLastConnectDeviceRecord(Mirror.getApp());
        MirrorLogger.debug3(TAG, "performMirrorDeviceIconClick id:" + id + " spDeviceId: " + spDeviceId);

        int startMirrorDisplayResult = -1;
        // An empty id means the click named no device, so the target comes from the current sink
        // state and the stored record.
        if (TextUtils.isEmpty(id)) {
            // Scenario 1: current sink window is visible
            if (DragDropUtils.isScreenMirrorEnabled()) {
                // if pad side screenCastEnabled is opened, fold current window(if sink window is visible)
                if (SinkViewController.getInstance().isSinkViewVisible()) {
                    // With screen mirroring enabled, a visible window is toggled using its own
                    // fullscreen flag, and the click ends there.
                    SinkViewController.getInstance().toggleSinkWindowFold(SinkViewController.getInstance().isSinkWindowFullscreen());
                    return startMirrorDisplayResult;
                }
            } else if (SinkViewController.getInstance().isSinkViewVisible()) {
                //if sink window is full screen, fold it and ask whether to exit
                if (SinkViewController.getInstance().isSinkWindowFullscreen()) {
                    // Without screen mirroring, only a fullscreen visible window is folded. The
                    // confirm dialog then offers to exit, and -1 is returned before any open.
                    SinkViewController.getInstance().toggleSinkWindowFold(true);
                    showConfirmDialog();
                    return startMirrorDisplayResult;
                }
            }
            // Scenario 2: current sink window is now connected, resume or open mirror
            if (SinkViewController.getInstance().isSinkViewConnected()) {
                // With a connected sink, the last-connected record is reused and the window is
                // unfolded if it is visible.
                startMirrorDisplayResult = resumeOrOpenMirror(spDeviceId, from);
            } else {
                // Scenario 3: current sink window is disconnected
                RemoteDeviceInfo lastOpenDevice = SynergySdkHelper.getInstance().queryEarlierDiscoveredAndOpenDevice();
                // With no last-connected record, only the earliest discovered open device can be
                // tried. If there is none, the result stays -1.
                boolean shouldOpenLastOpenDevice = TextUtils.isEmpty(spDeviceId);
                // spDeviceId is empty: open the last opened device, if there is one
                if (shouldOpenLastOpenDevice) {
                    if (lastOpenDevice != null) {
                        startMirrorDisplayResult = openMirror(lastOpenDevice.getId(), from);
                    }
                    MirrorLogger.info3(TAG, "spDeviceId is empty, open mirror fail");
                } else if (FusionUtils.isTrustedDevice(spDeviceId)) {
                    // Scenario 3.1: spDeviceId is exist, open main screen
                    DeviceStatus2 deviceStatus = RemoteDeviceStatusManager.getInstance().getDeviceStatus(spDeviceId);
                    MirrorLogger.info3(TAG, "isLyraDevice deviceStatus not null " + (deviceStatus != null));
                    // A trusted record is opened only when its status exists and both
                    // desktopStatus and multiUserStatus are true. Otherwise the discovered device
                    // is used, if there is one.
                    if (deviceStatus != null && deviceStatus.desktopStatus && deviceStatus.multiUserStatus) {
                        startMirrorDisplayResult = openMirror(spDeviceId, from);
                    } else if (lastOpenDevice != null) {
                        startMirrorDisplayResult = openMirror(lastOpenDevice.getId(), from);
                    }
                    MirrorLogger.info3(TAG, "open mirror fail , no device");
                } else {
                    // Scenario 3.2: If spDeviceId is not lyra, open main screen
                    RemoteDevice terminal = ConnectionManagerImpl.getInstance().findTerminalById(spDeviceId);
                    // A record that FusionUtils does not treat as trusted is opened only when the
                    // connection manager knows a terminal for it whose isTrusted is false.
                    // Otherwise the discovered device is tried.
                    boolean shouldOpenSpDeviceId = terminal != null && !terminal.isTrusted();
                    if (shouldOpenSpDeviceId) {
                        startMirrorDisplayResult = openMirror(spDeviceId, from);
                    } else if (lastOpenDevice != null) {
                        startMirrorDisplayResult = openMirror(lastOpenDevice.getId(), from);
                    }
                }
            }
        } else {
            // Scenario 4: mirror icon clicked in device list
            String sinkDeviceId = SinkViewController.getInstance().getSinkDeviceId();
            // If the named device is already the connected sink, it is unfolded or reopened
            // instead of started fresh.
            if (SinkViewController.getInstance().isSinkViewConnected() && TextUtils.equals(sinkDeviceId, id)) {
                // Scenario 4.1: current selected device is connected, resume or open mirror
                startMirrorDisplayResult = resumeOrOpenMirror(id, from);
            } else {
                // If sink device is connected with other devices, stop the sink-window
                if (SinkViewController.getInstance().isSinkViewConnected()) {
                    // An existing session with another device is closed before the requested id is
                    // opened.
                    SinkViewController.getInstance().syncCloseSinkWindow();
                }
                // Scenario 4.2: current selected device is not connected, open mirror
                startMirrorDisplayResult = openMirror(id, from);
            }
        }
        MirrorLogger.debug3(TAG, "performMirrorDeviceIconClick startMirrorDisplayResult:" + startMirrorDisplayResult);
        return startMirrorDisplayResult;
    }

    /**
     * 手机手机场景打开mirror
     */
    public int phoneToPhoneOpenMirror(String id, int from) {
        // Unlike openMirror, this neither substitutes another device nor saves the last-connected
        // record, and it also requires the desktop main switch. The checks run in order (empty id,
        // disabled id, switch off), and each failure returns -1.
        MirrorLogger.debug3(TAG, "phoneToPhoneOpenMirror " + id + " from " + from);
        if (TextUtils.isEmpty(id)) {
            MirrorLogger.info3(TAG, "phoneToPhoneOpenMirror open mirror fail, deviceId == null");
            // A failure is both reported to MiReportUtils and recorded as step 1 in PointTracker.
            MiReportUtils.reportFunctionEnableStatus("\u5931\u8d25", "DeviceId Is Empty", MiReportUtils.describeRef(from), DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror错误", false, "DeviceId Is Empty");
            return -1;
        }
        if (MirrorDesktopHelper.getInstance().isDeviceDisabled(id)) {
            MirrorLogger.warn3(TAG, "phoneToPhoneOpenMirror " + id + " is connected with car");
            ToastUtils.showToastResId(R.string.connected_to_car_toast);
            return -1;
        }
        // 如果桌面主开关关闭，提示引导到开启mirror界面
        if (!SettingHelper.getInstance().isDesktopSwitchOn()) {
            MirrorLogger.info3(TAG, "phoneToPhoneOpenMirror open mirror fail, desktop main switch is off");
            ScreenFlowUi.getInstance().showMirrorSwitchDialog();
            return -1;
        }
        Map<String, String> params = new HashMap<>();
        params.put("click_content", "\u6253\u5f00\u5999\u4eab\u684c\u9762");
        ReportUtils.trackWithTip("click", "758.15.1.1.28922", params);
        // The result of startRemoteMirrorDisplayDirectly is returned as is. The false flag here
        // differs from the true that openMirror passes.
        return MirrorDisplayHelper.getInstance().startRemoteMirrorDisplayDirectly(id, false, from, "phoneToPhoneOpenMirror");
    }

    public final void stopSinkSession() {
        SinkViewController.getInstance().dismissDesktopSinkWindow();
    }

    /**
     * Returns 0 after unfolding a visible sink window and recording the expand click. Otherwise
     * any hidden session is dismissed, then openMirror runs and its result is returned.
     */
    public final int resumeOrOpenMirror(String id, int from) {
        if (SinkViewController.getInstance().isSinkViewVisible()) {
            SinkViewController.getInstance().toggleSinkWindowFold(false);
            Map<String, String> params = new HashMap<>();
            params.put("click_content", "\u5c55\u5f00\u5999\u4eab\u684c\u9762");
            ReportUtils.trackWithTip("click", "758.15.1.1.28922", params);
            return 0;
        }
        stopSinkSession();
        return openMirror(id, from);
    }

    /**
     * Registers two observers on Settings.Secure keys and stores them in fields so
     * unregisterObservers can remove them.
     */
    public void registerObservers() {
        visibilityObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // When the desktop mode switch is off, a connected session is closed. The device
                // list is refreshed in either case.
                if (!SettingHelper.getInstance().isDesktopModeSwitchOn()) {
                    // 关闭Lyra在系统中心的开关后关闭lyra投屏
                    if (SinkViewController.getInstance().isSinkViewConnected()) {
                        stopSinkSession();
                    }
                }
                getInstance().updateDeviceList();
            }
        };
        // notifyForDescendants is false, so only the exact setting URI triggers the observer.
        Mirror.getApp().getContentResolver().registerContentObserver(Settings.Secure.getUriFor(
                SettingHelper.getInstance().getDesktopModeSettingSwitchKey()), false, visibilityObserver);
        seatObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // An unset pref_key_mirror_seat reads as 1, so the keyguard flag defaults to on.
                // It is applied only to a connected sink window.
                boolean hasLock = SettingsUtils.getSecureInt(Mirror.getApp(), "pref_key_mirror_seat", 1) == 1;
                if (SinkViewController.getInstance().isSinkViewConnected()) {
                    SinkViewController.getInstance().setSinkWindowKeyguard(hasLock);
                }
            }
        };
        Mirror.getApp().getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor("pref_key_mirror_seat"), false, seatObserver);
    }

    /**
     * The null checks let this run even if registerObservers never did.
     */
    public void unregisterObservers() {
        if (visibilityObserver != null) {
            Mirror.getApp().getContentResolver().unregisterContentObserver(visibilityObserver);
        }
        if (seatObserver != null) {
            Mirror.getApp().getContentResolver().unregisterContentObserver(seatObserver);
        }
    }

    /**
     * Without this call, onStatusChanged and onMultiUserChanged are never delivered to this
     * instance.
     */
    public void registerListener() {
        LyraManager.getInstance().getDeviceRegistry().addStatusListener(this);
    }

    public void updateDeviceList() {
        MirrorLogger.debug3(TAG, "MirrorDesktopHelper updateDeviceList ");
        // No observer is skipped and flags are 0, so every observer of this call URI is told the
        // device list changed.
        Mirror.getApp().getContentResolver().notifyChange(CallProvider.buildCallUri("mirror_device_update"), null, 0);
    }

    public void setMirrorCastOnPad(boolean enable) {
        MirrorLogger.debug3(TAG, "updateMirrorCastOnPad: " + enable);
        // Stored as the string 1 or 0 under mirror_desktop_icon.
        if (enable) {
            ValueStore.getInstance().putValue("mirror_desktop_icon", "1");
        } else {
            ValueStore.getInstance().putValue("mirror_desktop_icon", "0");
        }
    }

    @Override
    public void onStatusChanged(String deviceId, boolean newDesktop) {
        MirrorLogger.debug3(TAG, "desktopChanged.deviceId: " + deviceId + " and newDesktop is:" + newDesktop);
        // The interface's default handling runs first, then the per-device switch is stored.
        // Example: deviceId abc with newDesktop true writes 1 to
        // pref_key_remote_mirror_switch_abc.
        RemoteDeviceStatusManager.StatusListener.super.onStatusChanged(deviceId, newDesktop);
        SettingsUtils.putSecureInt(Mirror.getApp(), "pref_key_remote_mirror_switch_".concat(deviceId), (newDesktop ? 1 : 0));
        getInstance().updateDeviceList();
    }

    @Override
    public void onMultiUserChanged(String deviceId, boolean newMultiUser) {
        MirrorLogger.debug3(TAG, "multiUserStatus.deviceId: " + deviceId + " and status is:" + newMultiUser);
        RemoteDeviceStatusManager.StatusListener.super.onMultiUserChanged(deviceId, newMultiUser);
        getInstance().updateDeviceList();
    }

    /**
     * Empty ids are ignored. The same id may be added more than once.
     */
    public void addDisabledDevice(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        MirrorLogger.debug3(TAG, "addDisableDesktopDevice deviceId: " + id);
        disabledDevices.add(id);
    }

    public void removeDisabledDevice(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        MirrorLogger.debug3(TAG, "removeDisableDesktopDevice deviceId: " + deviceId);
        // Removes only the first occurrence.
        disabledDevices.remove(deviceId);
    }

    /**
     * Returns the live list, not a copy, so callers see later changes and their writes affect
     * isDeviceDisabled.
     */
    public List<String> getDisabledDevices() {
        return disabledDevices;
    }

    /**
     * A null or empty id is never treated as disabled.
     */
    public boolean isDeviceDisabled(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        return disabledDevices.contains(id);
    }

    @Override
    public void onDeviceOnline(TrustedDeviceInfo trustedInfo) {
        // PC devices are never stored.
        if (LyraUtils.isPcDevice(trustedInfo)) {
            //ignore PC
            return;
        }
        boolean existInTrusteds = false;
        // Matching by e() keeps one entry per value. An existing entry is replaced by the new
        // object; otherwise the device is appended.
        for (int i = 0; i < trustedDevices.size(); ++i) {
            TrustedDeviceInfo currentTrustedInfo = trustedDevices.get(i);
            if (currentTrustedInfo.e().equals(trustedInfo.e())) {
                trustedDevices.set(i, trustedInfo);
                existInTrusteds = true;
                break;
            }
        }
        if (!existInTrusteds) {
            trustedDevices.add(trustedInfo);
        }
        updateDeviceList();
        // A session start time of 0 means there is nothing to report. Example: start 10000 and now
        // 10750 reports 750, and the reset to 0 means only the first device after a start is
        // reported.
        if (MiReportUtils.getSessionStartTime() != 0) {
            MiReportUtils.reportDeviceFind(System.currentTimeMillis() - MiReportUtils.getSessionStartTime());
            MiReportUtils.setSessionStartTime(0);
        }
    }

    public List<TrustedDeviceInfo> getTrustedDevices() {
        return trustedDevices;
    }

    @Override
    public void onDeviceOffline(TrustedDeviceInfo trustedInfo) {
        // The loop breaks right after the removal, so the iterator never advances over the changed
        // list. An unknown device changes nothing, but the list is still refreshed.
        for (TrustedDeviceInfo currentTrustedInfo : trustedDevices) {
            if (currentTrustedInfo.e().equals(trustedInfo.e())) {
                trustedDevices.remove(currentTrustedInfo);
                break;
            }
        }
        updateDeviceList();
    }

    /**
     * Compares id with each entry's e() using TextUtils.equals, so a null id matches only a null
     * e().
     */
    public boolean hasTrustedDevice(String id) {
        for (TrustedDeviceInfo info : trustedDevices) {
            if (TextUtils.equals(id, info.e())) {
                return true;
            }
        }
        return false;
    }

    public final void showConfirmDialog() {
        // Posted to the main thread, where the dialog is built and shown. Any earlier dialog is
        // dismissed, so at most one is tracked.
        Mirror.runOnMainThread(() -> {
            if (alertDialog != null) alertDialog.dismiss();
            // Cancel unfolds the sink window again. Confirm calls exitDesktop, which dismisses the
            // sink window, then closes the dialog.
            alertDialog = new AlertDialog.Builder(Mirror.getApp(), R.style.CustomDialog)
                    .setTitle(R.string.confirm_exit_desktop_title)
                    .setMessage(R.string.confirm_exit_desktop_gamebox_tip)
                    .setNegativeButton(R.string.cancel, (dialog, which)
                            -> SinkViewController.getInstance().toggleSinkWindowFold(false))
                    .setPositiveButton(R.string.confirm_exit_desktop, (dialog, which) -> {
                        exitDesktop();
                        dialog.dismiss();
                    }).create();
            // The dialog is built from the application context, not an Activity, so it gets the
            // overlay window type before show. If there is no window, the failure is only logged.
            Window window = alertDialog.getWindow();
            if (window != null) {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                alertDialog.show();
            } else {
                MirrorLogger.info3(TAG, "alert window is null");
            }
        });
    }

    /**
     * Only renames: every entry whose e() matches gets the display name from LyraUtils. Unknown
     * devices are not added.
     */
    public void updateTrustedDevice(TrustedDeviceInfo trustedInfo) {
        for (int i = 0; i < trustedDevices.size(); ++i) {
            TrustedDeviceInfo currentTrustedInfo = trustedDevices.get(i);
            if (currentTrustedInfo.e().equals(trustedInfo.e())) {
                currentTrustedInfo.setDeviceName(LyraUtils.displayName(trustedInfo));
            }
        }
    }

    public boolean isDeviceVisible() {
        // True only when notifyShowOrHide last stored 1.
        return TextUtils.equals("1", ValueStore.getInstance().getValue("mirror_desktop_device_visibility"));
    }

    public void notifyOpenOrClose(boolean open) {
        MirrorLogger.debug3(TAG, "MirrorDesktopHelper notifyMirrorDesktopOpenOrClose open: " + open);
        // Stored as the string 1 or 0 under mirror_open_or_close.
        if (open) {
            ValueStore.getInstance().putValue("mirror_open_or_close", "1");
        } else {
            ValueStore.getInstance().putValue("mirror_open_or_close", "0");
        }
    }

    public void notifyShowOrHide(boolean show) {
        MirrorLogger.debug3(TAG, "notifyMirrorDesktopShowOrHide show: " + show);
        if (show) {
            ValueStore.getInstance().putValue("mirror_desktop_device_visibility", "1");
        } else {
            ValueStore.getInstance().putValue("mirror_desktop_device_visibility", "0");
        }
    }

    public void notifyConfigurationChanged() {
        // Signals the mirror_configuration call URI, the same way updateDeviceList signals the
        // device-update URI.
        Mirror.getApp().getContentResolver().notifyChange(CallProvider.buildCallUri("mirror_configuration"), null, 0);
    }

    /**
     * A disabled id returns -1 before anything is reported. A trusted id that SynergySdkHelper
     * does not support is replaced by the earliest discovered open device, or by null if there is
     * none. Example: trusted unsupported A with discovered B opens B and records B.
     */
    public final int openMirror(String id, int from) {
        MirrorLogger.debug3(TAG, "openMirror id:" + id + " mirrorFrom " + from);
        if (MirrorDesktopHelper.getInstance().isDeviceDisabled(id)) {
            // tip: this phone is connected with car.
            MirrorLogger.warn3(TAG, "phone:" + id + " is connected with car.");
            ToastUtils.showToastResId(R.string.connected_to_car_toast);
            return -1;
        }
        Map<String, String> params = new HashMap<>();
        params.put("click_content", "\u6253\u5f00\u5999\u4eab\u684c\u9762");
        ReportUtils.trackWithTip("click", "758.15.1.1.28922", params);
        String reconfirmId = id;
        if (FusionUtils.isTrustedDevice(id) &&
                !SynergySdkHelper.getInstance().isSupportedDevice(id)) {
            RemoteDeviceInfo dev = SynergySdkHelper.getInstance().queryEarlierDiscoveredAndOpenDevice();
            reconfirmId = dev != null ? dev.getId() : null;
        }
        MirrorLogger.debug3(TAG, "openMirror reconfirm id:" + reconfirmId);
        // Only a non-empty final id is saved as the last-connected record and started. Otherwise
        // the failure is reported and -1 is returned.
        if (!TextUtils.isEmpty(reconfirmId)) {
            SharedPreferencesUtils.setLastConnectDeviceRecord(Mirror.getApp(), reconfirmId);
            return MirrorDisplayHelper.getInstance().startRemoteMirrorDisplayDirectly(reconfirmId, true, from, "startRemoteMainMirrorDisplay");
        }
        MirrorLogger.info3(TAG, "open mirror fail , no device");
        MiReportUtils.reportFunctionEnableStatus("\u5931\u8d25", "DeviceId Is Empty", MiReportUtils.describeRef(from), DisplayManagerImpl.getInstance().getRemoteTerminalId());
        PointTracker.getInstance().moveToStep(1, "mirror错误", false,"DeviceId Is Empty");
        return -1;
    }

    /**
     * Holder pattern: the instance is created when this nested class is first initialised, which
     * the JVM does once and thread-safely.
     */
    public static abstract class SingletonHolder {
        public static final MirrorDesktopHelper instance = new MirrorDesktopHelper();

        public static MirrorDesktopHelper getInstance() {
            return instance;
        }
    }

}
