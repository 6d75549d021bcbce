/*
 * Routes incoming messages from a remote device to local subsystems through one shared instance.
 * canHandle claims a message when the cast handler wants it or its exact class is in the static
 * set. onMessage first lets the cast handler consume it, then dispatches on message type: volume
 * and permission changes, device status, simple events, and input (key, mouse, drag, finger,
 * screen action) forwarded back to the cast handler. A true result means consumed and false means
 * not handled; the false cases are a non-pad volume message, unknown status or event codes, and a
 * type outside the handled list.
 */
package remote.pad;

import app.recent.RecentAppsManager;

import app.permission.PermissionUtils;

import cast.control.CastMessageHandler;
import cast.control.HidKeyboardManager;

import app.report.EventCache;
import app.report.MiReportUtils;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.activity.PermissionDialogActivity;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.DragMessage;
import com.xiaomi.mirror.message.FingerMessage;
import com.xiaomi.mirror.message.KeyMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MouseMessage;
import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.ScreenPermissionMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.VolumeValueMessage;
import com.xiaomi.mirror.message.proto.Screen;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.CallRelayService;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.relay.MirrorDisplayHelper;
import com.xiaomi.mirror.relay.MiTrustSdkHelper;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.sink.MirrorController;

import java.util.HashSet;

import app.context.PacketRouter;

import app.mirror.util.FusionUtils;
import app.mirror.util.NotificationUtils;
import app.mirror.util.DeviceUtils2;

import app.synergy4.DeviceStatusManager;

import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorScreenLauncher;

import app.dragdrop.DragDropCapabilitiesManager;
import app.dragdrop.StartDragAndDropMessageHandler;

public class RemotePadDeviceHandler extends PacketRouter.DeviceMessageHandler {
    /**
     * Matched with getClass(), so a subclass of a listed message type is not accepted by this set.
     * It is filled once in the static initializer below.
     */
    public static final HashSet messageClasses = new HashSet();

    static {
        messageClasses.add(RequestAppScreenMessage.class);
        messageClasses.add(VolumeValueMessage.class);
        messageClasses.add(ScreenPermissionMessage.class);
        messageClasses.add(DeviceStatusMessage.class);
        messageClasses.add(SimpleEventMessage.class);
        messageClasses.add(KeyMessage.class);
        messageClasses.add(MouseMessage.class);
        messageClasses.add(DragMessage.class);
        messageClasses.add(FingerMessage.class);
        messageClasses.add(ScreenActionMessage.class);
    }

    public static RemotePadDeviceHandler getInstance() {
        // The holder's static field is created when the nested class is first initialized, which
        // happens on the first call here.
        return InstanceHolder.getInstance();
    }

    @Override
    public boolean canHandle(String deviceId, Channel channel, Message message) {
        // Both checks always run because the results are stored before being combined, so
        // shouldHandleMessage is called even for listed classes.
        boolean canHandleMessage = CastMessageHandler.getInstance().shouldHandleMessage(deviceId, message);
        boolean contains = messageClasses.contains(message.getClass());
        if (canHandleMessage || contains) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onMessage(String deviceId, Message message) {
        // The cast handler gets the first chance at every message; when it returns true, none of
        // the type branches below run, even for listed types.
        if (CastMessageHandler.getInstance().handleMessage(deviceId, message)) {
            MirrorLogger.info("RemotePadDeviceHandler", "CastCommonHandler has handleMessage");
            return true;
        } else if (message instanceof RequestAppScreenMessage) {
            // Always reports consumed, whatever the drag-and-drop handler does with the request.
            StartDragAndDropMessageHandler.getInstance().handleRequestAppScreen("RemotePadDeviceHandler", (RequestAppScreenMessage) message, deviceId);
            return true;
        } else if (message instanceof VolumeValueMessage) {
            // On a device that is not a pad, the volume message is reported as not handled.
            if (!DeviceUtils2.isPad()) {
                return false;
            }
            boolean isSinkDevice = SinkViewController.getInstance().isSinkDevice(deviceId);
            boolean hasSubScreen = MirrorController.getInstance().hasSubScreen();
            // The volume is applied only when this device is a sink or a sub-screen exists.
            // Otherwise control falls out of the chain to the final return, so the message still
            // counts as consumed.
            if (isSinkDevice || hasSubScreen) {
                Mirror.getMainService().getDeviceStatusManager().setVolume(((VolumeValueMessage) message).value);
                return true;
            }
        } else if (message instanceof ScreenPermissionMessage) {
            int permissionState = ((ScreenPermissionMessage) message).permissionState;
            // A granted state needs no action. Every denied state ends with the permission dialog,
            // even when no sink window or sub-screen was open.
            if (PermissionUtils.isPermissionGranted(permissionState)) {
                return true;
            }
            boolean isSinkViewConnected = SinkViewController.getInstance().isSinkViewConnected();
            boolean hasSubScreen = MirrorController.getInstance().hasSubScreen();
            // Both the sink window and the sub-screens are closed when both are present; each one
            // is closed alone when only it is present.
            if (isSinkViewConnected && hasSubScreen) {
                SinkViewController.getInstance().dismissSinkWindow();
                MirrorController.getInstance().closeAllSubScreen(3);
            } else if (isSinkViewConnected) {
                SinkViewController.getInstance().dismissSinkWindow();
            } else if (hasSubScreen) {
                MirrorController.getInstance().closeAllSubScreen(3);
            } else {
                MirrorLogger.info("RemotePadDeviceHandler", "MessageHandler close p2p channel because permission denied");
            }
            // The raw permission state is passed to the dialog, so the dialog can show which
            // denial occurred.
            Mirror.getApp().startActivity(PermissionDialogActivity.createIntent(deviceId, permissionState));
            return true;
        } else if (message instanceof DeviceStatusMessage) {
            DeviceStatusMessage deviceStatusMessage = (DeviceStatusMessage) message;
            // Every known status type leaves the switch through break and then returns true; only
            // an unrecognized type returns false.
            switch (deviceStatusMessage.type) {
                case DeviceStatusMessage.TYPE_KEYGUARD_LOCK:
                    MirrorController.getInstance().setRemoteKeyGuardLockStatus(deviceId, deviceStatusMessage.keyguardLock);
                    RelayAppRemoteHelper.getInstance().onRemoteKeyguardChanged(deviceId, deviceStatusMessage.keyguardLock);
                    break;
                case DeviceStatusMessage.TYPE_REQUEST_WAKE_UP:
                    // Wake-up runs only when the flag is true; a false flag is still consumed
                    // without action.
                    if (deviceStatusMessage.requestWakeUp) {
                        Mirror.getMainService().getDeviceStatusManager().requestWakeUp(FusionUtils.isDirectDevice(deviceId));
                        break;
                    }
                    break;
                case DeviceStatusMessage.TYPE_PC_LOCK:
                case DeviceStatusMessage.TYPE_PAD_LOCK:
                    // Both lock types share this path. Audio state is the inverse of the lock flag
                    // (deviceLock true gives false), and it is applied only while display 0 is
                    // active.
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(true ^ deviceStatusMessage.deviceLock);
                        break;
                    }
                    break;
                case DeviceStatusMessage.TYPE_REQUEST_LOCK:
                    Mirror.getMainService().getDeviceStatusManager().getStatusHelper().setDriverLeftCar(deviceStatusMessage.requestLock);
                    break;
                case DeviceStatusMessage.TYPE_SCREEN_RECORD:
                    // The recording warning is shown or cancelled only when display 0 is ready for
                    // this device; otherwise the flag is ignored.
                    if (DisplayManagerImpl.getInstance().isDisplayReady(deviceId, 0)) {
                        if (!deviceStatusMessage.screenRecord) {
                            NotificationUtils.cancelScreenRecordWarningNotification();
                            break;
                        } else {
                            NotificationUtils.showScreenRecordWarningNotification(deviceId);
                            break;
                        }
                    }
                    break;
                case DeviceStatusMessage.TYPE_HAS_INPUT_DEVICE:
                    boolean hasInputDevice = deviceStatusMessage.hasInputDevice;
                    boolean isKeyboardShared = HidKeyboardManager.isKeyboardShared();
                    // Runs when the mirror display is ready or the remote reports an input device.
                    if (DisplayManagerImpl.getInstance().isDisplayReady(deviceId, 0) || hasInputDevice) {
                        // hasInputDevice true with no shared keyboard gives 0. No input device, or
                        // a shared keyboard, gives 1.
                        int state = (!hasInputDevice || isKeyboardShared) ? 1 : 0;
                        try {
                            MirrorLogger.info("RemotePadDeviceHandler", "setMirrorInputMethodState state:" + state);
                            Mirror.getApp().getMirrorManagerInterface().setMirrorInputMethodState(Mirror.getApp(), state);
                        } catch (NoSuchMethodError e) {
                            e.printStackTrace();
                            MirrorLogger.e("RemotePadDeviceHandler", e.getMessage());
                        }
                    }
                    // On a non-pad with a shared keyboard, losing the remote input device closes
                    // that device's virtual HID keyboard.
                    if (DeviceUtils2.isNotPad() && isKeyboardShared && !hasInputDevice) {
                        HidKeyboardManager.closeVirtualHidForDevice(deviceId);
                    }
                    break;
                default:
                    MirrorLogger.e("RemotePadDeviceHandler", "not handle msg:" + message);
                    return false;
            }
            return true;
        } else if (message instanceof SimpleEventMessage) {
            SimpleEventMessage simpleEventMessage = (SimpleEventMessage) message;
            // Cases that break instead of returning fall through to the final return true below,
            // so every listed event is consumed; only the default case returns false.
            switch (simpleEventMessage.event) {
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_FROM_REMOTE:
                    RelayAppLocalHelper.getInstance().notifyAppRelaySync(deviceId, simpleEventMessage.strValue, simpleEventMessage.sessionId);
                    return true;
                case SimpleEventMessage.TYPE_RUN_PHONE_APP:
                    MirrorScreenLauncher.handleSimpleEvent("RemotePadDeviceHandler", deviceId, simpleEventMessage);
                    return true;
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE:
                    RelayAppRemoteHelper.getInstance().handleRelayMessage(deviceId, simpleEventMessage, true, true);
                    return true;
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_SERVER_RESPONSE:
                    RelayAppLocalHelper.getInstance().onSimpleEvent(simpleEventMessage, true);
                    return true;
                case SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION:
                    RelayAppRemoteHelper.getInstance().handleSimpleEvent(deviceId, simpleEventMessage);
                    return true;
                case SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE:
                    // Any value other than 1 reports result -2 for the message's session; a value
                    // of 1 needs no action.
                    if (simpleEventMessage.intValue != 1) {
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(simpleEventMessage.sessionId, -2);
                        break;
                    }
                    break;
                case SimpleEventMessage.TYPE_MIRROR_CALL_KEY:
                    CallRelayService.getInstance().onKeyGot(simpleEventMessage.strValue);
                    return true;
                case SimpleEventMessage.TYPE_MIRROR_CALL_START:
                    CallRelayService.getInstance().startAudioSource();
                    return true;
                case SimpleEventMessage.TYPE_MIRROR_CALL_STOP:
                    CallRelayService.getInstance().stopAudioSource();
                    return true;
                case SimpleEventMessage.TYPE_MIRROR_CLOSED:
                    CallRelayService.getInstance().showMirrorClosedToast();
                    return true;
                case SimpleEventMessage.TYPE_PREPARE_RESPONSE_RELAY_APP:
                    if (simpleEventMessage.intValue != 1) {
                        // Here a value other than 1 reports -7 for the session; a value of 1
                        // breaks out and is still consumed.
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(simpleEventMessage.sessionId, -7);
                        return true;
                    }
                    break;
                case SimpleEventMessage.TYPE_MI_TRUST_SDK_CALL_REMOTE_AUTH:
                    // The boolean is inverted into a mode: false gives 1 and true gives 0.
                    MiTrustSdkHelper.getInstance().callRemotePasswordWithMode(deviceId, !simpleEventMessage.booleanValue ? 1 : 0);
                    return true;
                case SimpleEventMessage.TYPE_MIRROR_SCREEN_RECORD:
                    DeviceStatusManager statusManager = Mirror.getMainService().getDeviceStatusManager();
                    // When the status manager is null, the recording check is skipped but the
                    // event is still consumed.
                    if (statusManager != null) {
                        statusManager.checkRecordingApps();
                        return true;
                    }
                    break;
                case SimpleEventMessage.TYPE_WAKE_UP_FLOAT_BUBBLE_VIEW:
                    SinkViewController.getInstance().resetSinkWindow();
                    return true;
                case SimpleEventMessage.TYPE_MIRROR_CALL_SINK_START:
                    CallRelayService.getInstance().startAudioSink(simpleEventMessage.intValue);
                    return true;
                case SimpleEventMessage.TYPE_EVENT_PAD_SOUND_ON:
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        // The sound flag is inverted, so sound-on true sets audio state false;
                        // nothing happens while display 0 is inactive.
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(true ^ simpleEventMessage.booleanValue);
                        return true;
                    }
                    break;
                case SimpleEventMessage.TYPE_PULL_UP_PHONE_APP:
                    RecentAppsManager.getInstance().pullUpApp(simpleEventMessage.strValue);
                    break;
                case SimpleEventMessage.TYPE_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR:
                    // After the mirror display is started, the event cache collects the result,
                    // package name, enable type and start time under one event key before the
                    // duration report.
                    MirrorDisplayHelper.getInstance().startRemoteMirrorDisplayWithCheck(deviceId, Screen.CreateScreenReason.WINDOW_CONTROL_BUTTONS.getNumber(), simpleEventMessage.strValue, true, 1);
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "result", "\u6210\u529f");
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "app_package_name", simpleEventMessage.strValue);
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "enable_type", "\u7a97\u53e3\u63a7\u5236\u5668");
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "startTime", System.currentTimeMillis());
                    // This reads the clock again, so the value can differ slightly from the cached
                    // start time written just above.
                    MiReportUtils.reportFunctionEnableDuration(System.currentTimeMillis());
                    return true;
                case SimpleEventMessage.TYPE_DEVICE_INFO:
                    DragDropCapabilitiesManager.getInstance().parseDeviceInfo(deviceId, simpleEventMessage.strValue);
                    return true;
                case SimpleEventMessage.TYPE_QUERY_SCREEN_PERMISSION:
                    PermissionUtils.syncPermissionState(deviceId);
                    return true;
                default:
                    MirrorLogger.e("RemotePadDeviceHandler", "not handle msg:" + message);
                    return false;
            }
        } else if (message instanceof KeyMessage) {
            CastMessageHandler.getInstance().handleKeyMessage((KeyMessage) message, deviceId);
            return true;
        } else if (message instanceof MouseMessage) {
            CastMessageHandler.getInstance().handleMouseMessage((MouseMessage) message, deviceId);
            return true;
        } else if (message instanceof DragMessage) {
            CastMessageHandler.getInstance().handleDragMessage((DragMessage) message, deviceId);
            return true;
        } else if (message instanceof FingerMessage) {
            CastMessageHandler.getInstance().handleFingerMessage((FingerMessage) message, deviceId);
            return true;
        } else if (!(message instanceof ScreenActionMessage)) {
            return false;
        } else {
            CastMessageHandler.getInstance().handleScreenAction((ScreenActionMessage) message, deviceId);
            return true;
        }
        // Reached only by the volume branch when neither sink nor sub-screen applies, and by
        // simple-event cases that break.
        return true;
    }

    /**
     * The instance is built during this class's static initialization, on first use, and never
     * replaced by code shown here.
     */
    public abstract static class InstanceHolder {
        public static RemotePadDeviceHandler instance = new RemotePadDeviceHandler();

        public static RemotePadDeviceHandler getInstance() {
            return instance;
        }
    }
}
