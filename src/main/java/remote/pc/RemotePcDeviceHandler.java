/*
 * Routes messages from a PC peer to the local subsystems that act on them. canHandle accepts a
 * message if CastMessageHandler claims it or if its exact class is in handledMessageTypes.
 * onMessage then gives CastMessageHandler first refusal and otherwise dispatches by message type:
 * screen requests, pointer icons, permission state, device status, simple events, or
 * CastMessageHandler's input handlers. The boolean result tells the caller whether the message was
 * consumed; unknown sub-types and unmatched classes return false. A shared instance comes from the
 * nested holder.
 */
package remote.pc;

import app.recent.RecentAppsManager;

import android.content.Intent;

import app.context.PacketRouter;
import app.dragdrop.DragDropCapabilitiesManager;
import app.dragdrop.StartDragAndDropMessageHandler;
import app.message.RequestAppScreenProcessor;
import app.mirror.util.FusionUtils;
import app.permission.PermissionUtils;
import app.report.EventCache;
import app.report.MiReportUtils;
import app.synergy4.DeviceStatusManager;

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
import com.xiaomi.mirror.message.PointerIconMessage;
import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.ScreenPermissionMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.proto.Screen;
import com.xiaomi.mirror.relay.MirrorDisplayHelper;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;

import java.util.HashSet;

import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorScreenLauncher;

public class RemotePcDeviceHandler extends PacketRouter.DeviceMessageHandler {
    /**
     * Created lazily on the first RequestAppScreenMessage from a heartbeat-capable peer and reused
     * after that; it is null until then.
     */
    public RequestAppScreenProcessor screenRequestHandler;
    /**
     * Matched against msg.getClass() by exact class, so a subclass of a listed type is not
     * accepted through this set.
     */
    public static final HashSet handledMessageTypes = new HashSet<>();
    static {
        handledMessageTypes.add(RequestAppScreenMessage.class);
        handledMessageTypes.add(PointerIconMessage.class);
        handledMessageTypes.add(ScreenPermissionMessage.class);
        handledMessageTypes.add(DeviceStatusMessage.class);
        handledMessageTypes.add(SimpleEventMessage.class);
        handledMessageTypes.add(KeyMessage.class);
        handledMessageTypes.add(MouseMessage.class);
        handledMessageTypes.add(DragMessage.class);
        handledMessageTypes.add(FingerMessage.class);
        handledMessageTypes.add(ScreenActionMessage.class);
    }



    public RemotePcDeviceHandler() {
    }

    /**
     * Returns the one instance built when InstanceHolder is initialised. The public constructor
     * can still make other instances, and each keeps its own screenRequestHandler.
     */
    public static RemotePcDeviceHandler getInstance(){
        return RemotePcDeviceHandler.InstanceHolder.getInstance();
    }

    @Override
    public boolean canHandle(String remoteId, Channel channel, Message msg) {
        // Either source is enough. CastMessageHandler may accept types not listed here, and
        // onMessage offers every message to it before its own dispatch.
        boolean canHandle = (CastMessageHandler.getInstance().shouldHandleMessage(remoteId,msg) ||
                handledMessageTypes.contains(msg.getClass()));

        return canHandle;
    }

    @Override
    public boolean onMessage(String securityId, Message msg) {
        // This check comes before any type dispatch, so a message CastMessageHandler handles never
        // reaches the branches below, even if its class is listed.
        if (CastMessageHandler.getInstance().handleMessage(securityId, msg)) {
            MirrorLogger.debug("RemotePCDeviceHandler", "CastCommonHandler has handleMessage");
            return true;
        }

        // The result defaults to handled. It is set to false only by the pointer-icon branch when
        // there is no listener, by unknown status or event sub-types, and by unlisted classes.
        boolean result = true;
        if (msg instanceof RequestAppScreenMessage) {
            // Peers that support heartbeat go to this handler's own processor. Others fall back to
            // the drag-and-drop handler, which receives this class's log tag.
            if(FusionUtils.isSupportHeartbeat(securityId)) {
                if(screenRequestHandler == null){
                    screenRequestHandler = new RequestAppScreenProcessor();
                }
                screenRequestHandler.processRequestAppScreen(securityId,(RequestAppScreenMessage) msg);
            } else {
                StartDragAndDropMessageHandler.getInstance().handleRequestAppScreen("RemotePCDeviceHandler",(RequestAppScreenMessage) msg, securityId);
            }

        } else if (msg instanceof  PointerIconMessage) {
            // The message is unhandled unless the app has a state listener to take the icon.
            result = false;
            if(Mirror.getApp().getStateListener() != null) {
                result = true;
                Mirror.getApp().getStateListener().onPointerIcon((PointerIconMessage) msg);
            }
        } else if (msg instanceof ScreenPermissionMessage) {
            int state = ((ScreenPermissionMessage) msg).permissionState;
            // Only a denied state triggers any action; a granted state does nothing and still
            // returns true.
            if (!PermissionUtils.isPermissionGranted(state)) {
                boolean isSinkConnected = SinkViewController.getInstance().isSinkViewConnected();
                boolean isSubScreenRunning = MirrorController.getInstance().hasSubScreen();
                // Closes whichever of the sink window and sub-screens is open, or both if both
                // are. With neither open, it only logs. The permission dialog is started in every
                // denied case.
                if (isSinkConnected && isSubScreenRunning) {
                    SinkViewController.getInstance().dismissSinkWindow();
                    MirrorController.getInstance().closeAllSubScreen(3);
                } else if (isSinkConnected) {
                    SinkViewController.getInstance().dismissSinkWindow();
                } else if (isSubScreenRunning) {
                    MirrorController.getInstance().closeAllSubScreen(3);
                } else {
                    MirrorLogger.debug("RemotePCDeviceHandler", "MessageHandler close p2p channel because permission denied");
                }
                Intent intent = PermissionDialogActivity.createIntent(securityId,state);
                Mirror.getApp().startActivity(intent);
            }
        } else if (msg instanceof DeviceStatusMessage) {
            DeviceStatusMessage dsMessage = (DeviceStatusMessage) msg;
            int status = dsMessage.type;
            switch (status) {
                case DeviceStatusMessage.TYPE_REQUEST_WAKE_UP:
                    // A wake-up status whose flag is false does nothing but is still reported as
                    // handled.
                    if (dsMessage.requestWakeUp == true) {
                        Mirror.getMainService().getDeviceStatusManager().requestWakeUp(FusionUtils.isDirectDevice(securityId));
                    }
                    break;
                case DeviceStatusMessage.TYPE_PC_LOCK:
                case DeviceStatusMessage.TYPE_PAD_LOCK:
                    // Audio state is updated only while display 0 is active, and it is set to the
                    // inverse of the lock flag, so a locked device gives false.
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(!dsMessage.deviceLock);
                    }
                    break;
                default:
                    result = false;
                    MirrorLogger.error("RemotePCDeviceHandler", "not handle msg:" + msg);
                    break;
            }
        } else if (msg instanceof SimpleEventMessage) {
            SimpleEventMessage otherMsg = (SimpleEventMessage) msg;
            int event = otherMsg.event;
            switch (event) {
                // Each case hands the event's string, integer, boolean or session fields to a
                // single collaborator. securityId is passed along where the receiver works per
                // peer.
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_FROM_REMOTE:{
                    RelayAppLocalHelper.getInstance().notifyAppRelaySync(securityId, otherMsg.strValue, otherMsg.sessionId);
                    break;
                }
                case SimpleEventMessage.TYPE_RUN_PHONE_APP: {
                    MirrorScreenLauncher.handleSimpleEvent("RemotePCDeviceHandler", securityId, otherMsg);
                    break;
                }
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE:{
                    RelayAppRemoteHelper.getInstance().handleRelayMessage(securityId,
                            otherMsg, true, true);
                    break;
                }
                case SimpleEventMessage.TYPE_PULL_UP_PHONE_APP: {
                    RecentAppsManager.getInstance().pullUpApp(otherMsg.strValue);
                    break;
                }
                case SimpleEventMessage.TYPE_WAKE_UP_FLOAT_BUBBLE_VIEW: {
                    SinkViewController.getInstance().resetSinkWindow();
                    break;
                }
                case SimpleEventMessage.TYPE_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR: {
                    // Starts the mirror display for the package in strValue with the
                    // window-control-buttons reason. It then records result, package, enable type
                    // and start time under one event key, and reports the enable duration from the
                    // current time.
                    MirrorDisplayHelper.getInstance().startRemoteMirrorDisplayWithCheck(securityId, Screen.CreateScreenReason.WINDOW_CONTROL_BUTTONS.getNumber(), otherMsg.strValue, true, 1);
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "result", "成功");
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "app_package_name", otherMsg.strValue);
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "enable_type", "窗口控制器");
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "startTime", System.currentTimeMillis());
                    MiReportUtils.reportFunctionEnableDuration(System.currentTimeMillis());
                    break;
                }
                case SimpleEventMessage.TYPE_DEVICE_INFO: {
                    DragDropCapabilitiesManager.getInstance().setProductName(securityId, otherMsg.strValue);
                    break;
                }
                case SimpleEventMessage.TYPE_QUERY_SCREEN_PERMISSION: {
                    PermissionUtils.syncPermissionState(securityId);
                    break;
                }
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_SERVER_RESPONSE:
                    RelayAppLocalHelper.getInstance().onSimpleEvent(otherMsg, true);
                    break;
                case SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION:
                    RelayAppRemoteHelper.getInstance().handleSimpleEvent(securityId, otherMsg);
                    break;
                case SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE:
                    // An intValue of 1 leads to no action here; any other value reports -2 for the
                    // session. The relay-app response case below does the same with -7.
                    if (otherMsg.intValue != 1) {
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(otherMsg.sessionId, -2);
                    }
                    break;
                case SimpleEventMessage.TYPE_PREPARE_RESPONSE_RELAY_APP: {
                    if (otherMsg.intValue != 1) {
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(otherMsg.sessionId, -7);
                    }
                    break;
                }
                case SimpleEventMessage.TYPE_MIRROR_SCREEN_RECORD: {
                    DeviceStatusManager deviceStatusManager = Mirror.getMainService().getDeviceStatusManager();
                    // If the manager is null, the event is dropped but still counts as handled.
                    if (deviceStatusManager != null) {
                        deviceStatusManager.checkRecordingApps();
                    }
                    break;
                }
                case SimpleEventMessage.TYPE_EVENT_PAD_SOUND_ON: {
                    // Same rule as the lock status: the update happens only while display 0 is
                    // active, and the audio state is set to the inverse of booleanValue.
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(!otherMsg.booleanValue);
                    }
                    break;
                }
                default:
                    result = false;
                    MirrorLogger.error("RemotePCDeviceHandler", "not handle msg:" + msg);
                    break;
            }
        } else if (msg instanceof KeyMessage) {
            // Input and screen-action messages go to CastMessageHandler's type-specific handlers
            // and always count as handled.
            CastMessageHandler.getInstance().handleKeyMessage((KeyMessage) msg,securityId);
        } else if (msg instanceof MouseMessage) {
            CastMessageHandler.getInstance().handleMouseMessage((MouseMessage) msg,securityId);
        } else if (msg instanceof DragMessage) {
            CastMessageHandler.getInstance().handleDragMessage((DragMessage) msg,securityId);
        } else if (msg instanceof FingerMessage) {
            CastMessageHandler.getInstance().handleFingerMessage((FingerMessage) msg,securityId);
        } else if (msg instanceof ScreenActionMessage) {
            CastMessageHandler.getInstance().handleScreenAction((ScreenActionMessage) msg, securityId);
        }else {
            // A class outside the listed types that CastMessageHandler did not handle ends here as
            // unhandled.
            result = false;
        }

        return result;
    }


    /**
     * Holds the eagerly built shared instance; class initialisation guarantees it is created once.
     */
    public static abstract class InstanceHolder {
        public final static RemotePcDeviceHandler instance = new RemotePcDeviceHandler();

        public static RemotePcDeviceHandler getInstance(){
            return instance;
        }
    }
}
