/*
 * Routes messages from a connected remote device to the app's mirroring, relay, call-audio, trust
 * and display components. A router first asks canHandle, which accepts a message when the cast
 * handler claims it or when its exact class is in the static registry. onMessage then gives the
 * cast handler the first chance. Otherwise it branches on the concrete message type and, for
 * status, simple-event and screen-configuration messages, on a numeric code or enum. It returns
 * false only for codes it does not recognise or a null configuration, and true in every other
 * case, including message types that match no branch. One shared instance is served through a
 * holder class.
 */
package app.devicehandler;

import app.recent.RecentAppsManager;
import cast.control.CastHandlerBase;
import cast.control.CastMessageHandler;
import cast.control.DeviceRegistry;

import android.text.TextUtils;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.InputStateMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MirrorPortMessage;
import com.xiaomi.mirror.message.MirrorSettingStatusMessage;
import com.xiaomi.mirror.message.PointerIconMessage;
import com.xiaomi.mirror.message.RelayAppMessage;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.TrustMessage;
import com.xiaomi.mirror.message.proto.Screen;
import com.xiaomi.mirror.relay.CallRelayService;
import com.xiaomi.mirror.relay.MirrorDisplayHelper;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.MiTrustSdkHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.sink.MessageDispatcher;
import com.xiaomi.mirror.trust.RemoteTrustManager;
import com.xiaomi.mirror.trust.SubScreenUnlockManager;
import com.xiaomi.mirror.trust.TrustRoleManager;

import java.util.HashSet;

import org.json.JSONObject;

import appinfo.AppCatalogEntry;

import app.lyra2.ChannelBinding;

import business.ServiceProvider;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.MiscUtils;
import app.mirror.util.FusionUtils;

import app.synergy4.DeviceStatusManager;

import app.mirror.notice.ScreenFlowUi;

import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorScreenLauncher;

import app.dragdrop.DragDropCapabilitiesManager;

import app.message3.LyraUtils;

import app.report.MiReportUtils;
import app.report.EventCache;

import app.permission.PermissionUtils;

import app.context.PacketRouter;

/**
 * Each onMessage call does its work on the calling thread, except the delayed screen-on lock
 * update, which is posted to the main handler, and the ON_CREATE display setup, which is handed to
 * the trust manager when the remote side is flagged as enabled.
 */
public class GarviZoDeviceHandler extends PacketRouter.DeviceMessageHandler {

    /**
     * Raw set of message classes that canHandle accepts. The lookup uses msg.getClass(), so only
     * exact classes match and a subclass must be listed itself. That is why each nested
     * TrustMessage event type is registered separately, even though onMessage later tests
     * instanceof TrustMessage.
     */
    public static final HashSet messageClasses = new HashSet();

    static {
        GarviZoDeviceHandler.messageClasses.add(com.xiaomi.mirror.message.RelayAppMessage.class);
        GarviZoDeviceHandler.messageClasses.add(com.xiaomi.mirror.message.PointerIconMessage.class);
        GarviZoDeviceHandler.messageClasses.add(com.xiaomi.mirror.message.MirrorPortMessage.class);
        GarviZoDeviceHandler.messageClasses.add(com.xiaomi.mirror.message.InputStateMessage.class);
        GarviZoDeviceHandler.messageClasses.add(com.xiaomi.mirror.message.DeviceStatusMessage.class);
        GarviZoDeviceHandler.messageClasses.add(com.xiaomi.mirror.message.SimpleEventMessage.class);
        GarviZoDeviceHandler.messageClasses.add(com.xiaomi.mirror.message.ScreenConfigurationChangedMessage.class);
        GarviZoDeviceHandler.messageClasses.add(com.xiaomi.mirror.message.MirrorSettingStatusMessage.class);
        GarviZoDeviceHandler.messageClasses.add(com.xiaomi.mirror.message.TrustMessage.BindEventMessage.class);
        GarviZoDeviceHandler.messageClasses.add(com.xiaomi.mirror.message.TrustMessage.StatusEventMessage.class);
        GarviZoDeviceHandler.messageClasses.add(com.xiaomi.mirror.message.TrustMessage.AuthEventMessage.class);
        GarviZoDeviceHandler.messageClasses.add(com.xiaomi.mirror.message.TrustMessage.VerifyEventMessage.class);
    }

    /**
     * Returns the instance held by DeviceHandlerHolder, which is created when that holder class is
     * first initialised.
     */
    public static GarviZoDeviceHandler getInstance() {
        return DeviceHandlerHolder.getInstance();
    }

    /**
     * Handles one message and reports whether it was consumed. Returning false from a status,
     * event or configuration switch lets the caller see that the code was not handled. Reaching
     * the end returns true, even when no branch matched.
     */
    @Override
    public boolean onMessage(String deviceId, Message msg) {
        MirrorLogger.debug3("GarviZoDeviceHandler", "handleMessage: " + msg);

        // The cast handler has priority. When it reports the message handled, none of the branches
        // below run, even for classes listed in messageClasses.
        if (CastMessageHandler.getInstance().handleMessage(deviceId, msg)) {
            MirrorLogger.debug3("GarviZoDeviceHandler", "CastCommonHandler has handleMessage");
            return true;
        }

        if (msg instanceof RelayAppMessage) {
            RelayAppMessage message = (RelayAppMessage) msg;
            // Stamps the arrival time before handing off. For messages flagged without an icon,
            // the icon is looked up locally from the process name after
            // MiscUtils.stripTildeSuffix. If that yields an empty name, or no catalog entry is
            // found, the message is forwarded without a bitmap.
            message.receiveTime = System.currentTimeMillis();
            if (message.hasNoIcon) {
                String pkgName = MiscUtils.stripTildeSuffix(message.processName);
                if (!TextUtils.isEmpty(pkgName)) {
                    AppCatalogEntry info = LyraUtils.getAppInfoById(pkgName);
                    if (info != null) {
                        message.iconBitmap = LyraUtils.loadBitmap(info.getIconPath());
                    }
                }
            }
            RelayAppRemoteHelper.getInstance().handleRelayAppMessage(deviceId, message,
                    LyraUtils.getDeviceDisplayName(deviceId));
        } else if (msg instanceof PointerIconMessage) {
            // The state listener may be absent. In that case the pointer icon is dropped without
            // error and the method still returns true.
            if (Mirror.getApp().getStateListener() != null) {
                Mirror.getApp().getStateListener().onPointerIcon((PointerIconMessage) msg);
            }
        } else if (msg instanceof MirrorPortMessage) {
            MirrorPortMessage message = (MirrorPortMessage) msg;
            // The sink port is updated per screen id, so several mirrored screens can each keep
            // their own port.
            SinkViewController.getInstance().updateSinkPort(message.mScreenId, message.mPort);
        } else if (msg instanceof InputStateMessage) {
            // Input state goes to the listener only when one exists, but always goes to the sink
            // view controller.
            if (Mirror.getApp().getStateListener() != null) {
                Mirror.getApp().getStateListener().onInputState((InputStateMessage) msg);
            }
            SinkViewController.getInstance().dispatchInputState((InputStateMessage) msg);
        } else if (msg instanceof DeviceStatusMessage) {
            DeviceStatusMessage message = (DeviceStatusMessage) msg;
            // Unknown status types are logged and return false. Every handled type ends with break
            // and reaches the final return true.
            switch (message.type) {
                case 6: {
                    // Type 6 carries the remote keyguard state. An unlock notifies the sub-screen
                    // unlock manager first. The controller and relay helper then record the lock
                    // flag on both lock and unlock.
                    if (!message.keyguardLock) {
                        SubScreenUnlockManager.getInstance()
                                .onPhoneUnlocked(deviceId);
                    }
                    MirrorController.getInstance().setRemoteKeyGuardLockStatus(deviceId,
                            message.keyguardLock);
                    RelayAppRemoteHelper.getInstance().onRemoteKeyguardChanged(
                            deviceId, message.keyguardLock);
                    // Bit 0 of extra marks remote auth support. For example, extra 3 gives 3 & 1 =
                    // 1, which is true, and extra 2 gives 0, which is false. The cross-lock branch
                    // runs only when the remote supports auth and the local trust manager can
                    // authenticate; otherwise the plain keyguard branch runs.
                    boolean isSupportAuth = (message.extra & 0x1) == 1;
                    boolean isOpenSuperLock = RemoteTrustManager.getInstance().canAuth();
                    MirrorLogger.debug3("GarviZoDeviceHandler", "isSupportAuth=" + isSupportAuth + ", isSupportCrossLock=" + isOpenSuperLock);

                    if (isSupportAuth && isOpenSuperLock) {
                        SinkViewController.getInstance().onKeyguardLockChanged(deviceId,
                                message.keyguardLock);
                        // In both branches the lock overlay flag is set directly only while the
                        // sink view is hidden.
                        if (!SinkViewController.getInstance().isSinkViewVisible()) {
                            SinkViewController.getInstance().setShowLock(deviceId, message.keyguardLock);
                        }
                        // The cross-lock view is refreshed only on lock. The plain branch below
                        // passes both lock and unlock to its view update.
                        if (message.keyguardLock) {
                            SinkViewController.getInstance().onUpdateKeyguardCrossLockView(deviceId);
                        }
                    } else {
                        SinkViewController.getInstance().onSinkKeyguardLockChanged(deviceId,
                                message.keyguardLock);
                        if (!SinkViewController.getInstance().isSinkViewVisible()) {
                            SinkViewController.getInstance().setShowLock(deviceId, message.keyguardLock);
                        }
                        SinkViewController.getInstance().onUpdateKeyguardLockView(deviceId,
                                message.keyguardLock);
                    }
                }
                break;
                case 4: {
                    // Type 4 with a non-zero screenId targets a sub-screen and is forwarded only
                    // when one exists. For screen 0, a call-state entry refreshes the sink view;
                    // otherwise the security flag sets whether auth is enabled.
                    if (message.screenId != 0) {
                        if (MirrorController.getInstance().hasSubScreen()) {
                            MessageDispatcher.getInstance().dispatchState(message.securityEnter,
                                    message.screenId);
                        }
                    } else {
                        if (message.callStateEnter) {
                            SinkViewController.getInstance().refreshSinkView();
                        } else {
                            SinkViewController.getInstance().setAuthEnabled(message.securityEnter);
                        }
                    }
                }
                break;
                case 2: {
                    // Type 2 acts only while the sink view is visible. Screen-on applies the lock
                    // update after 400 ms on the main handler, and screen-off applies it at once.
                    // The lambda captures the message, so it reads screenOff when it runs.
                    if (SinkViewController.getInstance().isSinkViewVisible()) {
                        if (!message.screenOff) {
                            Mirror.getApp().getMainHandler().postDelayed(() -> {
                                SinkViewController.getInstance().setShowLock(deviceId, message.screenOff);
                            }, 400);
                        } else {
                            SinkViewController.getInstance().setShowLock(deviceId, message.screenOff);
                        }
                    }
                }
                break;
                case 9: {
                    // Type 9 requests a wake-up, passing whether the sender is a direct device as
                    // judged by FusionUtils.
                    if (message.requestWakeUp) {
                        Mirror.getMainService().getDeviceStatusManager()
                                .requestWakeUp(FusionUtils.isDirectDevice(deviceId));
                    }
                }
                break;

                case 10: {
                    // Type 10 changes mirror audio only while display 0 is active, passing the
                    // inverse of the device lock flag. The simple event case 32 does the same with
                    // booleanValue.
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        DisplayManagerImpl.getInstance()
                                .updateMirrorAudioState(!message.deviceLock);
                    }
                }
                break;

                default:
                    MirrorLogger.error3("GarviZoDeviceHandler", "not handle msg:" + msg);
                    return false;
            }
        } else if (msg instanceof SimpleEventMessage) {
            SimpleEventMessage message = (SimpleEventMessage) msg;
            // Simple events are keyed by event number. Unlisted numbers are logged and return
            // false.
            switch (message.event) {
                case 15:
                    RelayAppLocalHelper.getInstance().onSimpleEvent(message, true);
                    break;
                case 1:
                    // The package name from strValue and the session id are passed on so the relay
                    // sync can be matched to its session.
                    RelayAppLocalHelper.getInstance().notifyAppRelaySync(deviceId, message.strValue,
                            message.sessionId);
                    break;
                case 11:
                    RelayAppRemoteHelper.getInstance().handleRelayMessage(deviceId, message, true,
                            true);
                    break;
                case 16:
                    RelayAppRemoteHelper.getInstance().handleSimpleEvent(deviceId, message);
                    break;
                case 35:
                    RecentAppsManager.getInstance().pullUpApp(message.strValue);
                    break;
                case 9:
                    MirrorScreenLauncher.handleSimpleEvent("GarviZoDeviceHandler", deviceId, message);
                    break;
                case 36: {
                    // Starts a remote mirror display for the package in strValue, giving the
                    // window-control-buttons reason. Report parameters are then cached under one
                    // event key. startTime and the reported duration each read the clock
                    // separately, so they can differ slightly.
                    MirrorDisplayHelper.getInstance().startRemoteMirrorDisplayWithCheck(deviceId,
                            Screen.CreateScreenReason.WINDOW_CONTROL_BUTTONS.getNumber(), message.strValue, true,
                            1);
                    //埋点
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "result", "成功");
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "app_package_name", message.strValue);
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "enable_type", "窗口控制器");
                    EventCache.getInstance().putEventParam("758.0.0.0.36465", "startTime", System.currentTimeMillis());
                    MiReportUtils.reportFunctionEnableDuration(System.currentTimeMillis());
                    break;
                }
                case 38:
                    DragDropCapabilitiesManager.getInstance().parseDeviceInfo(deviceId, message.strValue);
                    break;
                case 39:
                    PermissionUtils.syncPermissionState(deviceId);
                    break;
                case 27:
                    // Any intValue other than 1 reports result -7 for the session. Case 17 below
                    // uses the same test with result -2.
                    if (message.intValue != 1) {
                        RelayAppLocalHelper.getInstance()
                                .notifyRemoteMirrorResultBySession(message.sessionId, -7);
                    }
                    break;
                case 23:
                    // Cases 23 to 26 and 31 forward directly to the call relay service: a key
                    // string, audio sink start with an int argument, audio source start and stop,
                    // and a toast.
                    CallRelayService.getInstance().onKeyGot(message.strValue);
                    break;
                case 31:
                    CallRelayService.getInstance().startAudioSink(message.intValue);
                    break;
                case 24:
                    CallRelayService.getInstance().startAudioSource();
                    break;
                case 25:
                    CallRelayService.getInstance().stopAudioSource();
                    break;
                case 26:
                    CallRelayService.getInstance().showMirrorClosedToast();
                    break;
                case 17:
                    if (message.intValue != 1) {
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(message.sessionId, -2);
                    }
                    break;
                case 29: {
                    DeviceStatusManager deviceStatusManager =
                            Mirror.getMainService().getDeviceStatusManager();
                    // The device status manager is checked for null here before the recording-app
                    // check.
                    if (deviceStatusManager != null) {
                        deviceStatusManager.checkRecordingApps();
                    }
                    break;
                }
                case 32:
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        DisplayManagerImpl.getInstance()
                                .updateMirrorAudioState(!message.booleanValue);
                    }
                    break;
                case 30:
                    SinkViewController.getInstance().resetSinkWindow();
                    break;
                case 28:
                    MiTrustSdkHelper.getInstance().callRemotePassword(deviceId);
                    break;
                case 42: {
                    String packName = null;
                    try {
                        // strValue is parsed as JSON. If parsing throws, the error is logged,
                        // packName stays null and nothing is dispatched. A missing key still gives
                        // a non-null result from optString, which is forwarded.
                        packName = new JSONObject(message.strValue).optString("app_id");
                    } catch (Exception e) {
                        MirrorLogger.error2("GarviZoDeviceHandler", "Failed to parse notification JSON", e);
                    }
                    if (packName != null) {
                        SinkViewController.getInstance().onSourceReceiveNotification(deviceId, packName);
                    }
                    break;
                }
                case 43: {
                    String uiMode = null;
                    try {
                        // Same pattern as event 42, reading the ui_mode key; only a parse failure
                        // suppresses the callback.
                        uiMode = new JSONObject(message.strValue).optString("ui_mode");
                    } catch (Exception e) {
                        MirrorLogger.error2("GarviZoDeviceHandler", "Failed to parse ui mode JSON", e);
                    }
                    if (uiMode != null) {
                        SinkViewController.getInstance().onSourceUIModeChanged(deviceId, uiMode);
                    }
                    break;
                }
                default:
                    MirrorLogger.error3("GarviZoDeviceHandler", "not handle msg:" + msg);
                    return false;
            }
        } else if (msg instanceof ScreenConfigurationChangedMessage) {
            final ScreenConfigurationChangedMessage message = (ScreenConfigurationChangedMessage) msg;
            MirrorLogger.debug3("GarviZoDeviceHandler", "ScreenConfigurationChangedMessage msg " + msg);
            // Checked first because switching on a null enum reference throws
            // NullPointerException.
            if (message.configuration == null) {
                MirrorLogger.error3("GarviZoDeviceHandler", "not handle msg:" + msg);
                return false;
            }
            switch (message.configuration) {
                case ON_HIDE: {
                    // A non-zero screen id drops the cached entry for that package.
                    if (message.screenId != 0) {
                        MirrorController.getInstance().removeCache(message.packageName);
                    }
                    int curScreenId = SinkViewController.getInstance().getSinkScreenId();
                    MirrorLogger.debug3("GarviZoDeviceHandler", "currentScreenId = " + curScreenId);
                    boolean isSinkViewShowing = SinkViewController.getInstance().isSinkViewConnected();
                    MirrorLogger.debug3("GarviZoDeviceHandler", "isSinkViewShowing = " + isSinkViewShowing);
                    // The remote close and relay stop run when no sink view is connected, when no
                    // current screen is set (-1), or when the hidden screen is the current one.
                    // For example, with current screen 2 and hidden screen 3 while connected, the
                    // view stays open.
                    if (!isSinkViewShowing || -1 == curScreenId || curScreenId == message.screenId) {
                        SinkViewController.getInstance().handleRemoteClose(deviceId, message.screenId);
                        RelayAppRemoteHelper.getInstance().stopRelayFor(deviceId);
                    }
                }
                break;
                case UPDATE_SCREEN_APP:
                    MessageDispatcher.getInstance().dispatchMessage(deviceId,
                            message.screenId, message.packageName, message.appName, message.appIcon,
                            LyraUtils.getDeviceDisplayName(deviceId));
                    break;
                case ON_CREATE:
                    // ON_CREATE looks up the device's channel binding. Only when its connector
                    // callback is a CastHandlerBase does its enabled flag decide the path. A
                    // missing binding or any other callback type runs the setup immediately.
                    final ChannelBinding channel = DeviceRegistry.getChannelBinding(
                            deviceId);
                    boolean isRemoteOS3Plus = false;
                    if (channel != null) {
                        ServiceProvider.ChannelDescriptor cb = channel.getConnectorCallback();
                        if (cb instanceof CastHandlerBase) {
                            isRemoteOS3Plus = ((CastHandlerBase) cb).getEnabled();
                        }
                    }
                    MirrorLogger.debug3("GarviZoDeviceHandler",
                            "isRemoteOS3Plus = " + isRemoteOS3Plus);

                    Runnable runnable = () -> {
                        // Screen 0 creates the main sink display, with the flip-fold flag honoured
                        // only on pads. Any other screen id is dispatched as a sub-screen with its
                        // app details and lock support flag.
                        if (message.screenId == 0) {
                            SinkViewController.getInstance().onRemoteDisplayCreated(message.screenId,
                                    message.getDisplayConfig().getWidth(),
                                    message.getDisplayConfig().getHeight(),
                                    message.getPort(),
                                    message.getDisplayConfig().isFullScreen(),
                                    message.isLandscape,
                                    DeviceUtils2.isPad() && message.isFlipFold,
                                    message.publicKeyEncrypted,
                                    message.getDisplayConfig().getRoundedCorners(),
                                    message.getDisplayConfig().isOutScreen());
                        } else {
                            MessageDispatcher.getInstance().dispatchInputEvent(deviceId,
                                    message.screenId, message.port,
                                    message.displayConfig, message.packageName,
                                    message.appName, message.appIcon,
                                    LyraUtils.getDeviceDisplayName(deviceId),
                                    message.publicKeyEncrypted,
                                    message.supportSubScreenWithLock);
                        }
                        // Volume is changed only for a positive value; zero or negative leaves it
                        // unchanged and is logged.
                        if (message.volumeValue > 0) {
                            Mirror.getMainService().getDeviceStatusManager().setVolume(message.volumeValue);
                        } else {
                            MirrorLogger.debug3("GarviZoDeviceHandler",
                                    "not change volume, volumeValue = " + message.volumeValue);
                        }
                    };

                    if (isRemoteOS3Plus) {
                        // Runs the same display setup through the trust manager, with a wait of 5
                        // × 1000 = 5000 ms.
                        RemoteTrustManager.getInstance().waitForStatus(5 * 1000, runnable);
                    } else {
                        runnable.run();
                    }
                    break;
                case SIZE_CHANGED:
                    // Size changes follow the same split: screen 0 resizes the main sink view, and
                    // other screens go to the dispatcher with the new display config.
                    if (message.screenId == 0) {
                        SinkViewController.getInstance()
                                .onScreenSizeChanged(message.getDisplayConfig().getWidth(),
                                        message.getDisplayConfig().getHeight(),
                                        DeviceUtils2.isPad() && message.isFlipFold,
                                        message.getDisplayConfig().getRoundedCorners(),
                                        message.getDisplayConfig().isOutScreen());
                    } else {
                        MessageDispatcher.getInstance().dispatchCommand(message.getDisplayConfig(),
                                message.screenId);
                    }
                    break;
                case OPEN_ERROR_APP_UNINSTALL:
                    // Reports the package that failed to open because it is uninstalled, using the
                    // code -1.
                    MessageDispatcher.getInstance().dispatchText(message.packageName,
                            -1);
                    break;
                case FULL_SCREEN_CHANGED: {
                    // Input is enabled exactly when the new display config is full screen.
                    SinkViewController.getInstance().setInputEnabled(message.getDisplayConfig().isFullScreen());
                }
                break;
                // ON_FOCUS falls through to default, so it is logged and returns false like an
                // unknown configuration.
                case ON_FOCUS:
                default:
                    MirrorLogger.error3("GarviZoDeviceHandler", "not handle msg:" + msg);
                    return false;
            }
        } else if (msg instanceof MirrorSettingStatusMessage) {
            MirrorLogger.debug3("GarviZoDeviceHandler", "receive MirrorSettingStatusMessage");
            MirrorSettingStatusMessage message = (MirrorSettingStatusMessage) msg;
            message.getDeviceId();
            message.getSettingStatus();
            // A setting-status message closes a connected sink window, then always shows the
            // reason dialog for the sending device.
            if (SinkViewController.getInstance().isSinkViewConnected()) {
                SinkViewController.getInstance().dismissSinkWindow();
            }
            ScreenFlowUi.getInstance().showReasonDialog(deviceId);
        } else if (msg instanceof TrustMessage) {
            // Every TrustMessage subtype goes to the trust role manager, which does its own
            // dispatch.
            TrustRoleManager.getInstance().dispatchMessage(deviceId,
                    (TrustMessage) msg);
        }

        return true;
    }

    @Override
    public boolean canHandle(String deviceId, Channel channel, Message msg) {
        // Both checks are evaluated before combining them, so the cast handler is always consulted
        // even when the class is registered.
        boolean isCastMessage = CastMessageHandler.getInstance().shouldHandleMessage(deviceId, msg);
        boolean isWAMessage = GarviZoDeviceHandler.messageClasses.contains(msg.getClass());
        return isCastMessage || isWAMessage;
    }

    /**
     * Holds the single shared handler. The JVM initialises INSTANCE once, when this class is first
     * used, so creation needs no locking.
     */
    public static abstract class DeviceHandlerHolder {
        public static final GarviZoDeviceHandler INSTANCE = new GarviZoDeviceHandler();

        public static GarviZoDeviceHandler getInstance() {
            return INSTANCE;
        }
    }
}
