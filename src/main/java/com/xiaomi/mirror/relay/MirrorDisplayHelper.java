/*
 * Starts a mirrored display of a remote terminal and reports how the start went.
 * startRemoteMirrorDisplayDirectly runs a chain of precondition checks, turns Wi-Fi on if needed,
 * and hands off to startMirrorDisplay. It then blocks on the caller's lock object until a sink
 * callback sets mirrorResult and calls notify, or until a timeout passes. startMirrorDisplay picks
 * the phone activity (beginRemoteDisplay), a float sink window or a relay sink window, and the
 * callbacks on each path share mirrorResult and pendingStartReason through the singleton. The
 * startRemoteMirrorDisplay entry points run a similar check chain, then open a sink window or
 * sub-screen and return without waiting. Return codes used here are 1 for a start handed off, 0
 * once a callback answered, -1 for a refused start or a wait that ended without an answer, and -3
 * when the desktop link is off.
 */
package com.xiaomi.mirror.relay;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.sink.SinkViewController.SinkCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import tracking2.PointTracker;

import com.xiaomi.mirror.utils.ToastUtils;
import app.mirror.util.FusionUtils;
import app.mirror.util.MultiUserUtils;
import app.mirror.util.DeviceUtils2;

import app.common.SettingsUtils;
import app.common.ReportUtils;
import app.common.WifiOpenController;

import mirror.display.DisplayManagerImpl;

import app.message3.LyraUtils;
import app.message3.DeviceStatusGenerator;

import app.report.EventCache;
import app.report.MiReportUtils;

import app.permission.PermissionRequestState;

import app.mirror.notice.AuthorizeDialogManager;

public class MirrorDisplayHelper {
    /**
     * Lazily created singleton, declared volatile so the double-checked locking in getInstance
     * can't hand out a partly built object.
     */
    public static volatile MirrorDisplayHelper instance;
    /**
     * Outcome shared between the waiting caller and the sink callbacks. A direct start sets it to
     * 1, the caller sets it to -1 just before waiting, and a callback that answers sets it to 0.
     * The waiter returns whatever it holds afterwards.
     */
    public volatile int mirrorResult = -1;
    /**
     * Start reason of the latest direct start. The onCancelled callbacks read it later when they
     * call reportStartResult.
     */
    public AtomicInteger pendingStartReason = new AtomicInteger(0);

    public static MirrorDisplayHelper getInstance() {
        // This first check is an unsynchronized fast path. The second check, inside the class
        // lock, stops two first callers from each building an instance.
        if (instance == null) {
            synchronized (MirrorDisplayHelper.class) {
                if (instance == null) {
                    instance = new MirrorDisplayHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Chooses the UI for the mirror. Non-pad devices go through beginRemoteDisplay, while pads
     * show a float sink window, or a relay sink window when floatWindow is false. lockObj is the
     * monitor the caller may be waiting on, and callbacks that end the attempt notify it. The
     * caller sees 0 only from callbacks that also set mirrorResult to 0; onClosed leaves it at -1.
     * With a null lockObj no caller waits and mirrorResult is untouched.
     */
    public final void startMirrorDisplay(boolean floatWindow, String terminalId, int startReason, Object lockObj) {
        if (DeviceUtils2.isNotPad()) {
                beginRemoteDisplay(terminalId, startReason, lockObj);
        }else {
            if (floatWindow) {
                // Seat setting read from secure settings. Only the value 1 turns it on, and a
                // missing key defaults to 0.
                boolean mirrorAndDeskTypeSeat = SettingsUtils.getSecureInt(Mirror.getApp(),
                        "pref_key_mirror_seat", 0) == 1;
                PointTracker.getInstance().moveToStep(2, "解析布局", true, "");
                // The first argument is whether MirrorController supports this start reason, the
                // same test the callbacks repeat.
                SinkViewController.getInstance().showSinkWindow(MirrorController.getInstance().isSupportedStartReason(startReason),
                        terminalId, startReason, mirrorAndDeskTypeSeat,
                        new SinkCallback() {
                            @Override
                            public void onOpenFailed() {
                                // Only reason 6 or a supported reason sends the open-mirror-screen
                                // message to the terminal over P2P. The caller is released either
                                // way.
                                if (startReason == 6 || MirrorController.getInstance().isSupportedStartReason(startReason)) {
                                    FusionUtils.sendMessageByP2p(ScreenActionMessage.generateOpenMirrorScreenMsg(
                                            startReason, null), terminalId);
                                }
                                if (lockObj != null) {
                                    synchronized (lockObj) {
                                        // Written under the same monitor the caller waits on, so
                                        // the value is visible to it and the notify can't slip in
                                        // between the caller's check and its wait.
                                        mirrorResult = 0;
                                        lockObj.notify();
                                    }
                                }
                            }

                            @Override
                            public void onDismissed(int reason) {
                            }

                            @Override
                            public void onCancelled() {
                                PointTracker.getInstance().moveToStep(32, "发送miPlay消息", true, "");
                                // Unlike onOpenFailed, this sends the open-mirror-screen message
                                // for every start reason.
                                FusionUtils.sendMessageByP2p(
                                        ScreenActionMessage.generateOpenMirrorScreenMsg(startReason, null),
                                        terminalId);
                                if (lockObj != null) {
                                    synchronized (lockObj) {
                                        mirrorResult = 0;
                                        lockObj.notify();
                                        // Reports with the reason stored by
                                        // startRemoteMirrorDisplayDirectly, not the startReason
                                        // captured by this callback. The report runs only when a
                                        // lock object was given.
                                        MirrorDisplayHelper.getInstance().reportStartResult(pendingStartReason.get());
                                    }
                                }
                            }

                            @Override
                            public void onClosed() {
                                // The window is suspended, not dismissed, and mirrorResult is left
                                // alone, so a waiting caller wakes to the -1 it set before
                                // waiting.
                                SinkViewController.getInstance().suspendSinkWindow();
                                if (lockObj != null) {
                                    synchronized (lockObj) {
                                        lockObj.notify();
                                    }
                                }
                            }
                        });
            } else {
                // The relay window takes only the terminal; startReason is used just inside the
                // callbacks, and the seat setting is not used.
                SinkViewController.getInstance().showRelaySinkWindow(terminalId,
                        new SinkCallback() {
                            @Override
                            public void onOpenFailed() {
                                if (startReason == 6 || MirrorController.getInstance().isSupportedStartReason(startReason)) {
                                    FusionUtils.sendMessageByP2p(ScreenActionMessage.generateOpenMirrorScreenMsg(
                                            startReason, null), terminalId);
                                }
                                if (lockObj != null) {
                                    synchronized (lockObj) {
                                        mirrorResult = 0;
                                        lockObj.notify();
                                    }
                                }
                            }

                            @Override
                            public void onDismissed(int reason) {
                            }

                            @Override
                            public void onCancelled() {
                                // The relay cancel path sends the message and releases the caller
                                // with 0, but unlike the float window it reports nothing.
                                FusionUtils.sendMessageByP2p(
                                        ScreenActionMessage.generateOpenMirrorScreenMsg(startReason, null),
                                        terminalId);
                                if (lockObj != null) {
                                    synchronized (lockObj) {
                                        mirrorResult = 0;
                                        lockObj.notify();
                                    }
                                }
                            }

                            @Override
                            public void onClosed() {
                                // Wakes the caller without a result, so the caller returns -1.
                                if (lockObj != null) {
                                    synchronized (lockObj) {
                                        lockObj.notify();
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Closes main displays only when the display manager lists at least one display for the
     * terminal under the argument 0. With none, nothing is called.
     */
    public void removeDisplay(String terminalId) {
        if (DisplayManagerImpl.getInstance().getDisplayIdsByTerminal(terminalId, 0).size() > 0) {
            DisplayManagerImpl.getInstance().closeMainDisplays(terminalId);
        }
    }

    /**
     * Returns whatever RelayAppLocalHelper.openRemoteDeviceMirror returns for this terminal and
     * open mode. No state of this class is read or changed.
     */
    public int queryDisplayState(String terminalId, int openMode) {
        return RelayAppLocalHelper.getInstance().openRemoteDeviceMirror(terminalId, openMode);
    }

    /**
     * Phone-side path that clears the terminal's existing virtual displays, then shows the main
     * mirror activity. Two callbacks do more than log: onCancelled sets mirrorResult to 0,
     * notifies lockObj and reports the start, while onClosed only notifies, leaving -1 for the
     * waiter.
     */
    public void beginRemoteDisplay(String terminalId, int startReason, Object lockObj) {
        MirrorLogger.info3("MirrorDisplayHelper", "phoneBeginRemoteDisplay " + terminalId + " from " + startReason);
        // 关闭其他的已经打开的远端虚拟屏
        DisplayManagerImpl.getInstance().destroyAllOnTerminal(terminalId);
        PermissionRequestState.closeActivity();
        SinkViewController.getInstance().showPhoneMainMirrorActivity(terminalId, startReason, new SinkCallback() {
            @Override
            public void onOpenFailed() {
                // Only logs. A caller waiting on lockObj is not woken here and runs into its
                // timeout unless another callback fires.
                MirrorLogger.info3("MirrorDisplayHelper", "phoneBeginRemoteDisplay onMirrorResume");
            }

            @Override
            public void onDismissed(int reason) {
                MirrorLogger.info3("MirrorDisplayHelper", "phoneBeginRemoteDisplay onMirrorDisconnected");
            }

            @Override
            public void onCancelled() {
                MirrorLogger.info3("MirrorDisplayHelper", "phoneBeginRemoteDisplay onMirrorConnected");
                if (null != lockObj) {
                    synchronized (lockObj) {
                        mirrorResult = 0;
                        lockObj.notify();
                    }
                }
                // Called outside the lock and even when lockObj is null, so every onCancelled on
                // this path sends the report.
                reportStartResult(pendingStartReason.get());
            }

            @Override
            public void onClosed() {
                MirrorLogger.info3("MirrorDisplayHelper", "phoneBeginRemoteDisplay onMirrorFailed");
                if (null != lockObj) {
                    synchronized (lockObj) {
                        lockObj.notify();
                    }
                }
            }
        });

    }

    /**
     * Records exposure parameters for the start event and sends the enable-status and display-ref
     * reports, using a source label chosen by start reason. Only reasons 12, 13, 14, 16 and 110
     * report anything; any other value falls through silently. The cases differ only in the label
     * string. Each writes ref, startTime (the current wall-clock time), is_p3 and is_hdr under the
     * same event id, then reports that label with the remote terminal id.
     */
    public void reportStartResult(int startReason) {
        switch (startReason) {
            case 12:
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "ref", "妙享桌面dock栏");
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "startTime", System.currentTimeMillis());
                // The P3 and HDR flags come from the display manager's encoder settings at the
                // moment of reporting.
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "is_p3",
                        DisplayManagerImpl.getInstance().isP3EncodeAllowed());
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "is_hdr",
                        DisplayManagerImpl.getInstance().isHdrEncodeAllowed());
                MiReportUtils.reportFunctionEnableStatus("成功", "", "妙享桌面dock栏", DisplayManagerImpl.getInstance().getRemoteTerminalId());
                MiReportUtils.reportDisplayRef("妙享桌面dock栏", DisplayManagerImpl.getInstance().getRemoteTerminalId());
                break;
            case 13:
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "ref", "手机设备中心");
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "startTime", System.currentTimeMillis());
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "is_p3",
                        DisplayManagerImpl.getInstance().isP3EncodeAllowed());
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "is_hdr",
                        DisplayManagerImpl.getInstance().isHdrEncodeAllowed());
                MiReportUtils.reportFunctionEnableStatus("成功", "", "手机设备中心", DisplayManagerImpl.getInstance().getRemoteTerminalId());
                MiReportUtils.reportDisplayRef("手机设备中心", DisplayManagerImpl.getInstance().getRemoteTerminalId());
                break;
            case 14:
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "ref", "平板设备中心");
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "startTime", System.currentTimeMillis());
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "is_p3",
                        DisplayManagerImpl.getInstance().isP3EncodeAllowed());
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "is_hdr",
                        DisplayManagerImpl.getInstance().isHdrEncodeAllowed());
                MiReportUtils.reportFunctionEnableStatus("成功", "", "平板设备中心", DisplayManagerImpl.getInstance().getRemoteTerminalId());
                MiReportUtils.reportDisplayRef("平板设备中心", DisplayManagerImpl.getInstance().getRemoteTerminalId());
                break;
            case 16:
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "ref", "手机NFC");
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "startTime", System.currentTimeMillis());
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "is_p3",
                        DisplayManagerImpl.getInstance().isP3EncodeAllowed());
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "is_hdr",
                        DisplayManagerImpl.getInstance().isHdrEncodeAllowed());
                MiReportUtils.reportFunctionEnableStatus("成功", "", "手机NFC", DisplayManagerImpl.getInstance().getRemoteTerminalId());
                MiReportUtils.reportDisplayRef("手机NFC", DisplayManagerImpl.getInstance().getRemoteTerminalId());
                break;
            case 110:
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "ref", "手机-手机设备中心");
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "startTime", System.currentTimeMillis());
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "is_p3",
                        DisplayManagerImpl.getInstance().isP3EncodeAllowed());
                EventCache.getInstance().putEventParam("758.0.0.0.36472", "is_hdr",
                        DisplayManagerImpl.getInstance().isHdrEncodeAllowed());
                MiReportUtils.reportFunctionEnableStatus("成功", "", "手机-手机设备中心", DisplayManagerImpl.getInstance().getRemoteTerminalId());
                MiReportUtils.reportDisplayRef("手机-手机设备中心", DisplayManagerImpl.getInstance().getRemoteTerminalId());
                break;
        }
    }

    /**
     * Passes isCtaChecked as true and localVnode as 0.
     */
    public int startRemoteMirrorDisplay(String terminalId, int startReason, String packageName) {
        return startRemoteMirrorDisplayWithCheck(terminalId, startReason, packageName, true, 0);
    }

    /**
     * Reasons 6, 7 and 9 skip the desktop-connected test; any other reason needs it. For example,
     * reason 0 with the desktop link off shows a toast and returns -3 without touching any window.
     * Otherwise the method returns the result of startRemoteMirrorDisplayWithoutCtaCheck.
     */
    public int startRemoteMirrorDisplayWithCheck(String terminalId, int startReason, String packageName, boolean isCtaChecked, int localVnode) {
        MirrorLogger.debug3("MirrorDisplayHelper", "startRemoteMirrorDisplay, "
                + " startReason=" + startReason);
        if (startReason != 6
                && startReason != 7
                && startReason != 9 && !DeviceStatusGenerator.isDesktopConnected()) {
            MirrorLogger.debug3("MirrorDisplayHelper", "desktop switch is off.");
            ToastUtils.showLongToastResId(R.string.mirror_cop_switch_off);
            return -3;
        }

        int ret = startRemoteMirrorDisplayWithoutCtaCheck(terminalId, startReason, packageName,
                isCtaChecked, localVnode);
        return ret;
    }

    /**
     * Starts a mirror and blocks the calling thread until the sink answers. packageName serves
     * here only as the monitor, passed down as lockObj and waited on below. When it is null
     * nothing waits, and the method returns 1 once the start has been handed off. Each failed
     * precondition returns -1 after reporting a failure status and marking step 1 failed in
     * PointTracker.
     */
    public int startRemoteMirrorDisplayDirectly(String terminalId, boolean floatWindow, int startReason, String packageName) {
        MirrorLogger.debug3("MirrorDisplayHelper", "startRemoteMirrorDisplayDirectly, isFloatWindow=" + floatWindow +
                ", startReason=" + startReason);

        // Checks run in a fixed order: no connected device, local invisible mode, remote invisible
        // mode, local file transfer, remote file transfer. The first hit returns, and later checks
        // don't run.
        if (FusionUtils.isNoConnectedDevice()) {
            MirrorLogger.warn3("MirrorDisplayHelper", "startRemoteMirrorDisplayDirectly error, terminal is null!");
            MiReportUtils.reportFunctionEnableStatus("失败", "No Connected Devices", MiReportUtils.describeRef(startReason), DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror错误", false, "No Connected Devices");
            return -1;
        }
        if (DeviceUtils2.isInvisibleModeOn(Mirror.getApp())) {
            MirrorLogger.debug3("MirrorDisplayHelper", "startRemoteMirrorDisplayDirectly error, remote is invisibleMode");
            AuthorizeDialogManager.getInstance().showInvisibleModeDialog(Mirror.getApp(), null, null);
            MiReportUtils.reportFunctionEnableStatus("失败", "Local Is Invisible Mode", MiReportUtils.describeRef(startReason), DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror错误", false, "Local Is Invisible Mode");
            return -1;
        }
        Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(terminalId);
        // An unknown (null) terminal passes this check and the remote transfer check below, where
        // its status is treated as 0.
        if (terminal != null && terminal.isInvisibleMode()) {
            MirrorLogger.debug3("MirrorDisplayHelper", "notify phone show InvisibleModeDialog");
            ToastUtils.showLongToastResId(R.string.mirror_invisible_prompt);
            SimpleEventMessage msg = new SimpleEventMessage();
            msg.event = SimpleEventMessage.TYPE_INVISIBLE_MODE_TIPS;
            // Tells every connected peer to show the invisible-mode tip, not just the target
            // terminal.
            MessageManagerImpl.get().broadcastAll(msg);
            MiReportUtils.reportFunctionEnableStatus("失败", "Remote Is Invisible Mode", MiReportUtils.describeRef(startReason), DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror错误", false, "Remote Is Invisible Mode");
            return -1;
        }

        //判断本地是否正在文件传输
        int status = ConnectionManagerImpl.getInstance().getLocalTerminal().getExtraInt("p2pStatus", 0);
        // A p2pStatus extra of 1 on the local terminal blocks the start; a missing extra reads as
        // 0.
        if (status == 1) {
            MirrorLogger.debug3("MirrorDisplayHelper", "current conflict for p2p when status = " + status);
            ToastUtils.showToastResId(R.string.mirror_p2p_mi_share_prompt);
            MiReportUtils.reportFunctionEnableStatus("失败", "设备文件传输中，请稍后重试", MiReportUtils.describeRef(startReason), DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror错误", false, "Remote File is Transferring");
            return -1;
        }


        //判断远端是否正在文件传输
        Terminal targetTerminal = terminal;
        status = targetTerminal != null ? targetTerminal.getExtraInt("p2pStatus", 0) : 0;
        if (status == 1) {
            ToastUtils.showToastResId(R.string.mirror_p2p_mi_share_prompt_phone);
            MiReportUtils.reportFunctionEnableStatus("失败", "手机正在文件传输，请传输完成后再进行跨屏协作", MiReportUtils.describeRef(startReason), DisplayManagerImpl.getInstance().getRemoteTerminalId());
            PointTracker.getInstance().moveToStep(1, "mirror错误", false, "Remote File is Transferring");
            return -1;
        }
        // Both are set before any window is shown because callbacks may run before this method
        // reaches its wait. A callback that has already written 0 makes the wait below skip.
        pendingStartReason.set(startReason);
        mirrorResult = 1;
        boolean wifiEnabled = Mirror.getApp().getWifiManager().isWifiEnabled();
        MirrorLogger.info3("MirrorDisplayHelper", "checkWifi wifiEnabled:" + wifiEnabled);
        // With Wi-Fi off, the start happens only from the asynchronous onSuccess callback, so this
        // thread goes straight on to the wait below.
        if (!wifiEnabled) {
            WifiOpenController.getInstance().openWifi(new WifiOpenController.OpenCallback() {
                @Override
                public void onSuccess() {
                    startMirrorDisplay(floatWindow, terminalId, startReason, packageName);
                }

                @Override
                public void onFailure() {
                    // On failure the waiter is woken with mirrorResult unchanged, so a call
                    // already waiting returns -1.
                    if (null != packageName) {
                        try {
                            synchronized (packageName) {
                                packageName.notify();
                                PointTracker.getInstance().moveToStep(2, "mirror错误", false, "wifi is not Enabled");
                            }
                        } catch (IllegalMonitorStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            startMirrorDisplay(floatWindow, terminalId, startReason, packageName);
        }
        Map<String, String> entryExtras = new HashMap<>();
        String exposeEntry = null;
        // Only reasons 0 and 6 have an exposure event. The show type follows floatWindow, and no
        // package name is sent.
        if (startReason == 0) {
            exposeEntry = "758.9.3.1.21289";
        } else if (startReason == 6) {
            exposeEntry = "758.9.2.1.21288";
        }
        if (exposeEntry != null) {
            entryExtras.put("mirror_show_type",floatWindow ? "小窗" : "全屏");
            entryExtras.put("app_package_name",null);
            ReportUtils.trackWithTip("expose",exposeEntry,entryExtras);
        }

        if (null != packageName && mirrorResult != 0) {

            try {
                synchronized (packageName) {
                    // Re-checked inside the monitor. A callback that set 0 between the two checks
                    // has already notified, and waiting then would sit out the full timeout.
                    if (mirrorResult != 0) {
                        // Reset to -1, so a timeout or a wake-up without a result (onClosed, Wi-Fi
                        // failure) is returned as -1.
                        mirrorResult = -1;
                        // 15 seconds on non-pad devices, 30 seconds on pads.
                        long waitTime = DeviceUtils2.isNotPad() ? 15000L : 30000L;
                        packageName.wait(waitTime);
                    }
                }

                // Runs after every wait, whatever mirrorResult ended as, and only when the
                // terminal supports sharing and its keyguard is reported locked.
                if(FusionUtils.isSupportShare(terminalId)&&RelayAppRemoteHelper.getInstance().isRemoteKeyguardLocked(terminalId)){
                    MirrorLogger.debug3("MirrorDisplayHelper","set remoteDeviceKeyGuard");
                    SinkViewController.getInstance().setShowLock(terminalId,true);
                }
            } catch (InterruptedException e) {
                // An interrupted wait is only logged. The method then returns the current
                // mirrorResult, which is -1 unless a callback got in first.
                e.printStackTrace();
            }
        }
        MirrorLogger.debug3("MirrorDisplayHelper","startRemoteMirrorDisplayDirectly " + mirrorResult);
        return mirrorResult;
    }

    /**
     * Starts a mirror without waiting. It returns 1 once a window or sub-screen has been
     * requested, or -1 when a check fails. The current user must be the owner. The checks are
     * close to those in startRemoteMirrorDisplayDirectly, but failures here only show toasts and
     * send no failure reports.
     */
    public int startRemoteMirrorDisplayWithoutCtaCheck(String terminalId, int startReason, String packageName, boolean isCtaChecked, int localVnode) {
        MirrorLogger.debug3("MirrorDisplayHelper", "startRemoteMirrorDisplayWithoutCtaCheck, startReason=" + startReason);
        if(!MultiUserUtils.isCurrentUserOwner()){
            return -1;
        }
        // Never changed below, so every path that gets past the checks returns 1.
        int result = 1;
        if (FusionUtils.isNoConnectedDevice()) {
            MirrorLogger.warn3("MirrorDisplayHelper", "startRemoteMirrorDisplay error, terminal is null!");
            return -1;
        }

        if (DeviceUtils2.isInvisibleModeOn(Mirror.getApp())) {
            MirrorLogger.debug3("MirrorDisplayHelper", "startRemoteMirrorDisplay error, remote is invisibleMode");
            AuthorizeDialogManager.getInstance().showInvisibleModeDialog(Mirror.getApp(), null, null);
            return -1;
        }
        Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(terminalId);
        // A terminal that can't be found is tolerated as long as LyraUtils reports a phone
        // connected. The invisible-mode and remote transfer checks are then skipped.
        if (terminal == null && LyraUtils.isNoPhoneConnected()) {
            MirrorLogger.warn3("MirrorDisplayHelper", "startRemoteMirrorDisplay cannot found phone terminal");
            return -1;
        } else if (terminal != null) {
            // The channel is released for a known terminal before its invisible-mode check, so it
            // is released even when that check then refuses the start.
            LyraUtils.releaseChannel();
            if (terminal.isInvisibleMode()) {
                MirrorLogger.debug3("MirrorDisplayHelper", "notify phone show InvisibleModeDialog");
                ToastUtils.showLongToastResId(R.string.mirror_invisible_prompt);
                SimpleEventMessage msg = new SimpleEventMessage();
                msg.event = SimpleEventMessage.TYPE_INVISIBLE_MODE_TIPS;
                MessageManagerImpl.get().broadcastAll(msg);
                return -1;
            }
        }
        //判断本地是否正在文件传输
        int status = ConnectionManagerImpl.getInstance().getLocalTerminal().getExtraInt("p2pStatus", 0);
        if (status == 1) {
            MirrorLogger.debug3("MirrorDisplayHelper", "current conflict for p2p when status = " + status);
            ToastUtils.showToastResId(R.string.mirror_p2p_mi_share_prompt);
            return -1;
        }

        //判断远端是否正在文件传输
        Terminal targetTerminal = terminal;
        status = targetTerminal != null ? targetTerminal.getExtraInt("p2pStatus", 0) : 0;
        if (status == 1) {
            MirrorLogger.warn3("MirrorDisplayHelper", "startRemoteMirrorDisplay p2p status is mi_share");
            ToastUtils.showToastResId(R.string.mirror_p2p_mi_share_prompt_phone);
            return -1;
        }
        // Passes the chosen terminal, so any sink window for a different device is dismissed
        // first.
        SinkViewController.getInstance().dismissIfDifferentDevice(terminalId);

        boolean mirrorAndDeskTypeSeat = SettingsUtils.getSecureInt(Mirror.getApp(),
                "pref_key_mirror_seat", 0) == 1;
        // Supported reasons get a sink window and reason 10 only logs. Every other reason opens a
        // sub-screen through MirrorController with the seat setting and isCtaChecked.
        if (MirrorController.getInstance().isSupportedStartReason(startReason)) {
            SinkViewController.getInstance().showSinkWindow(
                    MirrorController.getInstance().isSupportedStartReason(startReason),
                    terminalId, startReason, mirrorAndDeskTypeSeat, new SinkCallback() {
                        @Override
                        public void onOpenFailed() {
                            // Same gate as the float window: reasons other than 6 that aren't
                            // supported send nothing and leave relay state alone.
                            if (startReason != 6 && !MirrorController.getInstance().isSupportedStartReason(startReason)) {
                                return;
                            }
                            FusionUtils.sendMessageByP2p(
                                    ScreenActionMessage.generateOpenMirrorScreenMsg(startReason, packageName),
                                    terminalId);

                            // Relay state is set only after the open-mirror-screen message has
                            // been sent, and only in this callback.
                            RelayAppRemoteHelper.getInstance().setRelayState();
                        }

                        @Override
                        public void onDismissed(int reason) {
                        }

                        @Override
                        public void onCancelled() {
                            // Sends the same message with packageName but doesn't touch relay
                            // state.
                            FusionUtils.sendMessageByP2p(
                                    ScreenActionMessage.generateOpenMirrorScreenMsg(startReason, packageName),
                                    terminalId);
                        }

                        @Override
                        public void onClosed() {
                        }
                    });
        } else if (startReason == 10) {
            // 从长按拖拽触发
            MirrorLogger.debug3("MirrorDisplayHelper", "long_press_drag start subScreen");
        } else {
            MirrorController.getInstance().showSubScreen(terminalId,
                    startReason, packageName, mirrorAndDeskTypeSeat, isCtaChecked);
        }
        Map<String, String> entryExtras = new HashMap<>();
        String exposeEntry = null;
        if (startReason == 0) {
            exposeEntry = "758.9.3.1.21289";
        } else if (startReason == 6) {
            exposeEntry = "758.9.2.1.21288";
        }
        if (exposeEntry != null) {
            // Always the label that startRemoteMirrorDisplayDirectly uses for a non-float window,
            // and here the real package name is sent.
            entryExtras.put("mirror_show_type","全屏");
            entryExtras.put("app_package_name",packageName);
            ReportUtils.trackWithTip("expose",exposeEntry,entryExtras);
        }
        return result;
    }
}
