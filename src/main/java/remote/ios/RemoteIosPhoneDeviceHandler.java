/*
 * Routes messages from a remote iOS phone to the mirror, relay, cast and permission components.
 * canHandle accepts a message if CastMessageHandler wants it or if its exact class is in
 * messageTypes. onMessage first offers every non-mouse message to CastMessageHandler and stops if
 * that handles it, then dispatches by message type. It returns false for volume messages on a
 * device that is not a pad, for unknown DeviceStatusMessage or SimpleEventMessage types, and for
 * classes it does not list. The one shared instance comes from HandlerHolder.
 */
package remote.ios;

import app.recent.RecentAppsManager;

import android.content.Intent;

import app.dragdrop.DragDropCapabilitiesManager;
import app.dragdrop.StartDragAndDropMessageHandler;
import app.context.PacketRouter.DeviceMessageHandler;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.notification.ShareNotificationHelper;
import app.permission.PermissionUtils;
import app.report.EventCache;
import app.report.MiReportUtils;
import app.share2.ShareFileHelper;
import app.synergy4.DeviceStatusManager;
import app.synergy4.SubscreenImeHelper;
import cast.control.CastMessageHandler;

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
import com.xiaomi.mirror.relay.CallRelayService;
import com.xiaomi.mirror.relay.MirrorDisplayHelper;
import com.xiaomi.mirror.relay.MiTrustSdkHelper;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.sink.MessageDispatcher;
import com.xiaomi.mirror.sink.MirrorController;

import java.util.HashSet;

import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorScreenLauncher;

public class RemoteIosPhoneDeviceHandler extends DeviceMessageHandler {
    private static final String KEY = "RemoteIosPhoneDeviceHandler";
    /**
     * Filled once in the static block; canHandle compares getClass exactly, so subclasses of these
     * types do not match.
     */
    public static final HashSet<Class> messageTypes = new HashSet<>();

    public RemoteIosPhoneDeviceHandler() {
    }

    static {
        messageTypes.add(RequestAppScreenMessage.class);
        messageTypes.add(VolumeValueMessage.class);
        messageTypes.add(ScreenPermissionMessage.class);
        messageTypes.add(DeviceStatusMessage.class);
        messageTypes.add(SimpleEventMessage.class);
        messageTypes.add(KeyMessage.class);
        messageTypes.add(MouseMessage.class);
        messageTypes.add(DragMessage.class);
        messageTypes.add(FingerMessage.class);
        messageTypes.add(ScreenActionMessage.class);
    }

    /**
     * The holder class builds the instance when it is first loaded, which happens on the first
     * getInstance call.
     */
    public static RemoteIosPhoneDeviceHandler getInstance() {
        return HandlerHolder.getInstance();
    }

    @Override
    public boolean onMessage(String deviceId, Message message) {
        // Cast handling runs before any type check, so a message that it accepts never reaches the
        // branches below.
        if (isHandledByCastCommon(deviceId, message)) {
            MirrorLogger.debug3("RemoteIosPhoneDeviceHandler", "CastCommonHandler has handleMessage");
            return true;
        }
        if (message instanceof RequestAppScreenMessage) {
            StartDragAndDropMessageHandler.getInstance().handleRequestAppScreen(KEY, (RequestAppScreenMessage) message, deviceId);
            return true;
        } else if (message instanceof VolumeValueMessage) {
            // Volume changes apply only on a pad; on other devices the message is reported as not
            // handled.
            if (!DeviceUtils2.isPad()) {
                return false;
            }

            boolean isSinkDevice = SinkViewController.getInstance().isSinkDevice(deviceId);
            boolean hasOneSubscreen = MirrorController.getInstance().hasSubScreen();
            // The volume is applied only while this device is a sink or a sub screen exists, but
            // the message counts as handled either way.
            if (isSinkDevice || hasOneSubscreen) {
                int volumeValue = ((VolumeValueMessage) message).value;
                Mirror.getServices().getDeviceStatusManager().setVolume(volumeValue);
            }
            return true;
        } else if (message instanceof ScreenPermissionMessage) {
            int state = ((ScreenPermissionMessage) message).permissionState;
            // A granted state needs no action.
            if (PermissionUtils.isPermissionGranted(state)) {
                return true;
            }

            boolean isSinkDevice = SinkViewController.getInstance().isSinkViewConnected();
            boolean hasOneSubscreen = MirrorController.getInstance().hasSubScreen();

            // A denied state closes whatever is open: the sink window, all sub screens with
            // argument 3, both or neither. The permission dialog opens in every denied case.
            if (isSinkDevice && hasOneSubscreen) {
                SinkViewController.getInstance().dismissSinkWindow();
                MirrorController.getInstance().closeAllSubScreen(3);
            } else if (isSinkDevice && !hasOneSubscreen) {
                SinkViewController.getInstance().dismissSinkWindow();
            } else if (!isSinkDevice && hasOneSubscreen) {
                MirrorController.getInstance().closeAllSubScreen(3);
            } else {
                MirrorLogger.debug3(KEY, "MessageHandler close p2p channel because permission denied");
            }

            Intent intent = PermissionDialogActivity.createIntent(deviceId, state);
            Mirror.getApp().startActivity(intent);
            return true;
        } else if (message instanceof DeviceStatusMessage) {
            DeviceStatusMessage dataMessage = (DeviceStatusMessage) message;
            int type = dataMessage.type;
            // Type 4 carries the security state. Screen 0 goes to the sink view, and other screens
            // are dispatched only while a sub screen exists; the message counts as handled even if
            // neither applies.
            if (type == 4) {
                if (dataMessage.screenId == 0) {
                    SinkViewController.getInstance().setAuthEnabled(dataMessage.securityEnter);
                } else if (MirrorController.getInstance().hasSubScreen()) {
                    MessageDispatcher.getInstance().dispatchState(dataMessage.securityEnter, dataMessage.screenId);
                }
                return true;
            }

            switch (type) {
                case 9:
                    // A type 9 message without requestWakeUp, or a type 10 or 11 message while
                    // display 0 is inactive, breaks out of the switch and still returns true at
                    // the end.
                    if (dataMessage.requestWakeUp) {
                        Mirror.getServices().getDeviceStatusManager().requestWakeUp(FusionUtils.isDirectDevice(deviceId));
                        return true;
                    }
                    break;
                case 10:
                case 11:
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(!dataMessage.deviceLock);
                        return true;
                    }
                    break;
                case 15:
                    boolean cmd = dataMessage.requestLock;
                    // Type 15 passes requestLock to the status helper as the driver-left-car flag.
                    Mirror.getServices().getDeviceStatusManager().getStatusHelper().setDriverLeftCar(cmd);
                    return true;
                default:
                    // Unknown types return false, so the message is reported as unhandled.
                    MirrorLogger.error3(KEY, "not handle msg:" + message);
                    return false;
            }
        } else if (message instanceof SimpleEventMessage) {
            SimpleEventMessage msg = (SimpleEventMessage) message;
            switch (msg.event) {
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_FROM_REMOTE:
                    RelayAppLocalHelper.getInstance().notifyAppRelaySync(deviceId, msg.strValue, msg.sessionId);
                    return true;

                case SimpleEventMessage.TYPE_RUN_PHONE_APP:
                    MirrorScreenLauncher.handleSimpleEvent(KEY, deviceId, msg);
                    return true;

                case SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE:
                    RelayAppRemoteHelper.getInstance().handleRelayMessage(deviceId, msg, true, true);
                    return true;

                case SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_SERVER_RESPONSE:
                    RelayAppLocalHelper.getInstance().onSimpleEvent(msg, true);
                    return true;

                case SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION:
                    RelayAppRemoteHelper.getInstance().handleSimpleEvent(deviceId, msg);
                    return true;

                case SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE:
                    // Any result other than 1 notifies the session with -2; a success breaks out
                    // and returns true.
                    if (msg.intValue != 1) {
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(msg.sessionId, -2);
                    }
                    break;

                case SimpleEventMessage.TYPE_MIRROR_CALL_KEY:
                    CallRelayService.getInstance().onKeyGot(msg.strValue);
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
                    // Follows the same pattern with -7 for the relay-app response; a success
                    // breaks out and returns true.
                    if (msg.intValue != 1) {
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(msg.sessionId, -7);
                        return true;
                    }
                    break;

                case SimpleEventMessage.TYPE_MIRROR_CALL_SINK_START:
                    CallRelayService.getInstance().startAudioSink(msg.intValue);
                    return true;

                case SimpleEventMessage.TYPE_MI_TRUST_SDK_CALL_REMOTE_AUTH:
                    MiTrustSdkHelper.getInstance().callRemotePassword(deviceId);
                    return true;

                case SimpleEventMessage.TYPE_MIRROR_SCREEN_RECORD:
                    DeviceStatusManager deviceStatusManager = Mirror.getServices().getDeviceStatusManager();

                    // Without a status manager the case breaks out, and the message still counts
                    // as handled.
                    if (deviceStatusManager != null) {
                        deviceStatusManager.checkRecordingApps();
                        return true;
                    }

                    break;

                case SimpleEventMessage.TYPE_WAKE_UP_FLOAT_BUBBLE_VIEW:
                    SinkViewController.getInstance().resetSinkWindow();
                    return true;

                case SimpleEventMessage.TYPE_EVENT_PAD_SOUND_ON:
                    // The sound state applies only while display 0 is active; otherwise the case
                    // breaks out and returns true.
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(!msg.booleanValue);
                        return true;
                    }
                    break;

                case SimpleEventMessage.TYPE_PULL_UP_PHONE_APP:
                    RecentAppsManager.getInstance().pullUpApp(msg.strValue);
                    return true;
                case SimpleEventMessage.TYPE_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR:
                    // Starts the mirror display for the package in strValue, then caches the
                    // result, package, enable type and start time under one event id before it
                    // reports the enable duration.
                    MirrorDisplayHelper.getInstance().startRemoteMirrorDisplayWithCheck(deviceId, Screen.CreateScreenReason.WINDOW_CONTROL_BUTTONS.getNumber(), msg.strValue, true, 1);
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "result", "\u6210\u529f");
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "app_package_name", msg.strValue);
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "enable_type", "\u7a97\u53e3\u63a7\u5236\u5668");
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "startTime", System.currentTimeMillis());
                    MiReportUtils.reportFunctionEnableDuration(System.currentTimeMillis());
                    return true;
                case SimpleEventMessage.TYPE_DEVICE_INFO:
                    DragDropCapabilitiesManager.getInstance().parseDeviceInfo(deviceId, msg.strValue);
                    return true;

                case SimpleEventMessage.TYPE_QUERY_SCREEN_PERMISSION:
                    PermissionUtils.syncPermissionState(deviceId);
                    return true;

                default:
                    MirrorLogger.error3(KEY, "not handle msg:" + message);
                    return false;
            }
        } else if (message instanceof KeyMessage) {
            CastMessageHandler.getInstance().handleKeyMessage((KeyMessage) message, deviceId);
            return true;
        } else if (message instanceof MouseMessage) {
            MouseMessage mouseMessage = (MouseMessage) message;
            IosMouseEventHelper.dispatchMouseEvent(mouseMessage, deviceId);
            return true;
        } else if (message instanceof DragMessage) {
            CastMessageHandler.getInstance().handleDragMessage((DragMessage) message, deviceId);
            return true;
        } else if (message instanceof FingerMessage) {
            CastMessageHandler.getInstance().handleFingerMessage((FingerMessage) message, deviceId);
            return true;
        } else if (message instanceof ScreenActionMessage) {
            ScreenActionMessage cmd = (ScreenActionMessage) message;
            Screen.ProtoScreenAction.Action action = cmd.action;
            // Opening a mirror screen with preferShowImeInSubscreen registers the package with
            // SubscreenImeHelper before the action is routed.
            if (action == Screen.ProtoScreenAction.Action.OPEN_MIRROR_SCREEN &&
                    cmd.preferShowImeInSubscreen) {
                SubscreenImeHelper.addSubscreenPackage(cmd.packageName);
            }
            int from = cmd.openMirrorScreenFrom.getNumber();
            // For OPEN_MIRROR_SCREEN, a from value of 17 goes to ShareNotificationHelper and 18
            // goes to ShareFileHelper; every other action or source goes to CastMessageHandler.
            if (action == Screen.ProtoScreenAction.Action.OPEN_MIRROR_SCREEN && (
                    from == 17)) {
                MirrorLogger.debug3(KEY, "handleMessage: OPEN_SUB_SCREEN_FROM_CROSS_DEVICE_NOTIFICATION");
                ShareNotificationHelper.launchAppPageForRemoteNotification(deviceId, cmd);
            } else if (action == Screen.ProtoScreenAction.Action.OPEN_MIRROR_SCREEN && (
                    from == 18)) {
                MirrorLogger.debug3(KEY, "handleMessage: OPEN_SUB_SCREEN_FROM_PASS_THROUGH_SHARING");
                ShareFileHelper.launchAppPageForRemoteFileSharing(deviceId, cmd);
            } else {
                CastMessageHandler.getInstance().handleScreenAction(cmd, deviceId);
            }
            return true;
        } else {
            return false;
        }

        // Reached only when a DeviceStatusMessage or SimpleEventMessage case breaks out of its
        // switch, so those cases count as handled.
        return true;
    }

    @Override
    public boolean canHandle(String deviceId, Channel channel, Message message) {
        // Either source is enough; onMessage decides which path actually handles the message.
        boolean handledByCastCommon = CastMessageHandler.getInstance().shouldHandleMessage(deviceId, message);
        boolean handledByRemoteIos = messageTypes.contains(message.getClass());
        return (handledByCastCommon || handledByRemoteIos);
    }

    /**
     * CastCommonHandler 不处理鼠标消息
     */
    public final boolean isHandledByCastCommon(String deviceId, Message message) {
        // Mouse messages skip CastMessageHandler here so they go through IosMouseEventHelper and
        // its press delay.
        return !(message instanceof MouseMessage)
                && CastMessageHandler.getInstance().handleMessage(deviceId, message);
    }

    public abstract static class HandlerHolder {
        public static final RemoteIosPhoneDeviceHandler INSTANCE = new RemoteIosPhoneDeviceHandler();

        public static RemoteIosPhoneDeviceHandler getInstance() {
            return INSTANCE;
        }
    }
}
