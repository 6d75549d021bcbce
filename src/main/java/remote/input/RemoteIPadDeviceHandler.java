/*
 * Routes messages arriving from a remote device to the local mirroring components. canHandle
 * accepts a message when the cast handler wants it or its exact class is listed in
 * handledMessageTypes. onMessage first offers the message to the cast handler's generic
 * handleMessage; only if that declines does it dispatch on the message type to volume, permission,
 * device status, simple event and input handling. The return value says whether the message was
 * consumed: false for a volume message on a non-pad device, for unknown status or event types and
 * for unlisted classes, and true otherwise. The class holds no mutable state and is a singleton
 * reached through a holder class.
 */
package remote.input;

import session.SessionStore;
import android.content.Intent;
import android.view.Display;

import app.context.PacketRouter;

import cast.control.CastMessageHandler;

import app.report.MiReportUtils;
import app.report.EventCache;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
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
import com.xiaomi.mirror.relay.CallRelayService;
import com.xiaomi.mirror.relay.MirrorDisplayHelper;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.MiTrustSdkHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.sink.MessageDispatcher;

import java.util.HashSet;

import app.mirror.util.FusionUtils;
import app.mirror.util.DeviceUtils2;

import app.synergy4.DeviceStatusManager;

import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorScreenLauncher;

import app.dragdrop.StartDragAndDropMessageHandler;
import app.dragdrop.DragDropCapabilitiesManager;

import app.permission.PermissionUtils;

/**
 * 远程设备消息处理类
 */
public class RemoteIPadDeviceHandler extends PacketRouter.DeviceMessageHandler {

    private static final String TAG = "RemoteIPadDeviceHandler";

    /**
     * Exact classes this handler claims in canHandle; because the lookup uses getClass, a subclass
     * of a listed type is not matched unless it is added here too.
     */
    public static final HashSet<Class> handledMessageTypes = new HashSet<>();

    static {
        handledMessageTypes.add(RequestAppScreenMessage.class);
        handledMessageTypes.add(VolumeValueMessage.class);
        handledMessageTypes.add(ScreenPermissionMessage.class);
        handledMessageTypes.add(DeviceStatusMessage.class);
        handledMessageTypes.add(SimpleEventMessage.class);
        handledMessageTypes.add(KeyMessage.class);
        handledMessageTypes.add(MouseMessage.class);
        handledMessageTypes.add(DragMessage.class);
        handledMessageTypes.add(FingerMessage.class);
        handledMessageTypes.add(ScreenActionMessage.class);
    }

    public RemoteIPadDeviceHandler() {
    }

    /**
     * The nested holder defers building the instance until getInstance first touches it, and class
     * initialization makes that construction happen once.
     */
    public abstract static class SingletonHolder {
        public static final RemoteIPadDeviceHandler INSTANCE = new RemoteIPadDeviceHandler();

        public static RemoteIPadDeviceHandler getInstance() {
            return INSTANCE;
        }
    }

    public static RemoteIPadDeviceHandler getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Each branch either returns directly or breaks out of its switch to the shared return true at
     * the end, so a handled switch case counts as consumed even when its guard skipped all the
     * work.
     */
    @Override
    public boolean onMessage(String deviceId, Message msg) {
        // 1. 优先使用Cast通用Handler处理Cast相关消息
        if (CastMessageHandler.getInstance().handleMessage(deviceId, msg)) {
            MirrorLogger.debug3(TAG, "CastCommonHandler has handleMessage");
            return true;
        }
        // 2. 处理Mirror独有的及个性化消息
        if (msg instanceof RequestAppScreenMessage) {
            StartDragAndDropMessageHandler.getInstance().handleRequestAppScreen(TAG, (RequestAppScreenMessage) msg, deviceId);
            return true;
        }
        if (msg instanceof VolumeValueMessage) {
            // On a pad the volume is applied only if the sender is the sink device or a sub-screen
            // is open. Otherwise control reaches the final return true, so the message is still
            // consumed with no effect. Other device types return false.
            if (DeviceUtils2.isPad()) {
                final boolean isSink = SinkViewController.getInstance().isSinkDevice(deviceId);
                final boolean hasSub = MirrorController.getInstance().hasSubScreen();
                if (isSink || hasSub) {
                    VolumeValueMessage message = (VolumeValueMessage) msg;
                    Mirror.getManagers().getDeviceStatusManager().setVolume(message.value);
                    return true;
                }
            } else {
                return false;
            }
        } else if (msg instanceof ScreenPermissionMessage) {
            int permissionState = ((ScreenPermissionMessage) msg).permissionState;
            // A granted state needs no action. For any other state, an open sink window and any
            // sub-screens are closed, the sub-screens with reason 3. The permission dialog is then
            // started in every case, including when nothing was open and only a log line is
            // written.
            if (PermissionUtils.isPermissionGranted(permissionState)) {
                return true;
            }
            final boolean isSink = SinkViewController.getInstance().isSinkViewConnected();
            final boolean hasSub = MirrorController.getInstance().hasSubScreen();
            if (isSink && hasSub) {
                SinkViewController.getInstance().dismissSinkWindow();
                MirrorController.getInstance().closeAllSubScreen(3);
            } else if (isSink) {
                SinkViewController.getInstance().dismissSinkWindow();
            } else if (hasSub) {
                MirrorController.getInstance().closeAllSubScreen(3);
            } else {
                MirrorLogger.debug3(TAG, "MessageHandler close p2p channel because permission denied");
            }

            Intent intent = PermissionDialogActivity.createIntent(deviceId, permissionState);
            Mirror.getInstance().startActivity(intent);
            return true;
        } else if (msg instanceof DeviceStatusMessage) {
            DeviceStatusMessage message = (DeviceStatusMessage) msg;
            switch (message.type) {
                case DeviceStatusMessage.TYPE_REQUEST_LOCK:
                    Mirror.getMainService().getScreenLockController().setLocked(message.requestLock);
                    break;

                // Both lock types pass the inverse of deviceLock to updateMirrorAudioState: a
                // locked device gives false and an unlocked one gives true. This applies only
                // while the default display is active.
                case DeviceStatusMessage.TYPE_PC_LOCK:
                case DeviceStatusMessage.TYPE_PAD_LOCK:
                    if (DisplayManagerImpl.getInstance().isDisplayActive(Display.DEFAULT_DISPLAY)) {
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(!message.deviceLock);
                    }
                    break;
                case DeviceStatusMessage.TYPE_REQUEST_WAKE_UP:
                    // Only a true request triggers a wake-up; the flag passed along says whether
                    // the sender is a direct device.
                    if (message.requestWakeUp) {
                        Mirror.getManagers().getDeviceStatusManager().requestWakeUp(FusionUtils.isDirectDevice(deviceId));
                    }
                    break;
                case DeviceStatusMessage.TYPE_HAS_INPUT_DEVICE:
                    boolean hasInputDevice = message.hasInputDevice;
                    // The mode is 0 when the remote reports an input device and 1 otherwise. With
                    // no input device it is set only once the default display is ready for this
                    // sender, so no device and no ready display leaves the state unchanged. A
                    // thrown exception is logged, and the message still counts as handled.
                    if (DisplayManagerImpl.getInstance().isDisplayReady(deviceId, Display.DEFAULT_DISPLAY) || hasInputDevice) {
                        try {
                            Mirror.getInstance().getMirrorInputManager().setMirrorInputMethodState(Mirror.getInstance(), hasInputDevice ? 0 : 1);
                        }catch (Exception e) {
                            MirrorLogger.error2(TAG, e.getMessage(), e);
                        }
                    }
                    break;
                case DeviceStatusMessage.TYPE_SECURITY_WINDOWS:
                    // Screen id 0 targets the sink window and toggles its auth state; any other id
                    // is forwarded with that screen id, but only while sub-screens exist.
                    if (message.screenId == 0) {
                        SinkViewController.getInstance().setAuthEnabled(message.securityEnter);
                    } else if (MirrorController.getInstance().hasSubScreen()) {
                        MessageDispatcher.getInstance().dispatchState(message.securityEnter, message.screenId);
                    }
                    break;
                default:
                    // Unknown status types are logged and reported as unhandled.
                    MirrorLogger.error3(TAG, "not handle msg:" + msg);
                    return false;
            }
        } else if (msg instanceof SimpleEventMessage) {
            final SimpleEventMessage eventMsg = (SimpleEventMessage) msg;
            switch (eventMsg.event)  {
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_FROM_REMOTE:
                    RelayAppLocalHelper.getInstance().notifyAppRelaySync(deviceId,eventMsg.strValue,eventMsg.sessionId);
                    break;
                case SimpleEventMessage.TYPE_RUN_PHONE_APP:
                    MirrorScreenLauncher.handleSimpleEvent(TAG, deviceId, eventMsg);
                    break;
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE:
                    RelayAppRemoteHelper.getInstance().handleRelayMessage(deviceId,eventMsg,true,true);
                    break;
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_SERVER_RESPONSE:
                    RelayAppLocalHelper.getInstance().onSimpleEvent(eventMsg,true);
                    break;
                case SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION:
                    RelayAppRemoteHelper.getInstance().handleSimpleEvent(deviceId,eventMsg);
                    break;
                case SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE:
                    // Any reply value other than 1 notifies the session with result -2, and a
                    // value of 1 does nothing here. The relay-app case below follows the same rule
                    // but sends -7.
                    if (eventMsg.intValue != 1) {
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(eventMsg.sessionId, -2);
                    }
                    break;
                case SimpleEventMessage.TYPE_PREPARE_RESPONSE_RELAY_APP:
                    if (eventMsg.intValue  != 1) {
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(eventMsg.sessionId, -7);
                    }
                    break;
                case SimpleEventMessage.TYPE_PULL_UP_PHONE_APP:
                    SessionStore.getInstance().onSubScreenCreated(eventMsg.strValue);
                    break;
                case SimpleEventMessage.TYPE_MIRROR_CALL_START:
                    CallRelayService.getInstance().startAudioSource();
                    break;
                case SimpleEventMessage.TYPE_MIRROR_CALL_STOP:
                    CallRelayService.getInstance().stopAudioSource();
                    break;
                case SimpleEventMessage.TYPE_MIRROR_CALL_SINK_START:
                    CallRelayService.getInstance().startAudioSink(eventMsg.intValue);
                    break;
                case SimpleEventMessage.TYPE_MIRROR_CALL_KEY:
                    CallRelayService.getInstance().onKeyGot(eventMsg.strValue);
                    break;
                case SimpleEventMessage.TYPE_MIRROR_CLOSED:
                    CallRelayService.getInstance().showMirrorClosedToast();
                    break;
                case SimpleEventMessage.TYPE_DEVICE_INFO:
                    DragDropCapabilitiesManager.getInstance().parseDeviceInfo(deviceId, eventMsg.strValue);
                    break;
                case SimpleEventMessage.TYPE_MI_TRUST_SDK_CALL_REMOTE_AUTH:
                    MiTrustSdkHelper.getInstance().callRemotePassword(deviceId);
                    break;
                case SimpleEventMessage.TYPE_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR:
                    // Starts the mirror display with the window-control reason, then records four
                    // parameters under one event key, among them the package from strValue and a
                    // start time. It then reports a duration using a second current-time reading.
                    MirrorDisplayHelper.getInstance().startRemoteMirrorDisplayWithCheck(deviceId, Screen.CreateScreenReason.WINDOW_CONTROL_BUTTONS.getNumber(), eventMsg.strValue, true, 1);
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "result", "成功");
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "app_package_name",eventMsg.strValue);
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "enable_type", "窗口控制器");
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "startTime", System.currentTimeMillis());
                    MiReportUtils.reportFunctionEnableDuration(System.currentTimeMillis());

                    break;
                case SimpleEventMessage.TYPE_QUERY_SCREEN_PERMISSION:
                    PermissionUtils.syncPermissionState(deviceId);
                    break;
                case SimpleEventMessage.TYPE_EVENT_PAD_SOUND_ON:
                    boolean enabled = eventMsg.booleanValue;
                    // Same inversion as the lock messages: enabled true passes false to
                    // updateMirrorAudioState, and only while the default display is active.
                    if (DisplayManagerImpl.getInstance().isDisplayActive(Display.DEFAULT_DISPLAY)) {
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(!enabled);
                    }
                    break;
                case SimpleEventMessage.TYPE_MIRROR_SCREEN_RECORD:
                    DeviceStatusManager statusManager = Mirror.getManagers().getDeviceStatusManager();
                    // The manager may be null here; the event is still consumed in that case.
                    if (statusManager != null) {
                        statusManager.checkRecordingApps();
                    }
                    break;
                case SimpleEventMessage.TYPE_WAKE_UP_FLOAT_BUBBLE_VIEW:
                    SinkViewController.getInstance().resetSinkWindow();
                    break;
                default:
                    // Unknown event types are logged and reported as unhandled.
                    MirrorLogger.error3(TAG, "not handle msg:" + msg);
                    return false;
            }
        } else if (msg instanceof KeyMessage) {
            // Input and screen-action messages reach this point only after the cast handler's
            // generic handleMessage returned false; they are then passed to its type-specific
            // handlers.
            CastMessageHandler.getInstance().handleKeyMessage((KeyMessage) msg, deviceId);
            return true;
        } else if (msg instanceof MouseMessage) {
            CastMessageHandler.getInstance().handleMouseMessage((MouseMessage) msg, deviceId);
            return true;
        } else if (msg instanceof DragMessage) {
            CastMessageHandler.getInstance().handleDragMessage((DragMessage) msg, deviceId);
            return true;
        } else if (msg instanceof FingerMessage) {
            CastMessageHandler.getInstance().handleFingerMessage((FingerMessage)msg, deviceId);
            return true;
        } else if (msg instanceof ScreenActionMessage) {
            CastMessageHandler.getInstance().handleScreenAction((ScreenActionMessage) msg, deviceId);
            return true;
        } else {
            // Types not listed above return false.
            return false;
        }
        // Reached after any switch case breaks, and after the pad volume path whose guard failed.
        return true;
    }

    @Override
    public boolean canHandle(String deviceId, Channel channel, Message message) {
        // Both checks run on every call. A class listed in handledMessageTypes is accepted even
        // when the cast handler declines it, and onMessage then handles that message itself.
        boolean castHandle = CastMessageHandler.getInstance().shouldHandleMessage(deviceId, message);
        boolean mirrorHandle = handledMessageTypes.contains(message.getClass());

        return castHandle || mirrorHandle;
    }

}
