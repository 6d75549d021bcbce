/*
 * Routes each message that arrives on a channel from a remote device to the component that acts on
 * it, choosing the branch by the message's runtime type. Session messages with a non-zero session
 * id go to the session handler; keyboard-sharing requests and responses, HID commands and reports,
 * device status updates and trust messages are handled in place or passed to their managers. A
 * local handled flag records whether a branch consumed the message, and anything left unhandled,
 * including unmatched types, goes to the common handler.
 */
package app.message3;

import app.lyra.SessionMessageHandler;
import app.lyra3.LyraManager;

import com.android.commands.hid.Device;
import com.android.commands.hid.HidManager;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.CommonMessageHandler;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.HIDReportMessage;
import com.xiaomi.mirror.message.HidCommendMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.SessionMessage;
import com.xiaomi.mirror.message.ShareKeyboardRequestMessage;
import com.xiaomi.mirror.message.ShareKeyboardResponseMessage;
import com.xiaomi.mirror.message.TrustMessage;
import com.xiaomi.mirror.message.proto.HidReport;
import com.xiaomi.mirror.message.proto.ShareKeyboard;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.MessageDispatcher;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.trust.RemoteTrustManager;
import com.xiaomi.mirror.trust.TrustRoleManager;

import app.mirror.share.KeyboardShareController;

import app.share.ShareMirrorManager;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.NotificationUtils;

import mirror.display.DisplayManagerImpl;

import cast.control.HidKeyboardManager;

public class MirrorMessageHandler {



    /**
     * Returns the handler held by the manager singleton; this class stores no instance of its own.
     */
    public static MirrorMessageHandler getInstance() {
        return LyraManager.getInstance().getMessageHandler();
    }

    public void handleMessage(Channel channel, Message msg) {
        SessionMessage sessionMessageReceived;
        // The remote device id is taken from the channel rather than the message and serves as the
        // key for the per-device calls below.
        String remoteDeviceId = channel.getDeviceId();
        boolean handled = false;
        MirrorLogger.debug3("MessageHandler",
                "handleMessage channelId:" + channel.getChannelId() + ", from device:" + remoteDeviceId
                + ",msg:" + msg.toString());



        // Session messages without a session id fall through to the type-specific handling below
        if (msg instanceof SessionMessage
                && (sessionMessageReceived = (SessionMessage) msg).getSessionId() != 0) {
            // handled takes the session handler's result, so a session message it does not resolve
            // still reaches the fallback.
            handled = SessionMessageHandler.getInstance().resolveMessage(remoteDeviceId, sessionMessageReceived);
        }
        else if (msg instanceof ShareKeyboardRequestMessage) {
            handled = true;
            // The peer's request is accepted and a virtual HID opened only when the peer has a
            // keyboard, this device is not a pad, no keyboard is already shared and the share
            // version is at least 2; every other case closes the keyboard share socket.
            ShareKeyboardRequestMessage msgkeyboard = (ShareKeyboardRequestMessage) msg;
            // 对方请求键盘共享
            if (msgkeyboard.isHasKeyboard() && DeviceUtils2.isNotPad() && !HidKeyboardManager.isKeyboardShared() &&
                    ShareMirrorManager.getInstance().getDeviceShareVersion() >= 2 ) {
                MirrorLogger.debug3("MessageHandler", "initDevice");
                HidKeyboardManager.openVirtualHid(channel);
            } else {
                KeyboardShareController.getInstance().closeSocketConnection();
            }
        } else if (msg instanceof ShareKeyboardResponseMessage) {
            handled = true;
            ShareKeyboardResponseMessage msgkeyboard = (ShareKeyboardResponseMessage) msg;
            // Only a SUCCESS result connects; other results are consumed with no action.
            if (msgkeyboard.getResult() == ShareKeyboard.KeyboardResponse.Result.SUCCESS) {
                // 对方回复接受键盘共享
                KeyboardShareController.getInstance().connect(channel);
            }
        } else if (msg instanceof HidCommendMessage) {
            // HID command messages are marked handled with no action, which keeps them out of the
            // fallback.
            handled = true;
        } else if (msg instanceof HIDReportMessage) {
            // A report without a command stays unhandled and goes to the common handler; a report
            // with a command is consumed whether or not its type is COMMON_COMMAND.
            handled = false;
            HidReport.HIDReport hid = ((HIDReportMessage) msg).getHidReport();
            if (hid.hasCommand()) {
                if (hid.getCommand().getType() == HidReport.HIDReport.HIDCommand.Type.COMMON_COMMAND) {

                    // The command payload is sent as a raw report to the current HID device, and
                    // is dropped when no device exists.
                    byte[] data = hid.getCommand().getData().toByteArray();
                    Device device = HidManager.getInstance().getDevice();
                    if (device != null) {
                        device.sendReport(data);
                    }
                }
                handled = true;
            }
        } else if (msg instanceof DeviceStatusMessage) {
            // Every status type is marked handled, including types the switch does not list, so
            // none of them reaches the fallback.
            handled = true;
            DeviceStatusMessage message = (DeviceStatusMessage) msg;
            switch (message.type) {
                case DeviceStatusMessage.TYPE_REQUEST_WAKE_UP:
                    if (message.requestWakeUp) {
                        // Wake-up is requested only when the flag is set, passing whether the
                        // sender is a direct device.
                        Mirror.getMainService().getDeviceStatusManager().requestWakeUp(FusionUtils.isDirectDevice(remoteDeviceId));
                    }
                    break;
                case DeviceStatusMessage.TYPE_PC_LOCK:
                case DeviceStatusMessage.TYPE_PAD_LOCK:
                    // For both lock types the mirror audio state is set to the inverse of the lock
                    // flag, but only while display 0 is active.
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(!message.deviceLock);
                    }
                    break;
                case DeviceStatusMessage.TYPE_REQUEST_LOCK:
                    Mirror.getMainService().getDeviceStatusManager().getStatusHelper().setDriverLeftCar(message.requestLock);
                    break;
                case DeviceStatusMessage.TYPE_SCREEN_RECORD:
                    // The warning is shown or cancelled only for a trusted device whose display 0
                    // is ready.
                    if (FusionUtils.isTrustedDevice(remoteDeviceId)) {
                        if (DisplayManagerImpl.getInstance().isDisplayReady(remoteDeviceId, 0)) {
                            if (message.screenRecord) {
                                NotificationUtils.showScreenRecordWarningNotification(remoteDeviceId);
                            } else {
                                NotificationUtils.cancelScreenRecordWarningNotification();
                            }
                        }
                    }
                    break;
                case DeviceStatusMessage.TYPE_HAS_INPUT_DEVICE:
                    boolean hasInputDevice = message.hasInputDevice;
                    final boolean canShare = HidKeyboardManager.isKeyboardShared();
                    // && binds tighter than ||, so the state is updated when the device is trusted
                    // with a ready display, or whenever the peer reports an input device. The
                    // value is 1 when the peer has no input device or a keyboard is already
                    // shared, else 0; a peer with an input device and no active share gives 0.
                    if (FusionUtils.isTrustedDevice(remoteDeviceId) && DisplayManagerImpl.getInstance().isDisplayReady(remoteDeviceId, 0)
                            || hasInputDevice) {
                        try {
                            Mirror.getApp().getMirrorManagerInterface().setMirrorInputMethodState(Mirror.getApp(), (!hasInputDevice || canShare) ? 1 : 0);
                        } catch (NoSuchMethodError noSuchMethod) {
                            MirrorLogger.error3("MessageHandler", noSuchMethod.getMessage());
                        }
                    }
                    // On a non-pad device with an active keyboard share, the virtual HID is closed
                    // once the peer stops reporting an input device.
                    if (DeviceUtils2.isNotPad() && canShare && !hasInputDevice) {
                        HidKeyboardManager.closeVirtualHid(channel);
                        break;
                    }
                    break;
                case DeviceStatusMessage.TYPE_SCREEN_OFF:
                    if (SinkViewController.getInstance().isSinkViewVisible()) {
                        // Nothing happens while the sink view is hidden; on a pad, clearing
                        // screen-off is applied after a 400 ms delay on the main handler, and
                        // every other case sets the lock state at once.
                        if (DeviceUtils2.isPad() && !message.screenOff) {
                            Mirror.getApp().getMainHandler().postDelayed(() ->
                                            SinkViewController.getInstance().setShowLock(remoteDeviceId,
                                            message.screenOff),
                                    400);
                            break;
                        } else {
                            SinkViewController.getInstance().setShowLock(remoteDeviceId, message.screenOff);
                            break;
                        }
                    }
                    break;
                case DeviceStatusMessage.TYPE_SECURITY_WINDOWS:
                    // Screen 0 toggles authentication on the sink view; other screen ids are
                    // dispatched only when a sub-screen exists and are otherwise ignored.
                    if (message.screenId == 0) {
                        SinkViewController.getInstance().setAuthEnabled(message.securityEnter);
                        break;
                    } else if (MirrorController.getInstance().hasSubScreen()) {
                        MessageDispatcher.getInstance().dispatchState(message.securityEnter, message.screenId);
                        break;
                    }
                    break;
                case DeviceStatusMessage.TYPE_KEYGUARD_LOCK:
                    // The keyguard state is recorded and relayed before the trust manager updates
                    // auth support from the same message.
                    MirrorController.getInstance().setRemoteKeyGuardLockStatus(remoteDeviceId, message.keyguardLock);
                    RelayAppRemoteHelper.getInstance().onRemoteKeyguardChanged(remoteDeviceId, message.keyguardLock);
                    boolean isSupportAuth = RemoteTrustManager.getInstance().updateIsSupportAuth(message);
                    boolean isSupportCrossLock = RemoteTrustManager.getInstance().canAuth();
                    MirrorLogger.debug3("MessageHandler", "isSupportAuth=" + isSupportAuth + ", isSupportCrossLock=" + isSupportCrossLock);
                    // Without both auth support and cross-lock the plain keyguard path refreshes
                    // the lock view; with both, the cross-lock path is taken and its view is
                    // refreshed only on lock. In both paths the lock overlay is set only while the
                    // sink view is hidden.
                    if (!isSupportAuth || !isSupportCrossLock) {
                        SinkViewController.getInstance().onSinkKeyguardLockChanged(remoteDeviceId, message.keyguardLock);
                        if (!SinkViewController.getInstance().isSinkViewVisible()) {
                            SinkViewController.getInstance().setShowLock(remoteDeviceId, message.keyguardLock);
                        }
                        SinkViewController.getInstance().onUpdateKeyguardLockView(remoteDeviceId, message.keyguardLock);
                        break;
                    } else {
                        SinkViewController.getInstance().onKeyguardLockChanged(remoteDeviceId, message.keyguardLock);
                        if (!SinkViewController.getInstance().isSinkViewVisible()) {
                            SinkViewController.getInstance().setShowLock(remoteDeviceId, message.keyguardLock);
                        }
                        if (message.keyguardLock) {
                            SinkViewController.getInstance().onUpdateKeyguardCrossLockView(remoteDeviceId);
                        }
                        break;
                    }
            }

        }
        else if (msg instanceof TrustMessage) {
            handled = true;
            // Trust messages are passed to the trust role manager together with the sender's
            // device id.
            TrustRoleManager.getInstance().dispatchMessage(remoteDeviceId, (TrustMessage) msg);
        }

        // Fallback for unmatched types and for branches that left handled false.
        if (!handled) {
            CommonMessageHandler.handleMessage("MessageHandler", remoteDeviceId, msg, true);
        }
    }
}
