/*
 * Routes messages from a remote device to the local subsystems that act on them. canHandle admits
 * a message if CastMessageHandler claims it or its exact class is in supportedMessageClasses.
 * onMessage then offers it to CastMessageHandler first and falls back to an instanceof chain,
 * where each branch calls one or more singletons and returns true once the message is consumed. It
 * returns false only for a volume message on a non-pad device, an unknown DeviceStatusMessage type
 * or SimpleEventMessage event, or a class no branch matches. getInstance hands out one instance
 * held by InstanceHolder, whose only own state is a lazily made RequestAppScreenProcessor.
 */
package app.remotedevice;

import app.recent.RecentAppsManager;

import app.permission.PermissionUtils;

import app.message.RequestAppScreenProcessor;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;

import app.synergy4.DeviceStatusManager;

import app.report.EventCache;
import app.report.MiReportUtils;

import app.context.PacketRouter;

import app.dragdrop.DragDropCapabilitiesManager;
import app.dragdrop.StartDragAndDropMessageHandler;

import cast.control.CastMessageHandler;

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
import com.xiaomi.mirror.sink.MessageDispatcher;
import com.xiaomi.mirror.sink.SinkViewController;

import java.util.HashSet;

import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorScreenLauncher;

public class RemotePcDeviceHandler extends PacketRouter.DeviceMessageHandler {
    // Message types accepted in addition to those claimed by CastMessageHandler
    public static final HashSet supportedMessageClasses = new HashSet();

    static {
        // canHandle matches by exact runtime class, so a subclass of any of these types is not
        // admitted through this set, even though the instanceof branches in onMessage would accept
        // it.
        supportedMessageClasses.add(RequestAppScreenMessage.class);
        supportedMessageClasses.add(VolumeValueMessage.class);
        supportedMessageClasses.add(ScreenPermissionMessage.class);
        supportedMessageClasses.add(DeviceStatusMessage.class);
        supportedMessageClasses.add(SimpleEventMessage.class);
        supportedMessageClasses.add(KeyMessage.class);
        supportedMessageClasses.add(MouseMessage.class);
        supportedMessageClasses.add(DragMessage.class);
        supportedMessageClasses.add(FingerMessage.class);
        supportedMessageClasses.add(ScreenActionMessage.class);
    }

    /**
     * Created on the first RequestAppScreenMessage from a heartbeat-capable device and reused for
     * every later one, from any device.
     */
    public RequestAppScreenProcessor screenRequestHandler;

    public RemotePcDeviceHandler() {
    }

    @Override
    public boolean onMessage(String deviceId, Message message) {
        // CastMessageHandler gets the first chance at every message; if it consumes one, none of
        // the branches below run, even for classes also listed in supportedMessageClasses.
        if (CastMessageHandler.getInstance().handleMessage(deviceId, message)) {
            MirrorLogger.debug3("RemotePCDeviceHandler", "CastCommonHandler has handleMessage");
            return true;
        } else if (message instanceof RequestAppScreenMessage) {
            // Heartbeat-capable senders go to the request processor; all others go to the
            // drag-and-drop handler, which also gets the same tag string used in this class's log
            // calls.
            if (FusionUtils.isSupportHeartbeat(deviceId)) {
                if (screenRequestHandler == null) {
                    screenRequestHandler = new RequestAppScreenProcessor();
                }
                screenRequestHandler.processRequestAppScreen(deviceId, (RequestAppScreenMessage) message);
                return true;
            }
            StartDragAndDropMessageHandler.getInstance().handleRequestAppScreen("RemotePCDeviceHandler", (RequestAppScreenMessage) message, deviceId);
            return true;
        } else if (message instanceof VolumeValueMessage) {
            // Volume changes apply only on a pad; on other devices the message is left unhandled
            // by returning false.
            if (!DeviceUtils2.isPad()) {
                return false;
            }
            boolean isSinkView = SinkViewController.getInstance().isSinkDevice(deviceId);
            boolean hasSubScreen = MirrorController.getInstance().hasSubScreen();
            // On a pad the volume is applied only while the sender is a sink device or a
            // sub-screen exists; otherwise the message is still consumed but has no effect.
            if (isSinkView || hasSubScreen) {
                VolumeValueMessage volumeValueMessage = (VolumeValueMessage) message;
                Mirror.getMainService().getDeviceStatusManager().setVolume(volumeValueMessage.value);
                return true;
            } else {
                return true;
            }
        } else if (message instanceof ScreenPermissionMessage) {
            int pState = ((ScreenPermissionMessage) message).permissionState;
            // A granted state needs no action and no dialog.
            if (PermissionUtils.isPermissionGranted(pState)) {
                return true;
            }
            boolean isSinkView = SinkViewController.getInstance().isSinkViewConnected();
            boolean hasSubScreen = MirrorController.getInstance().hasSubScreen();
            // For a denied state, whichever of the sink window and the sub-screens is open gets
            // closed; with neither open, only a log line is written.
            if (isSinkView && hasSubScreen) {
                SinkViewController.getInstance().dismissSinkWindow();
                MirrorController.getInstance().closeAllSubScreen(3);
            } else if (isSinkView) {
                SinkViewController.getInstance().dismissSinkWindow();
            } else if (hasSubScreen) {
                MirrorController.getInstance().closeAllSubScreen(3);
            } else {
                MirrorLogger.debug3("RemotePCDeviceHandler", "MessageHandler close p2p channel because permission denied");
            }
            // The dialog is launched in every denied case, including when nothing was open,
            // carrying the sender id and the raw permission state.
            Mirror.getApp().startActivity(PermissionDialogActivity.createIntent(deviceId, pState));
            return true;
        } else if (message instanceof DeviceStatusMessage) {
            DeviceStatusMessage dsm = (DeviceStatusMessage) message;
            // Every known status type returns true whether or not it changed anything; only an
            // unknown type is logged and reported as unhandled.
            switch (dsm.type) {
                case DeviceStatusMessage.TYPE_REQUEST_LOCK:
                    // The requestLock flag is forwarded unchanged.
                    Mirror.getMainService().getDeviceStatusManager().getStatusHelper().setDriverLeftCar(dsm.requestLock);
                    return true;
                case DeviceStatusMessage.TYPE_REQUEST_WAKE_UP:
                    // Only a true wake-up request acts, passing along whether FusionUtils treats
                    // the sender as a direct device.
                    if (dsm.requestWakeUp) {
                        Mirror.getMainService().getDeviceStatusManager().requestWakeUp(FusionUtils.isDirectDevice(deviceId));
                    }
                    return true;
                case DeviceStatusMessage.TYPE_SECURITY_WINDOWS:
                    // Screen id 0 goes to the sink view controller; any other id is dispatched
                    // with its id to the sub-screen path, and is ignored when no sub-screen
                    // exists.
                    if (dsm.screenId == 0) {
                        SinkViewController.getInstance().setAuthEnabled(dsm.securityEnter);
                        return true;
                    } else if (MirrorController.getInstance().hasSubScreen()) {
                        MessageDispatcher.getInstance().dispatchState(dsm.securityEnter, dsm.screenId);
                        return true;
                    } else {
                        return true;
                    }
                // PC and pad lock share one path: the lock flag is inverted into a login flag, so
                // deviceLock true gives login false, and mirror audio is updated only while
                // display 0 is active.
                case DeviceStatusMessage.TYPE_PC_LOCK:
                case DeviceStatusMessage.TYPE_PAD_LOCK:
                    boolean login = !dsm.deviceLock;
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(login);
                    }
                    return true;
                default:
                    MirrorLogger.error3("RemotePCDeviceHandler", "not handle msg:" + message);
                    return false;
            }
        } else if (message instanceof SimpleEventMessage) {
            SimpleEventMessage simpleMsg = (SimpleEventMessage) message;
            // Events are compared one at a time down this chain; each known event returns true,
            // and an unmatched one is logged and returns false.
            if (simpleMsg.event == SimpleEventMessage.TYPE_SYNC_APP_DATA_FROM_REMOTE) {
                RelayAppLocalHelper.getInstance().notifyAppRelaySync(deviceId, simpleMsg.strValue, simpleMsg.sessionId);
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_RUN_PHONE_APP) {
                MirrorScreenLauncher.handleSimpleEvent("RemotePCDeviceHandler", deviceId, simpleMsg);
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE) {
                RelayAppRemoteHelper.getInstance().handleRelayMessage(deviceId, simpleMsg, true, true);
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_PULL_UP_PHONE_APP) {
                RecentAppsManager.getInstance().pullUpApp(simpleMsg.strValue);
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR) {
                // Starts the mirror display with the window-control-buttons reason for the package
                // in strValue, then stores this launch's parameters, including its start time,
                // under one event key in EventCache and passes the current time to MiReportUtils.
                MirrorDisplayHelper.getInstance().startRemoteMirrorDisplayWithCheck(deviceId, Screen.CreateScreenReason.WINDOW_CONTROL_BUTTONS.getNumber(),
                        simpleMsg.strValue, true, 1);
                EventCache.getInstance().putEventParam("758.0.0.0.36465", "result",
                        "\u6210\u529f");
                EventCache.getInstance().putEventParam("758.0.0.0.36465", "app_package_name",
                        simpleMsg.strValue);
                EventCache.getInstance().putEventParam("758.0.0.0.36465", "enable_type",
                        "\u7a97\u53e3\u63a7\u5236\u5668");
                EventCache.getInstance().putEventParam("758.0.0.0.36465", "startTime",
                        System.currentTimeMillis());
                MiReportUtils.reportFunctionEnableDuration(System.currentTimeMillis());
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_DEVICE_INFO) {
                // strValue holds the device info text from which the sender's drag-and-drop
                // capabilities are parsed.
                DragDropCapabilitiesManager.getInstance().parseDeviceInfo(deviceId, simpleMsg.strValue);
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_QUERY_SCREEN_PERMISSION) {
                PermissionUtils.syncPermissionState(deviceId);
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_SERVER_RESPONSE) {
                RelayAppLocalHelper.getInstance().onSimpleEvent(simpleMsg, true);
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION) {
                RelayAppRemoteHelper.getInstance().handleSimpleEvent(deviceId, simpleMsg);
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE) {
                // Any value other than 1 counts as failure and is reported for the session with
                // code -2; a value of 1 needs nothing here.
                if (simpleMsg.intValue != 1) {
                    RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(simpleMsg.sessionId, -2);
                }
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_MIRROR_CALL_KEY) {
                // The call events map one to one onto CallRelayService: the key taken from
                // strValue, starting and stopping the audio source, and a toast when the mirror
                // closes.
                CallRelayService.getInstance().onKeyGot(simpleMsg.strValue);
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_MIRROR_CALL_START) {
                CallRelayService.getInstance().startAudioSource();
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_MIRROR_CALL_STOP) {
                CallRelayService.getInstance().stopAudioSource();
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_MIRROR_CLOSED) {
                CallRelayService.getInstance().showMirrorClosedToast();
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_PREPARE_RESPONSE_RELAY_APP) {
                // Same pattern as the advanced-connection response, but the failure code reported
                // for the session is -7.
                if (simpleMsg.intValue != 1) {
                    RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(simpleMsg.sessionId, -7);
                }
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_MI_TRUST_SDK_CALL_REMOTE_AUTH) {
                MiTrustSdkHelper.getInstance().callRemotePassword(deviceId);
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_MIRROR_SCREEN_RECORD) {
                DeviceStatusManager deviceStatusManager = Mirror.getMainService().getDeviceStatusManager();
                // Nothing is sent when the main service returns no status manager; the message is
                // still consumed.
                if (deviceStatusManager != null) {
                    deviceStatusManager.sendMainSecurityMsgIfChanged();
                }
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_WAKE_UP_FLOAT_BUBBLE_VIEW) {
                SinkViewController.getInstance().resetSinkWindow();
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_MIRROR_CALL_SINK_START) {
                CallRelayService.getInstance().startAudioSink(simpleMsg.intValue);
                return true;
            } else if (simpleMsg.event == SimpleEventMessage.TYPE_EVENT_PAD_SOUND_ON) {
                // Mirrors the lock handling above: booleanValue is inverted into the login flag
                // and applied only while display 0 is active.
                if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                    boolean login = !simpleMsg.booleanValue;
                    DisplayManagerImpl.getInstance().updateMirrorAudioState(login);
                }
                return true;
            } else {
                MirrorLogger.error3("RemotePCDeviceHandler", "not handle msg:" + message);
                return false;
            }
        } else if (message instanceof KeyMessage) {
            // Input and screen-action messages go to CastMessageHandler's type-specific methods;
            // these branches run only after its general handleMessage has declined the message.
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
        } else if (message instanceof ScreenActionMessage) {
            CastMessageHandler.getInstance().handleScreenAction((ScreenActionMessage) message, deviceId);
            return true;
        }
        // Reached when no branch matches, including for a class that canHandle admitted only
        // through CastMessageHandler.shouldHandleMessage but that its handleMessage then declined.
        return false;
    }

    @Override
    public boolean canHandle(String id, Channel channel, Message message) {
        // The channel argument is never consulted; the id is used only in the CastMessageHandler
        // check.
        return CastMessageHandler.getInstance().shouldHandleMessage(id, message) ||
                supportedMessageClasses.contains(message.getClass());
    }

    /**
     * Under Java class-initialization rules the shared instance is built when this holder is first
     * accessed, normally on the first getInstance call, rather than when RemotePcDeviceHandler
     * itself loads.
     */
    public abstract static class InstanceHolder {
        public static final RemotePcDeviceHandler instance = new RemotePcDeviceHandler();

        public static RemotePcDeviceHandler getInstance() {
            return instance;
        }
    }

    public static RemotePcDeviceHandler getInstance() {
        return InstanceHolder.getInstance();
    }
}
