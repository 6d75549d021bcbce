/*
 * Routes messages from a remote device to mirror, cast, relay, trust and drag-and-drop components,
 * choosing by the message's runtime type and, for device-status and simple-event messages, by a
 * numeric code. canHandle accepts a message that CastMessageHandler claims or whose exact class is
 * registered in MESSAGE_CLASSES. onMessage gives CastMessageHandler first refusal and then
 * dispatches. A true result means the message was consumed; false is returned for unknown status
 * or event codes and unlisted types. Screen-created work is deferred through RemoteTrustManager,
 * and one shared instance is exposed through a holder class.
 */
package app.garvizo;

import app.dragdrop.DragDropCapabilitiesManager;
import app.dragdrop.StartDragAndDropMessageHandler;

import app.message3.LyraUtils;

import app.mirror.notice.ScreenFlowUi;

import app.mirror.util.DeviceUtils2;

import app.notification.ShareNotificationHelper;

import app.permission.PermissionUtils;

import app.synergy4.DeviceStatusManager;

import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorScreenLauncher;

import cast.control.CastMessageHandler;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.FingerMessage;
import com.xiaomi.mirror.message.KeyMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MirrorSettingStatusMessage;
import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;
import com.xiaomi.mirror.message.ScreenPermissionMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.TrustMessage;
import com.xiaomi.mirror.message.proto.Screen;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.MessageDispatcher;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.trust.RemoteTrustManager;
import com.xiaomi.mirror.trust.SubScreenUnlockManager;
import com.xiaomi.mirror.trust.TrustRoleManager;

import handler.MessageHandlerRegistry.DeviceMessageHandler;

import java.util.HashSet;

import tracking2.PointTracker;

import org.json.JSONObject;

/**
 * 设备消息处理
 */
public class GarviZoDeviceHandler extends DeviceMessageHandler {
    /**
     * Filled only in the static block and matched by exact class in canHandle. A subclass of a
     * listed type is not accepted there unless CastMessageHandler claims it.
     */
    public static final HashSet MESSAGE_CLASSES = new HashSet<Class>();
    
    static {
        MESSAGE_CLASSES.add((Object)KeyMessage.class);
        MESSAGE_CLASSES.add((Object)FingerMessage.class);
        MESSAGE_CLASSES.add((Object)ScreenPermissionMessage.class);
        MESSAGE_CLASSES.add((Object)MirrorSettingStatusMessage.class);
        MESSAGE_CLASSES.add((Object)ScreenActionMessage.class);
        MESSAGE_CLASSES.add((Object)ScreenConfigurationChangedMessage.class);
        MESSAGE_CLASSES.add((Object)RequestAppScreenMessage.class);
        MESSAGE_CLASSES.add((Object)DeviceStatusMessage.class);
        MESSAGE_CLASSES.add((Object)SimpleEventMessage.class);
        MESSAGE_CLASSES.add((Object)TrustMessage.class);
    }
    
    @Override
    public boolean onMessage(String deviceId, Message message) {
        // This check runs before any type test. Any message it claims, including types listed
        // below, returns true without any other routing here.
        if (CastMessageHandler.getInstance().shouldHandleMessage(deviceId, message)) {
            MirrorLogger.debug3("GarviZoDeviceHandler", "CastCommonHandler has handleMessage");
            return true;
        }

        // Finger and key input go to the cast handler even when shouldHandleMessage returned false
        // for them.
        if (message instanceof FingerMessage) {
            CastMessageHandler.getInstance().handleFingerMessage((FingerMessage) message, deviceId);
            return true;
        }

        if (message instanceof KeyMessage) {
            CastMessageHandler.getInstance().handleKeyMessage((KeyMessage) message, deviceId);
            return true;
        }

        if (message instanceof RequestAppScreenMessage) {
            StartDragAndDropMessageHandler.getInstance().handleRequestAppScreen("GarviZoDeviceHandler", (RequestAppScreenMessage) message, deviceId);
            return true;
        }

        if (message instanceof ScreenPermissionMessage) {
            // The state is read into a local before posting, so the main-thread task uses the
            // value as received rather than reading the message later.
            int state = ((ScreenPermissionMessage) message).permissionState;
            Mirror.runOnMainThread(() -> SinkViewController.getInstance().dispatchScreenEvent(deviceId, state));
        } else if (message instanceof MirrorSettingStatusMessage) {
            MirrorSettingStatusMessage statusMessage = (MirrorSettingStatusMessage) message;
            
            // Only status 2 has an effect. It closes the main mirror activity, if the sink view is
            // connected, and then shows the reason dialog. Every other status is consumed without
            // action.
            if (statusMessage.getSettingStatus() == 2) {
                if (SinkViewController.getInstance().isSinkViewConnected()) {
                    SinkViewController.getInstance().dismissPhoneMainMirrorActivity(deviceId, "setting rejected");
                }
                ScreenFlowUi.getInstance().showReasonDialog(deviceId);
                return true;
            }
            
            return true;
        } else if (message instanceof DeviceStatusMessage) {
            DeviceStatusMessage deviceStatusMessage = (DeviceStatusMessage) message;
            
            // Each listed type code returns true. Any other code is logged as an error and returns
            // false, so the caller sees the message as unhandled.
            switch (deviceStatusMessage.type) {
                case 4:
                    // Screen id 0 is the main screen. Other ids are forwarded only while
                    // sub-screen activities exist; otherwise the state is dropped but the message
                    // still counts as handled.
                    if (deviceStatusMessage.screenId == 0) {
                        SinkViewController.getInstance().onRemoteDisplayCreatedPlaceholder(deviceStatusMessage.securityEnter);// 主屏
                    } else if (SinkViewController.getInstance().hasSubScreenActivities()) { // 副屏
                        MessageDispatcher.getInstance().dispatchState(deviceStatusMessage.securityEnter, deviceStatusMessage.screenId);
                    }
                    return true;
                case 9:
                    // A wake-up is requested, with argument false, only when the message asks for
                    // it; otherwise the message is consumed with no action.
                    if (deviceStatusMessage.requestWakeUp) {
                        Mirror.getMainService().getDeviceStatusManager().requestWakeUp(false);
                        return true;
                    }
                    return true;
                case 2:
                    // The single screenOff flag drives both the lock display and the keyguard lock
                    // state for this device.
                    SinkViewController.getInstance().setShowLock(deviceId, deviceStatusMessage.screenOff);
                    SinkViewController.getInstance().setKeyguardLockState(deviceId, deviceStatusMessage.screenOff);
                    return true;
                case 6:
                    // The order matters. The unlock notice is sent only when keyguardLock is
                    // false. The lock state then goes to the controller and relay helper. Next the
                    // auth-support flag is recomputed from this same message, and that fresh
                    // result feeds the cross-lock view update.
                    if (!deviceStatusMessage.keyguardLock) {
                        SubScreenUnlockManager.getInstance().onPhoneUnlocked(deviceId);
                    }
                    MirrorController.getInstance().setRemoteKeyGuardLockStatus(deviceId, deviceStatusMessage.keyguardLock);
                    RelayAppRemoteHelper.getInstance().onRemoteKeyguardChanged(deviceId, deviceStatusMessage.keyguardLock);
                    boolean supportAuth = RemoteTrustManager.getInstance().updateIsSupportAuth(deviceStatusMessage);
                    MirrorLogger.debug3("GarviZoDeviceHandler", "isSupportAuth=" + supportAuth);
                    SinkViewController.getInstance().onUpdateKeyguardCrossLockViewPhone2Phone(deviceId, deviceStatusMessage.keyguardLock, supportAuth);
                    return true;

                case 11:
                    // Audio is set to the inverse of deviceLock and only while display 0 is
                    // active. For example, deviceLock true leads to updateMirrorAudioState(false).
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(!deviceStatusMessage.deviceLock);
                        return true;
                    }
                    return true;

                default:
                    MirrorLogger.error3("GarviZoDeviceHandler", "not handle msg:" + message);
                    return false;
            }
        } else if (message instanceof SimpleEventMessage) {
            SimpleEventMessage simpleEventMessage = (SimpleEventMessage) message;

            // As with status types, unknown event codes are logged and return false. Every listed
            // event returns true whether or not it acted.
            switch (simpleEventMessage.event) {

                case 16:
                    RelayAppRemoteHelper.getInstance().handleSimpleEvent(deviceId, simpleEventMessage);
                    return true;

                case 27:
                    // Only an intValue other than 1 reports a result to the session. Event 27
                    // reports -7 and event 17 reports -2.
                    if (simpleEventMessage.intValue != 1) {
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(simpleEventMessage.sessionId, -7);
                    }
                    return true;

                case 17:
                    if (simpleEventMessage.intValue != 1) {
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(simpleEventMessage.sessionId, -2);
                    }
                    return true;

                case 29:
                    // The status manager is null-checked here before the recording-app check runs.
                    DeviceStatusManager deviceStatusManager = Mirror.getMainService().getDeviceStatusManager();
                    if (deviceStatusManager != null) {
                        deviceStatusManager.checkRecordingApps();
                    }
                    return true;

                case 32:
                    // Same inversion as status type 11, but driven by booleanValue. For example,
                    // booleanValue true leads to updateMirrorAudioState(false) when display 0 is
                    // active.
                    if(DisplayManagerImpl.getInstance().isDisplayActive(0)){
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(!simpleEventMessage.booleanValue);
                    }
                    return true;

                case 38:
                    // The raw string value is handed over unparsed. Parsing and storage per device
                    // happen in DragDropCapabilitiesManager.
                    DragDropCapabilitiesManager.getInstance().parseDeviceInfo(deviceId, simpleEventMessage.strValue);
                    return true;

                case 39:
                    PermissionUtils.syncPermissionState(deviceId);
                    return true;
                case 42:
                    // optString never returns null, so packName stays null only when building the
                    // JSONObject throws. The exception is logged and the notification call is
                    // skipped, but the message still counts as handled.
                    String json = simpleEventMessage.strValue;
                    String packName = null;
                    try {
                        JSONObject orgJson = new JSONObject(json);
                        packName = orgJson.optString("app_id");
                        MirrorLogger.debug3("GarviZoDeviceHandler", "Extracted app_id: " + packName);
                    } catch (Exception e) {
                        MirrorLogger.error2("GarviZoDeviceHandler", "Failed to parse notification JSON", e);
                    }
                    if (packName != null) {
                        MirrorLogger.info3("GarviZoDeviceHandler", "onSourceReceiveNotification from message");
                        SinkViewController.getInstance().onSourceReceiveNotification(deviceId, packName);
                    }

                    return true;
                case 43:
                    // Same pattern as event 42. A parse failure is logged and leaves uiMode null,
                    // which skips the UI-mode callback while still returning true.
                    String uiModeJson = simpleEventMessage.strValue;
                    String uiMode = null;
                    try {
                        JSONObject uiModeObject = new JSONObject(uiModeJson);
                        uiMode = uiModeObject.optString("ui_mode");
                    } catch (Exception e) {
                        MirrorLogger.error2("GarviZoDeviceHandler", "Failed to parse ui mode JSON", e);
                    }

                    if (uiMode != null) {
                        MirrorLogger.info3("GarviZoDeviceHandler", "onSourceUIModeChanged from message");
                        SinkViewController.getInstance().onSourceUIModeChanged(deviceId, uiMode);
                    }
                    return true;
                default:
                    MirrorLogger.error3("GarviZoDeviceHandler", "not handle msg:" + message);
                    return false;
            }
        } else if (message instanceof ScreenActionMessage) {
            ScreenActionMessage screenActionMessage = (ScreenActionMessage) message;

            // Open requests are split by the numeric source. Source 0 first closes the main mirror
            // activity for any device, because the device id passed is null, and then launches
            // with a permission check. Source 17 launches the app page and falls through to the
            // default, which returns true. Any other source is consumed without action.
            if (screenActionMessage.action == Screen.ProtoScreenAction.Action.OPEN_MIRROR_SCREEN) {
                switch (screenActionMessage.openMirrorScreenFrom.getNumber()) {
                    case 0:
                        SinkViewController.getInstance().dismissPhoneMainMirrorActivity(null, "open mirror screen");
                        MirrorScreenLauncher.openMirrorScreenWithPermissionCheck("GarviZoDeviceHandler", deviceId, screenActionMessage, true);
                        return true;
                    case 17:
                        MirrorLogger.debug3("GarviZoDeviceHandler", "handleMessage: OPEN_SUB_SCREEN_FROM_CROSS_DEVICE_NOTIFICATION");
                        ShareNotificationHelper.launchAppPageForRemoteNotification(deviceId, screenActionMessage);
                    default:
                        return true;
                }
            } else {
                // Every action other than opening the mirror screen goes to the cast handler.
                CastMessageHandler.getInstance().handleScreenAction(screenActionMessage, deviceId);
                return true;
            }
        } else if (message instanceof ScreenConfigurationChangedMessage) {
            ScreenConfigurationChangedMessage screenConfigurationChangedMessage = (ScreenConfigurationChangedMessage) message;

            MirrorLogger.debug3("GarviZoDeviceHandler", "ScreenConfigurationChangedMessage msg " + message);
            Screen.ProtoScreenConfigurationChanged.Configuration configuration = screenConfigurationChangedMessage.configuration;
            // ON_CREATE is not applied at once; it is deferred through handleScreenCreated.
            // Configurations not matched below are logged as errors but still return true, unlike
            // unknown status or event codes.
            if (configuration == Screen.ProtoScreenConfigurationChanged.Configuration.ON_CREATE) {
                handleScreenCreated(deviceId, screenConfigurationChangedMessage);
                return true;
            }
            if (Screen.ProtoScreenConfigurationChanged.Configuration.SIZE_CHANGED == configuration) {
                // Screen 0 resizes the sink view directly. The flip-fold flag is counted only on a
                // pad, so a phone always passes false. Other screen ids pass the whole display
                // config to the dispatcher.
                if (screenConfigurationChangedMessage.screenId == 0) {
                    SinkViewController.getInstance().onScreenSizeChanged(screenConfigurationChangedMessage.getDisplayConfig().y(),
                            screenConfigurationChangedMessage.getDisplayConfig().s(),
                            DeviceUtils2.isPad() && screenConfigurationChangedMessage.isFlipFold,
                            screenConfigurationChangedMessage.getDisplayConfig().w(),
                            screenConfigurationChangedMessage.getDisplayConfig().E());
                }else {
                    MessageDispatcher.getInstance().dispatchCommand(screenConfigurationChangedMessage.getDisplayConfig(), screenConfigurationChangedMessage.screenId);
                }
                return true;
            }

            if (Screen.ProtoScreenConfigurationChanged.Configuration.FULL_SCREEN_CHANGED == configuration) {
                // Input is enabled or disabled from the display config's C() value each time
                // full-screen mode changes.
                SinkViewController.getInstance().setInputEnabled(screenConfigurationChangedMessage.getDisplayConfig().C());
                return true;
            }
            if (Screen.ProtoScreenConfigurationChanged.Configuration.ON_HIDE == configuration) {
                SinkViewController.getInstance().onScreenStateChanged(deviceId, screenConfigurationChangedMessage.screenId);
                return true;
            }

            if (Screen.ProtoScreenConfigurationChanged.Configuration.UPDATE_SCREEN_APP == configuration) {
                // The dispatcher receives the app details plus the device's display name, looked
                // up at this moment through LyraUtils.
                MessageDispatcher.getInstance().dispatchMessage(deviceId, screenConfigurationChangedMessage.screenId, screenConfigurationChangedMessage.packageName, screenConfigurationChangedMessage.appName, screenConfigurationChangedMessage.appIcon, LyraUtils.getDeviceDisplayName(deviceId));
                return true;
            }

            MirrorLogger.error3("GarviZoDeviceHandler", "not handle msg:" + message);
            return true;

        } else if (message instanceof TrustMessage) {
            // All trust messages go to TrustRoleManager unfiltered.
            TrustRoleManager.getInstance().dispatchMessage(deviceId, (TrustMessage)message);
            return true;
        } else {
            // Types outside the branches above return false, so the caller sees the message as
            // unhandled.
            return false;
        }

        // Only the ScreenPermissionMessage branch reaches this line; every other branch returns
        // inside itself.
        return true;

    }

    /**
     * Builds one deferred action per screen and hands it to RemoteTrustManager.waitForStatus with
     * 5000, which decides when it runs. Both actions first mark step 32 in PointTracker. Screen 0
     * then creates the remote display through SinkViewController using the getters; other screens
     * go to MessageDispatcher using the message's fields. The message is read inside the lambda,
     * so its fields are taken when the action runs.
     */
    public void handleScreenCreated(String deviceId, ScreenConfigurationChangedMessage msg) {
        Runnable action;
        if (msg.screenId == 0) {
            action = () -> {
                PointTracker.getInstance().moveToStep(32, "display创建完成",true,"");
                SinkViewController.getInstance().onRemoteDisplayCreated(msg.screenId,
                        msg.getDisplayConfig().y(),
                        msg.getDisplayConfig().s(),
                        msg.getPort(),
                        msg.getDisplayConfig().C(),
                        msg.isLandscape,
                        DeviceUtils2.isPad() && msg.isFlipFold,
                        msg.publicKeyEncrypted,
                        msg.getDisplayConfig().w(),
                        msg.getDisplayConfig().E()
                );
            };
        }else {
            action = () -> {
                PointTracker.getInstance().moveToStep(32, "display创建完成",true,"");
                MessageDispatcher.getInstance().dispatchInputEvent(deviceId, msg.screenId, msg.port, msg.displayConfig, msg.packageName, msg.appName, msg.appIcon, LyraUtils.getDeviceDisplayName(deviceId), msg.publicKeyEncrypted, msg.supportSubScreenWithLock);
            };
        }
        RemoteTrustManager.getInstance().waitForStatus(5000, action);
    }

    @Override
    public boolean canHandle(String deviceId, Channel channel, Message message) {
        // Both checks are evaluated every time, and either one alone is enough to accept the
        // message.
        boolean handled = CastMessageHandler.getInstance().shouldHandleMessage(deviceId, message);
        boolean contains = MESSAGE_CLASSES.contains(message.getClass());
        return handled || contains;
    }
    
    public GarviZoDeviceHandler() {
    }
    
    /**
     * The nested holder class creates the instance on first access, and Java class initialisation
     * makes that creation happen once. The public constructor still allows separate instances.
     */
    public static GarviZoDeviceHandler getInstance() {
        return InstanceHolder.instance;
    }
    
    public static abstract class InstanceHolder {
        public static final GarviZoDeviceHandler instance = new GarviZoDeviceHandler();
    }
}
