/*
 * Routes each decoded message from a peer device to the subsystem that handles it: app relay, drag
 * and drop, device status, input injection, virtual display management, Wi-Fi, audio, clipboard
 * and trust. The single entry point, handleMessage, tests the message's runtime type in a fixed
 * chain, and the first match wins. Some message families are then split again by an event or
 * action field. Input messages first pass isNeedIgnoreMsg, then are mapped from a remote screen id
 * to a local display id before injection. The class holds no state, so all shared state lives in
 * the singletons it calls.
 */
package com.xiaomi.mirror.message;

import app.recent.RecentAppsManager;
import app.audio.AudioChannelManager;
import app.audio.MirrorMediaSessionManager;
import app.audio.channel.AudioChannelCompat;
import app.audio.focus.AudioFocusProxy;
import app.audio2.AudioSyncManager;
import app.audio3.CarAudioChannelManager;
import app.dragdrop.DragDropCapabilitiesManager;
import app.dragdrop.StartDragAndDropMessageHandler;
import map.MapManager;
import appinfo.AppCatalogEntry;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.MiscUtils;
import app.mirror.util.NetworkUtils;
import app.mirror.util.NotificationUtils;
import com.xiaomi.mirror.utils.ToastUtils;
import app.permission.PermissionUtils;
import app.permission.ScreenPermissionRequestController;
import app.report.EventCache;
import app.report.MiReportUtils;
import app.remote.ResourceManagerImpl;
import app.synergy4.DeviceCtrlHandler;
import app.synergy4.DeviceStatusManager;
import app.synergy4.FeatureManager;
import car.CarConnectManager;
import control.input.InputController;
import loadfile.LoadFileLocalHelper;
import loadfile.LoadFileRemoteHelper;
import drariro.setting.SettingHelper;
import mirror.display.DisplayConfig;
import mirror.display.DisplayHelper;
import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorScreenLauncher;
import mirror.display.TaskStackManager;
import raldatro.RelayAppLocalHelperForCar;
import softap.SynergyNetworkHelper;
import tracking2.PointTracker;
import wifi.WifiConfigCompat;

import com.xiaomi.mirror.MirrorDelegateImpl;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.SynergySdkHelper;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.WifiMccManager;
import com.xiaomi.mirror.message.proto.Screen;
import com.xiaomi.mirror.relay.CallRelayService;
import com.xiaomi.mirror.relay.MirrorDisplayHelper;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.MiTrustSdkHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.sink.MessageDispatcher;
import com.xiaomi.mirror.trust.TrustRoleManager;

import app.message3.DeviceStatus2;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.message3.RemoteDeviceStatusManager;

import android.app.ActivityOptions;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Holds no fields. Every method is static and works only through the singletons and utilities it
 * calls, so calls need no instance and no setup order.
 */
public class CommonMessageHandler {

    /**
     * Sends a pair of synthetic motion events to the target display before a MENU or BACK key is
     * injected there, but only when input focus is on another display. Other keys, and keys for a
     * display that already has focus, produce nothing.
     */
    public static void checkAndRequestFocus(int displayId, KeyMessage msg) {
        // Both conditions must hold. For example, with focus on display 0, a BACK key for display
        // 5 triggers the injections, while a HOME key for display 5 does not.
        if (InputController.getInstance().getFocusedDisplayId() != displayId && (msg.keyCode == KeyEvent.KEYCODE_MENU || msg.keyCode == KeyEvent.KEYCODE_BACK)) {
            // The two calls differ only in their first argument (1, then 2). Both use coordinates
            // 1,1 and carry the key message's screen id, so the pair arrives in this order on the
            // same display.
            InputController.getInstance().injectMotion(1, 1, 1, 0, 0, 0, displayId, msg.screenId);
            InputController.getInstance().injectMotion(2, 1, 1, 0, 0, 0, displayId, msg.screenId);
        }
    }

    /**
     * Takes the log tag, the sender's device id, the message and whether it came from a remote
     * peer. fromRemote is only passed on to the relay helpers, the remote note helper and the
     * mirror screen launcher. Any type not matched by the chain is logged as unhandled and
     * otherwise dropped.
     */
    public static void handleMessage(String tag, String remoteDeviceId, Message msg, boolean fromRemote) {
        // All three relay message types share one handler. TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE
        // events further down are passed to the same call with the same arguments.
        if (msg instanceof RelayAppIntentMessage ||
                msg instanceof RelayBrowserMessage ||
                msg instanceof RelayOfficeMessage) {
            RelayAppRemoteHelper.getInstance().handleRelayMessage(remoteDeviceId, msg, true, fromRemote);
        } else if (msg instanceof RelayAppMessage) {
            RelayAppMessage relayAppMessage = (RelayAppMessage) msg;
            // The receive time is stamped before the icon lookup, so it records arrival rather
            // than the moment processing finished.
            relayAppMessage.receiveTime = System.currentTimeMillis();
            //没有图标时从应用信息中加载图标
            if (relayAppMessage.hasNoIcon) {
                // The package name is derived from the process name through
                // MiscUtils.stripTildeSuffix. An empty result skips the lookup, and the message is
                // then relayed without an icon.
                String packageName = MiscUtils.stripTildeSuffix(relayAppMessage.processName);
                if (!TextUtils.isEmpty(packageName)) {
                    final AppCatalogEntry appInfo = LyraUtils.getAppInfoById(packageName);
                    // If no catalog entry exists for the package, iconBitmap is left as it arrived
                    // and the relay still proceeds.
                    if (appInfo != null) {
                        relayAppMessage.iconBitmap = LyraUtils.loadBitmap(appInfo.getIconPath());
                    }
                }
            }
            RelayAppRemoteHelper.getInstance().handleRelayAppMessage(remoteDeviceId, relayAppMessage, LyraUtils.getDeviceDisplayName(remoteDeviceId));
        } else if (msg instanceof SubScreenDragDropMessage) {
            StartDragAndDropMessageHandler.getInstance().handleDragDropMessage(tag, (SubScreenDragDropMessage) msg, remoteDeviceId);
        } else if (msg instanceof RequestAppScreenMessage) {
            StartDragAndDropMessageHandler.getInstance().handleRequestAppScreen(tag, (RequestAppScreenMessage) msg, remoteDeviceId);

        } else if (msg instanceof CapabilitiesMessage) {
            CapabilitiesMessage capabilitiesMessage = (CapabilitiesMessage) msg;
            // Capabilities carried in a handshake are ignored here. Only later capability messages
            // update the per-device drag-and-drop records.
            if (!capabilitiesMessage.isHandshake) {
                // Drag support collapses to a feature version: 1 when start-drag-and-drop is
                // supported, 0 otherwise.
                int version = capabilitiesMessage.isStartDragDropSupported() ? 1 : 0;
                boolean isDeskTopMode = capabilitiesMessage.isInDeskTopMode();
                DragDropCapabilitiesManager.getInstance().setDragFeatureVersion(version, remoteDeviceId);
                DragDropCapabilitiesManager.getInstance().setDesktopMode(isDeskTopMode, remoteDeviceId);
                DragDropCapabilitiesManager.getInstance().setProductName(capabilitiesMessage.getProductName(), remoteDeviceId);
            }
        } else if (msg instanceof DeviceStatusMessage) {
            DeviceStatusMessage deviceStatusMessage = (DeviceStatusMessage) msg;
            // Unknown status types reach the default branch and are only logged.
            switch (deviceStatusMessage.type) {
                case DeviceStatusMessage.TYPE_PC_LOCK:
                case DeviceStatusMessage.TYPE_PAD_LOCK:
                    // A lock on either PC or pad mutes mirror audio, and an unlock re-enables it,
                    // because the audio state is the negation of deviceLock. This only applies
                    // while display 0 is active.
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(!deviceStatusMessage.deviceLock);
                    }
                    break;
                case DeviceStatusMessage.TYPE_REQUEST_WAKE_UP:
                    // A message with requestWakeUp false does nothing. The wake-up call is told
                    // whether the sender is a direct device.
                    if (deviceStatusMessage.requestWakeUp) {
                        Mirror.getMainService().getDeviceStatusManager().requestWakeUp(FusionUtils.isDirectDevice(remoteDeviceId));
                    }
                    break;
                case DeviceStatusMessage.TYPE_SCREEN_RECORD:
                    // The warning is shown or cancelled only for a remote-capable device whose
                    // display 0 is ready. Otherwise the message has no effect. The cancel call
                    // takes no device id.
                    if (FusionUtils.isSupportRemote(remoteDeviceId) && DisplayManagerImpl.getInstance().isDisplayReady(remoteDeviceId, 0)) {
                        if (deviceStatusMessage.screenRecord) {
                            NotificationUtils.showScreenRecordWarningNotification(remoteDeviceId);
                        } else {
                            NotificationUtils.cancelScreenRecordWarningNotification();
                        }
                    }
                    break;
                case DeviceStatusMessage.TYPE_REQUEST_LOCK:
                    Mirror.getMainService().getDeviceStatusManager().getStatusHelper().setDriverLeftCar(deviceStatusMessage.requestLock);
                    break;
                case DeviceStatusMessage.TYPE_HAS_INPUT_DEVICE:
                    //同步输入设备状态
                    boolean hasInputDevice = deviceStatusMessage.hasInputDevice;
                    // A device that gained an input device is always applied. A loss
                    // (hasInputDevice false) is applied only when the remote-capable device's
                    // display 0 is ready. The state passed is 0 when an input device is present
                    // and 1 when it is not.
                    if ((FusionUtils.isSupportRemote(remoteDeviceId) && DisplayManagerImpl.getInstance().isDisplayReady(remoteDeviceId, 0))
                            || hasInputDevice) {
                        // NoSuchMethodError is caught because the mirror manager may lack
                        // setMirrorInputMethodState at run time. The error is logged and the
                        // switch carries on.
                        try {
                            Mirror.getApp().getMirrorManager().setMirrorInputMethodState(Mirror.getApp(), hasInputDevice ? 0 : 1);
                        } catch (NoSuchMethodError e) {
                            e.printStackTrace();
                            MirrorLogger.error3(tag, e.getMessage());
                        }
                    }
                    break;
                case DeviceStatusMessage.TYPE_KEYGUARD_LOCK:
                    MirrorLogger.debug3(tag, "deviceStatusMessage.type is TYPE_KEYGUARD_LOCK");
                    // The keyguard state is pushed to the mirror controller, the relay helper and
                    // the sink view in this order. The lock overlay is set directly only when no
                    // sink view is connected, and the lock view is refreshed in every case.
                    MirrorController.getInstance().setRemoteKeyGuardLockStatus(remoteDeviceId, deviceStatusMessage.keyguardLock);
                    RelayAppRemoteHelper.getInstance().onRemoteKeyguardChanged(remoteDeviceId, deviceStatusMessage.keyguardLock);
                    SinkViewController.getInstance().onSinkKeyguardLockChanged(remoteDeviceId, deviceStatusMessage.keyguardLock);
                    if (!SinkViewController.getInstance().isSinkViewConnected()) {
                        SinkViewController.getInstance().setShowLock(remoteDeviceId, deviceStatusMessage.keyguardLock);
                    }
                    SinkViewController.getInstance().onUpdateKeyguardLockView(remoteDeviceId, deviceStatusMessage.keyguardLock);
                    break;
                case DeviceStatusMessage.TYPE_SCREEN_OFF:
                    if (SinkViewController.getInstance().isSinkViewConnected()) {
                        // Only a connected sink view is updated. On a pad, a screen-on message
                        // (screenOff false) clears the lock mask after a 400 ms delay. Screen-off
                        // messages, and any message on non-pad devices, apply immediately.
                        if (!DeviceUtils2.isPad() || deviceStatusMessage.screenOff) {
                            SinkViewController.getInstance().setShowLock(remoteDeviceId, deviceStatusMessage.screenOff);
                        } else {
                            //平板亮屏时延迟解除屏幕遮罩
                            Mirror.getApp().getMainHandler().postDelayed(() -> {
                                // The lambda reads screenOff from the captured message when it
                                // runs, 400 ms later.
                                SinkViewController.getInstance().setShowLock(remoteDeviceId, deviceStatusMessage.screenOff);
                            }, 400);
                        }
                    }
                    break;
                case DeviceStatusMessage.TYPE_SECURITY_WINDOWS:
                    // Screen 0 toggles authentication on the sink view. Any other screen id is
                    // forwarded to the dispatcher only when a sub screen exists, and is otherwise
                    // ignored.
                    if (deviceStatusMessage.screenId == 0) {
                        SinkViewController.getInstance().setAuthEnabled(deviceStatusMessage.securityEnter);
                    } else {
                        if (MirrorController.getInstance().hasSubScreen()) {
                            MessageDispatcher
                                    .getInstance().dispatchState(deviceStatusMessage.securityEnter, deviceStatusMessage.screenId);
                        }
                    }
                    break;
                default:
                    MirrorLogger.error3(tag, "not handle msg:" + msg);
            }

        } else if (msg instanceof NoteMessage) {
            MirrorLogger.debug3(tag, "NoteMessage-> " + msg);
            // Remote-capable devices use the remote note helper, which also receives fromRemote.
            // All others use the local helper, which gets only the message.
            if (FusionUtils.isSupportRemote(remoteDeviceId)) {
                LoadFileRemoteHelper.getInstance().onNoteMessage(remoteDeviceId, (NoteMessage) msg, fromRemote);
            } else {
                LoadFileLocalHelper.getInstance().onNoteMessage((NoteMessage) msg);
            }
        } else if (msg instanceof InputStateMessage) {
            // The state listener is optional and is null-checked. The sink view controller
            // receives the input state in every case.
            if (Mirror.getApp().getStateListener() != null) {
                Mirror.getApp().getStateListener().onInputState((InputStateMessage) msg);
            }
            SinkViewController.getInstance().dispatchInputState((InputStateMessage) msg);
        } else if (msg instanceof PointerIconMessage) {
            if (Mirror.getApp().getStateListener() != null) {
                Mirror.getApp().getStateListener().onPointerIcon((PointerIconMessage) msg);
            }
        } else if (msg instanceof SimpleEventMessage) {
            SimpleEventMessage simpleEventMessage = (SimpleEventMessage) msg;
            // Each event code maps to one helper call. Codes not listed fall to the default branch
            // and are only logged.
            switch (simpleEventMessage.event) {
                case SimpleEventMessage.TYPE_MI_TRUST_SDK_CALL_REMOTE_AUTH:
                    MiTrustSdkHelper.getInstance().callRemotePassword(remoteDeviceId);
                    break;

                case SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_SERVER_RESPONSE:
                    RelayAppLocalHelper.getInstance().onSimpleEvent(simpleEventMessage, true);
                    break;
                case SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION:
                    RelayAppRemoteHelper.getInstance().handleSimpleEvent(remoteDeviceId, simpleEventMessage);
                    break;
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE:
                    RelayAppRemoteHelper.getInstance().handleRelayMessage(remoteDeviceId, msg, true, fromRemote);
                    break;
                case SimpleEventMessage.TYPE_RUN_PHONE_APP:
                    MirrorScreenLauncher.handleSimpleEvent(tag, remoteDeviceId, simpleEventMessage);
                    break;

                case SimpleEventMessage.TYPE_SYNC_APP_DATA_FROM_REMOTE:
                    RelayAppLocalHelper.getInstance().notifyAppRelaySync(remoteDeviceId, simpleEventMessage.strValue, simpleEventMessage.sessionId);
                    break;
                case SimpleEventMessage.TYPE_PULL_UP_PHONE_APP:
                    RecentAppsManager.getInstance().pullUpApp(simpleEventMessage.strValue);
                    break;

                case SimpleEventMessage.TYPE_MCC_TIPS:
                    WifiMccManager.getInstance(Mirror.getApp()).showMccTips(simpleEventMessage.strValue, true, remoteDeviceId);
                    break;

                case SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION_RESPONSE:
                    // Any response other than 1 reports result code -2 for the message's session.
                    // A response of 1 does nothing here.
                    if (simpleEventMessage.intValue != 1) {
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(simpleEventMessage.sessionId, -2);
                    }
                    break;

                case SimpleEventMessage.TYPE_QUERY_SCREEN_PERMISSION:
                    PermissionUtils.syncPermissionState(remoteDeviceId);
                    break;

                case SimpleEventMessage.TYPE_MIRROR_CALL_START:
                    CallRelayService.getInstance().startAudioSource();
                    break;
                case SimpleEventMessage.TYPE_MIRROR_CALL_STOP:
                    CallRelayService.getInstance().stopAudioSource();
                    break;
                case SimpleEventMessage.TYPE_MIRROR_CALL_KEY:
                    CallRelayService.getInstance().onKeyGot(simpleEventMessage.strValue);
                    break;
                case SimpleEventMessage.TYPE_MIRROR_CLOSED:
                    CallRelayService.getInstance().showMirrorClosedToast();
                    break;
                case SimpleEventMessage.TYPE_MIRROR_SCREEN_RECORD:
                    DeviceStatusManager deviceStatusManager = Mirror.getMainService().getDeviceStatusManager();
                    // The device status manager is null-checked here, unlike most other places in
                    // this method that call it.
                    if (deviceStatusManager != null) {
                        deviceStatusManager.checkRecordingApps();
                    }
                    break;
                case SimpleEventMessage.TYPE_MIRROR_CALL_SINK_START:
                    CallRelayService.getInstance().startAudioSink(simpleEventMessage.intValue);
                    break;
                case SimpleEventMessage.TYPE_PREPARE_RESPONSE_RELAY_APP:
                    // Same pattern as the advanced-connection response above, but a non-1 value
                    // reports code -7 for the session.
                    if (simpleEventMessage.intValue != 1) {
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(simpleEventMessage.sessionId, -7);
                    }
                    break;
                case SimpleEventMessage.TYPE_EVENT_PAD_SOUND_ON:
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        // booleanValue is negated, so true turns mirror audio off. As with the
                        // lock case, this only applies while display 0 is active.
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(!simpleEventMessage.booleanValue);
                    }
                    break;

                case SimpleEventMessage.TYPE_WAKE_UP_FLOAT_BUBBLE_VIEW:
                    SinkViewController.getInstance().resetSinkWindow();
                    break;

                case SimpleEventMessage.TYPE_DEVICE_INFO:
                    DragDropCapabilitiesManager.getInstance().parseDeviceInfo(remoteDeviceId, simpleEventMessage.strValue);
                    break;

                case SimpleEventMessage.TYPE_SPEAKER_MODE:
                    // intValue is passed unchanged as the audio sync strategy, so the range check
                    // is left to AudioSyncManager.
                    int strategy = simpleEventMessage.intValue;
                    AudioSyncManager.getInstance().switchStrategy(strategy);
                    break;

                case SimpleEventMessage.TYPE_WINDOW_CONTROL_BUTTONS_SHOW_MIRROR:
                    // Starts the remote mirror display for the package in strValue with the
                    // window-control-buttons reason, then records the enable event below.
                    MirrorDisplayHelper.getInstance().startRemoteMirrorDisplayWithCheck(
                            remoteDeviceId,
                            Screen.CreateScreenReason.WINDOW_CONTROL_BUTTONS.getNumber(),
                            simpleEventMessage.strValue,
                            true,
                            1);

                    // Four parameters (result, package, enable type and start time) are cached
                    // under one event key before the duration report is made with the current
                    // time.
                    EventCache.getInstance().putEventParam("758.0.0.0.36465",
                            "result", "成功");
                    EventCache.getInstance().putEventParam("758.0.0.0.36465",
                            "app_package_name", simpleEventMessage.strValue);
                    EventCache.getInstance().putEventParam("758.0.0.0.36465",
                            "enable_type", "窗口控制器");
                    EventCache.getInstance().putEventParam("758.0.0.0.36465",
                            "startTime", System.currentTimeMillis());
                    MiReportUtils.reportFunctionEnableDuration(System.currentTimeMillis());
                    break;

                default:
                    MirrorLogger.error3(tag, "not handle msg:" + msg);
            }
        } else if (msg instanceof KeyMessage) {
            // The privacy check runs before the operation time update, so ignored key messages do
            // not count as user activity.
            if (isNeedIgnoreMsg(remoteDeviceId)) {
                MirrorLogger.debug3(tag, "The device is on the privacy page, ignore this KeyMessage！");
                return;
            }
            KeyMessage keyMessage = (KeyMessage) msg;
            //收到消息，更新最近一次操作时间
            CarConnectManager.getInstance().updateOperationTime(keyMessage.screenId);

            // A key message carrying text skips the display lookup and keycode validation entirely
            // and sends the text as-is.
            if (TextUtils.isEmpty(keyMessage.text)) {
                int displayId = DisplayManagerImpl.getInstance().getDisplayIdByScreen(keyMessage.screenId);
                // A negative display id means the screen id has no local display, so the key is
                // dropped and logged.
                if (displayId < 0) {
                    MirrorLogger.error3(tag, "invalid displayId, screenId=" + keyMessage.screenId);
                    return;
                }
                if (keyMessage.isInvalidKeycode()) {
                    MirrorLogger.info3(tag, "invalid keyCode, keyCode=" + keyMessage.keyCode);
                    return;
                }
                // The focus check must come before injectKey, so that MENU and BACK land on the
                // display the key was meant for.
                checkAndRequestFocus(displayId, keyMessage);
                InputController.getInstance().injectKey(keyMessage.down, keyMessage.keyCode, keyMessage.metaInfo, displayId);
            } else {
                InputController.getInstance().sendText(keyMessage.text);
            }
        } else if (msg instanceof MouseMessage) {
            if (isNeedIgnoreMsg(remoteDeviceId)) {
                MirrorLogger.debug3(tag, "The device is on the privacy page, ignore this MouseMessage！");
                return;
            }
            MouseMessage mouseMessage = (MouseMessage) msg;
            //收到消息，更新最近一次操作时间
            CarConnectManager.getInstance().updateOperationTime(mouseMessage.screenId);

            // Same screen-to-display lookup as for keys. Unknown screens drop the event.
            int displayId = DisplayManagerImpl.getInstance().getDisplayIdByScreen(mouseMessage.screenId);
            if (displayId < 0) {
                MirrorLogger.error3(tag, "invalid displayId, screenId=" + mouseMessage.screenId);
                return;
            }

            int x = mouseMessage.x;
            int y = mouseMessage.y;

            // Coordinates are rescaled only for screen 0 while the display is in the background
            // and both low-resolution dimensions are nonzero. The zero check also guards the
            // divisions below. In every other case the raw x and y are used.
            boolean inBackground = DisplayManagerImpl.getInstance().isInBackground();
            int lowResolutionWidth = DisplayManagerImpl.getInstance().lowResolutionWidth;
            int lowResolutionHeight = DisplayManagerImpl.getInstance().lowResolutionHeight;

            if (inBackground && (mouseMessage.screenId == 0)) {
                if (lowResolutionWidth != 0 && lowResolutionHeight != 0) {
                    DisplayMetrics displayMetrics = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics(displayId);
                    // Multiplying before dividing keeps the integer math from truncating to zero:
                    // with widthPixels 1080, x 500 and lowResolutionWidth 2000 the result is 1080 *
                    // 500 / 2000 = 270. The remainder is dropped.
                    x = displayMetrics.widthPixels * mouseMessage.x / lowResolutionWidth;
                    y = displayMetrics.heightPixels * mouseMessage.y / lowResolutionHeight;
                }
            }
            InputController.getInstance().injectMotionAt(
                    mouseMessage.action, x, y, mouseMessage.xAxis, mouseMessage.yAxis,
                    mouseMessage.metaInfo, displayId, mouseMessage.screenId, mouseMessage.getEventTime());
        } else if (msg instanceof DragMessage) {
            if (isNeedIgnoreMsg(remoteDeviceId)) {
                MirrorLogger.debug3(tag, "The device is on the privacy page, ignore this DragMessage！");
                return;
            }
            // The drag listener is optional. When it is null, the drag message is consumed with no
            // effect beyond the operation time update.
            DragMessage dragMessage = (DragMessage) msg;
            //收到消息，更新最近一次操作时间
            CarConnectManager.getInstance().updateOperationTime(dragMessage.screenId);
            if (Mirror.getApp().getDragListener() != null) {
                Mirror.getApp().getDragListener().onDragMessage(dragMessage, dragMessage.getSessionId());
            }
        } else if (msg instanceof FingerMessage) {
            if (isNeedIgnoreMsg(remoteDeviceId)) {
                MirrorLogger.debug3(tag, "The device is on the privacy page, ignore this FingerMessage！");
                return;
            }
            FingerMessage fingerMessage = (FingerMessage) msg;
            //收到消息，更新最近一次操作时间
            CarConnectManager.getInstance().updateOperationTime(fingerMessage.screenId);

            int displayId = DisplayManagerImpl.getInstance().getDisplayIdByScreen(fingerMessage.screenId);
            if (displayId < 0) {
                MirrorLogger.error3(tag, "invalid displayId, screenId=" + fingerMessage.screenId);
                return;
            }
            boolean inBackground = DisplayManagerImpl.getInstance().isInBackground();
            int lowResolutionWidth = DisplayManagerImpl.getInstance().lowResolutionWidth;
            int lowResolutionHeight = DisplayManagerImpl.getInstance().lowResolutionHeight;
            // Uses the same scaling rule as the mouse branch.
            if (inBackground && (fingerMessage.screenId == 0)) {
                if (lowResolutionWidth != 0 && lowResolutionHeight != 0) {
                    DisplayMetrics displayMetrics = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics(displayId);
                    // Each Coord in the message is overwritten in place, so the message's coords
                    // hold scaled values after this loop. For example, with heightPixels 2400, a y
                    // of 600 and a lowResolutionHeight of 1200, the new y is 1200.
                    for (int i = 0; i < fingerMessage.coords.size(); i++) {
                        FingerMessage.Coord coord = fingerMessage.coords.get(i);
                        coord.x = displayMetrics.widthPixels * coord.x / lowResolutionWidth;
                        coord.y = displayMetrics.heightPixels * coord.y / lowResolutionHeight;
                    }
                }
            }
            // pointerCount is passed separately from the coords list, and the list is passed
            // whether or not it was rescaled.
            InputController.getInstance().injectTouch(fingerMessage.action,
                    fingerMessage.coords, fingerMessage.xPrecision, fingerMessage.yPrecision,
                    displayId, fingerMessage.screenId, fingerMessage.pointerCount);

            // After a finger lifts on screen 0, backlight-off runs 20 ms later on the main
            // handler. It is skipped only when this device is a pad and the sender is an Android
            // pad car.
            if (MotionEvent.ACTION_UP == fingerMessage.action && fingerMessage.screenId == 0) {
                if (!DeviceUtils2.isPad() || !LyraUtils.isAndroidPadCarById(remoteDeviceId)) {
                    Mirror.getApp().getMainHandler().postDelayed(() -> {
                        InputController.turnOffBacklight("injectFingerEvent", fingerMessage.action);
                    }, 20);
                }
            }

            // Every ACTION_DOWN asks the mirror delegate, if one exists, to send its shadow.
            if (fingerMessage.action == MotionEvent.ACTION_DOWN && null != DisplayManagerImpl.getInstance()) {
                MirrorDelegateImpl mirrorDelegate = DisplayManagerImpl.getInstance().getMirrorDelegate();
                if (null != mirrorDelegate) {
                    mirrorDelegate.sendShadow();
                }
            }
        } else if (msg instanceof ScreenActionMessage) {
            ScreenActionMessage screenActionMessage = (ScreenActionMessage) msg;
            // The switch is over the message's action enum. Unlisted actions are logged by the
            // default branch.
            switch (screenActionMessage.action) {
                case RESIZE:
                    DisplayManagerImpl.getInstance().resizeDisplay(screenActionMessage.screenId, screenActionMessage.width,
                            screenActionMessage.height, screenActionMessage.density);
                    break;
                case OPEN_MIRROR_SCREEN:
                    int from = screenActionMessage.openMirrorScreenFrom.getNumber();
                    // For an opening that did not come from a named source, a pad casting to a
                    // direct device is refused while the desktop switch is off. The refusal is
                    // only logged.
                    if (from == ScreenActionMessage.OPEN_MIRROR_SCREEN_FROM_NONE
                            && DeviceUtils2.isPad() && FusionUtils.isDirectDevice(remoteDeviceId)
                            && !SettingHelper.getInstance().isDesktopSwitchOn()) {
                        MirrorLogger.warn3(tag, "pad cast to car fail, for desktop switch is off.");
                        break;
                    }
                    // Only openings from no named source record the message's background mode for
                    // the device before the launch.
                    if (from == ScreenActionMessage.OPEN_MIRROR_SCREEN_FROM_NONE) {
                        DisplayManagerImpl.getInstance().putBackgroundMode(remoteDeviceId, screenActionMessage.backgroundMode);
                    }
                    MirrorScreenLauncher.openMirrorScreenWithPermissionCheck(tag, remoteDeviceId, screenActionMessage, fromRemote);
                    break;
                case OPEN_OUTBOUND_APP:
                    final String pkg = screenActionMessage.packageName;
                    // The permission state is read once and logged with the package name before
                    // the decision.
                    final int permissionState = PermissionUtils.getPermissionState(remoteDeviceId);
                    MirrorLogger.info3(tag, "check screen permission " + permissionState + ",pkg:" + pkg);
                    // The permission prompt runs only on non-demo devices whose state is not
                    // granted. Otherwise the app opens straight away.
                    if (PermissionUtils.isNotDemoDevice() && !PermissionUtils.isPermissionGranted(permissionState)) {
                        String guideText = Mirror.getApp().getString(R.string.activity_open_guide_text);
                        // The request is asynchronous. pkg and the message are captured, so the
                        // callback opens the app the original message asked for.
                        ScreenPermissionRequestController.getInstance().requestPermission(remoteDeviceId, guideText, new ScreenPermissionRequestController.RequestCallback() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onSuccess(int resultCode) {
                                openOutboundApp(tag, remoteDeviceId, pkg, screenActionMessage);
                            }

                            @Override
                            public void onFailed(int resultCode) {
                                // A failed grant reports the app as disconnected for that device
                                // instead of opening it.
                                RelayAppLocalHelper.getInstance().onAppDisconnected(remoteDeviceId);
                            }
                        });
                    } else {
                        openOutboundApp(tag, remoteDeviceId, pkg, screenActionMessage);
                    }
                    break;
                case SYNC_SCREEN_INFO:
                    DisplayManagerImpl.getInstance().updateDisplayMetrics(remoteDeviceId,
                            screenActionMessage.width, screenActionMessage.height, screenActionMessage.density,
                            screenActionMessage.statusBarHeight, screenActionMessage.navBarHeight);
                    break;
                case SYNC_SUBSCREEN_APPS:
                    // The sub-screen app list is sent from a named task rather than inline,
                    // through RelayAppLocalHelperForCar.sendSubScreenApps.
                    Mirror.runNamedTask("MHI-syncSubScreenApps", RelayAppLocalHelperForCar.getInstance()::sendSubScreenApps);
                    break;
                case DESTROY_SCREEN:
                    DisplayManagerImpl.getInstance().removeDisplay(remoteDeviceId, screenActionMessage.screenId);
                    break;
                case CLOSE_SCREEN:
                    // Devices that support mirroring get destroyDisplay, and all others get
                    // closeDisplay, for the same screen id.
                    if (FusionUtils.isSupportMirror(remoteDeviceId)) {
                        DisplayManagerImpl.getInstance().destroyDisplay(remoteDeviceId, screenActionMessage.screenId);
                    } else {
                        DisplayManagerImpl.getInstance().closeDisplay(remoteDeviceId, screenActionMessage.screenId);
                    }
                    break;
                case SWITCH_TASK_TO_NEW_SCREEN:
                    // Opens a display built from the default config. The task move and the
                    // notification happen only in the callback, once the new screen exists.
                    DisplayConfig displayConfig = DisplayHelper.buildDefaultConfig(remoteDeviceId, false, false).build();
                    DisplayManagerImpl.getInstance().openDisplay(displayConfig, remoteDeviceId, screenActionMessage.packageName, screen -> {
                        // The package is read before the task is moved, so it names the task that
                        // was on display 0 when the move began.
                        String currentTaskPackage = TaskStackManager.get().getCurrentTaskPackage(0);
                        TaskStackManager.get().moveCurrentTaskToNewDisplay(screen.getScreenId());

                        // The on-create message uses reason 1, carries the captured package, and
                        // sets its last flag when the sender is not a direct device.
                        FusionUtils.sendMessageByP2pWithChannel(ScreenConfigurationChangedMessage.generateOnCreateMsg(remoteDeviceId, screen.getScreenId(),
                                        screen.getPort(), screen.getConfig(), 1, currentTaskPackage, !FusionUtils.isDirectDevice(remoteDeviceId)),
                                remoteDeviceId, false);
                    });
                    break;
                case SWITCH_SUBSCREEN_BACK:
                    TaskStackManager.get()
                            .moveCurrentTaskToMainDisplay(screenActionMessage.screenId);
                    break;
                case LOCK_SUBSCREEN:
                    // Lock and unlock differ only in the boolean passed for the same screen id:
                    // false to lock, true to unlock.
                    DisplayManagerImpl.getInstance().setDisplayState(screenActionMessage.screenId, false);
                    break;
                case UNLOCK_SUBSCREEN:
                    DisplayManagerImpl.getInstance().setDisplayState(screenActionMessage.screenId, true);
                    break;
                case PREPARE_RESULT:
                    MessageHelper.onScreenPrepareResult(screenActionMessage);
                    break;
                case UPDATE_MAIN_MODE:
                    // Applies the background mode, package and device to one display.
                    // OPEN_MIRROR_SCREEN instead only records the mode per device.
                    DisplayManagerImpl.getInstance().setDisplayBackgroundMode(
                            screenActionMessage.screenId, screenActionMessage.backgroundMode, screenActionMessage.packageName, remoteDeviceId);
                    break;
                case SET_THEME:
                    DisplayManagerImpl.getInstance().setDisplayTheme(screenActionMessage.screenId, screenActionMessage.theme);
                    break;
                default:
                    MirrorLogger.error3(tag, "not handle msg:" + msg);
            }
        } else if (msg instanceof ScreenConfigurationChangedMessage) {
            ScreenConfigurationChangedMessage changeMsg = (ScreenConfigurationChangedMessage) msg;
            MirrorLogger.debug3(tag, "ScreenConfigurationChangedMessage msg " + msg);
            switch (changeMsg.configuration) {
                case ON_CREATE:
                    // Screen 0 is shown in the sink view. Other screen ids go to the message
                    // dispatcher as sub screens.
                    if (changeMsg.screenId == 0) {
                        PointTracker.getInstance().moveToStep(
                                32, "平板display创建完成", true, "");

                        // The flip-fold flag is honoured only when this device is a pad.
                        SinkViewController.getInstance().onRemoteDisplayCreated(changeMsg.screenId, changeMsg.getDisplayConfig().getWidth(), changeMsg.getDisplayConfig().getHeight(),
                                changeMsg.getPort(), changeMsg.getDisplayConfig().isFullScreen(), changeMsg.isLandscape, DeviceUtils2.isPad() && changeMsg.isFlipFold, changeMsg.publicKeyEncrypted,
                                changeMsg.getDisplayConfig().getRoundedCorners(), changeMsg.getDisplayConfig().isOutScreen());
                    } else {
                        MessageDispatcher.getInstance().dispatchInputEvent(remoteDeviceId, changeMsg.screenId, changeMsg.port, changeMsg.displayConfig, changeMsg.packageName,
                                changeMsg.appName, changeMsg.appIcon, LyraUtils.getDeviceDisplayName(remoteDeviceId), changeMsg.publicKeyEncrypted, changeMsg.supportSubScreenWithLock);
                    }
                    // Pad-only follow-up, done for every created screen whether it is screen 0 or
                    // a sub screen.
                    if (DeviceUtils2.isPad()) {
                        LyraManager lyraManager = LyraManager.getInstance();
                        if (lyraManager != null && lyraManager.isAvailable() && LyraUtils.isAndroidPadCarById(remoteDeviceId)) {
                            RelayAppRemoteHelper.getInstance().registerChannelListener(remoteDeviceId);
                        }
                        // A volume of zero or below is treated as absent and leaves the local
                        // volume unchanged.
                        if (changeMsg.volumeValue > 0) {
                            Mirror.getMainService().getDeviceStatusManager().setVolume(changeMsg.volumeValue);
                        } else {
                            MirrorLogger.debug3(tag, "not change volume, volumeValue = " + changeMsg.volumeValue);
                        }
                    }
                    break;
                case SIZE_CHANGED:
                    // Same screen 0 split as ON_CREATE: the sink view for screen 0, the dispatcher
                    // for any other id.
                    if (changeMsg.screenId == 0) {
                        SinkViewController.getInstance().onScreenSizeChanged(changeMsg.getDisplayConfig().getWidth(), changeMsg.getDisplayConfig().getHeight(),
                                DeviceUtils2.isPad() && changeMsg.isFlipFold, changeMsg.getDisplayConfig().getRoundedCorners(), changeMsg.getDisplayConfig().isOutScreen());
                    } else {
                        MessageDispatcher.getInstance().dispatchCommand(changeMsg.getDisplayConfig(), changeMsg.screenId);
                    }
                    break;
                case FULL_SCREEN_CHANGED:
                    // Input on the sink view is enabled exactly when the new display config
                    // reports full screen.
                    SinkViewController.getInstance().setInputEnabled(changeMsg.getDisplayConfig().isFullScreen());
                    break;
                case UPDATE_SCREEN_APP:
                    MessageDispatcher.getInstance().dispatchMessage(remoteDeviceId, changeMsg.screenId, changeMsg.packageName,
                            changeMsg.appName, changeMsg.appIcon, LyraUtils.getDeviceDisplayName(remoteDeviceId));
                    break;
                case OPEN_ERROR_APP_UNINSTALL:
                    // A missing app is reported to the dispatcher with the package name and -1 in
                    // place of a screen id.
                    MessageDispatcher.getInstance().dispatchText(changeMsg.packageName, -1);
                    break;
                case ON_HIDE:
                    // Sub screens are closed first, even when the checks below then skip the
                    // remaining close handling.
                    if (changeMsg.screenId != 0) {
                        MirrorController.getInstance().closeSubScreensByScreenId(changeMsg.screenId);
                    }
                    int currentScreenId = SinkViewController.getInstance().getSinkScreenId();
                    MirrorLogger.debug3(tag, "currentScreenId = " + currentScreenId);
                    boolean isSinkViewShowing = SinkViewController.getInstance().isSinkViewVisible();
                    MirrorLogger.debug3(tag, "isSinkViewShowing = " + isSinkViewShowing);
                    //正在显示其他屏幕时不处理
                    if (isSinkViewShowing && (-1 != currentScreenId && currentScreenId != changeMsg.screenId)) {
                        // Skips the close when the visible sink view is showing a different known
                        // screen, where -1 means none. For example, if screen 3 is showing and
                        // screen 5 hides, nothing more happens.
                        break;
                    }
                    // The close is handled for the sender's screen, then that device's app icon is
                    // refreshed.
                    SinkViewController.getInstance().handleRemoteClose(remoteDeviceId, changeMsg.screenId);
                    RelayAppRemoteHelper.getInstance().refreshAppIcon(remoteDeviceId);
                    break;
                case ON_FOCUS:
                    // ON_FOCUS is accepted but does nothing, and it is kept apart from the default
                    // so that it is not logged.
                    break;
                default:
                    MirrorLogger.error3(tag, "not handle msg:" + msg);
            }
        } else if (msg instanceof ScreenPermissionMessage) {
            int state = ((ScreenPermissionMessage) msg).permissionState;
            // A granted state hides the fingerprint auth view. Any other state is passed with the
            // device id for the sink view to act on.
            if (PermissionUtils.isPermissionGranted(state)) {
                SinkViewController.getInstance().hideFingerAuthView();
            } else {
                SinkViewController.getInstance().notifyScreenEvent(state, remoteDeviceId);
            }
        } else if (msg instanceof WifiConfigurationRequestMessage) {
            SynergyNetworkHelper.handleWifiConfigRequest(remoteDeviceId, (WifiConfigurationRequestMessage) msg);

        } else if (msg instanceof WifiConfigurationResponseMessage) {
            WifiConfigurationResponseMessage wifiResponseMessage = (WifiConfigurationResponseMessage) msg;
            // The configuration comes from the response, and the local SSID comes from the current
            // connection.
            WifiConfigCompat wifiConfig = wifiResponseMessage.getConfiguration();
            WifiInfo wifiInfo = NetworkUtils.getCurrentWifiInfo();
            // The dialog is offered only while connected to some Wi-Fi whose SSID differs after
            // quotes are stripped. For example, "\"Home\"" and "Home" compare as equal. With no
            // current Wi-Fi info, nothing is shown.
            if (wifiInfo != null
                    && !TextUtils.equals(WifiConfigCompat.stripQuotes(wifiInfo.getSSID()), WifiConfigCompat.stripQuotes(wifiConfig.getSsid()))) {
                /* 当前连接的wifi与请求的wifi不一致时提示用户连接 */
                Mirror.runOnMainThread(() -> {
                    // Built on the main thread through Mirror.runOnMainThread, since this handler
                    // may run elsewhere.
                    WifiMccManager
                            .getInstance(Mirror.getApp())
                            .showConnectDialog(wifiResponseMessage.getConfiguration(),
                                    Terminal.forId(remoteDeviceId));
                });
            }
        } else if (msg instanceof MirrorPortMessage) {
            MirrorPortMessage portMessage = (MirrorPortMessage) msg;
            SinkViewController.getInstance().updateSinkPort(portMessage.mScreenId, portMessage.mPort);
        } else if (msg instanceof HandshakeMessage) {
            // This device's handshake is sent before the incoming one is processed.
            LyraManager.getInstance().sendHandshake(remoteDeviceId);
            LyraManager.getInstance().onNewHandshake((HandshakeMessage) msg, remoteDeviceId);
        } else if (msg instanceof VolumeValueMessage) {
            // Only pads apply remote volume. A pad applies it only while it is the sink for this
            // sender or has a sub screen.
            if (DeviceUtils2.isPad()) {
                //仅在正在控制这台设备时生效
                boolean isSink = SinkViewController.getInstance().isSinkDevice(remoteDeviceId);
                boolean isVS = MirrorController.getInstance().hasSubScreen();
                if (isSink || isVS) {
                    Mirror.getMainService().getDeviceStatusManager().setVolume(((VolumeValueMessage) msg).value);
                }
            }
        } else if (msg instanceof CtrlMessage) {
            DeviceCtrlHandler.getInstance().handleCtrlMessage((CtrlMessage) msg);
        } else if (msg instanceof CtrlStateMessage) {
            DeviceCtrlHandler.getInstance().handleCtrlState(remoteDeviceId, (CtrlStateMessage) msg);
        } else if (msg instanceof AudioFocusMessage) {
            AudioFocusProxy.getInstance().handleAudioFocusMessage((AudioFocusMessage) msg);
        } else if (msg instanceof ToastMessage) {
            ToastMessage toastMessage = (ToastMessage) msg;
            int message = toastMessage.getToastMessage();
            // A resource id of 0 means no toast. A duration value of 1 selects the long toast, and
            // any other value the short one.
            if (message != 0) {
                if (toastMessage.getToastDuration() == 1) {
                    ToastUtils.showLongToastResId(message);
                } else {
                    ToastUtils.showToastResId(message);
                }
            }
        } else if (msg instanceof MapMessage) {
            MapManager.getInstance().handleMapMessage(Terminal.forId(remoteDeviceId), (MapMessage) msg);
        } else if (msg instanceof MediaSessionControlMessage) {
            MirrorMediaSessionManager.getInstance().handleControl((MediaSessionControlMessage) msg);
        } else if (msg instanceof ClipboardMessage) {
            // The first argument is passed as null. Only the clipboard message itself is provided.
            ResourceManagerImpl.getInstance().onRemotePrimaryClipChanged(null, (ClipboardMessage) msg);
        } else if (msg instanceof RemoteBroadcastMessage) {
            SynergySdkHelper.getInstance().dispatchRemoteBroadcast(Terminal.forId(remoteDeviceId), (RemoteBroadcastMessage) msg);
        } else if (msg instanceof FeatureMessage) {
            FeatureManager.getInstance().handleFeatureMessage(remoteDeviceId, (FeatureMessage) msg);
        } else if (msg instanceof AudioChannelMessage) {
            // Which of the two audio channel managers gets the message is decided per message by
            // the multi-channel flag.
            if (AudioChannelCompat.getInstance().isMultiChannelEnabled()) {
                CarAudioChannelManager.getInstance().onMessage(remoteDeviceId, (AudioChannelMessage) msg);
            } else {
                AudioChannelManager.getInstance().onMessage(remoteDeviceId, (AudioChannelMessage) msg);
            }
        } else if (msg instanceof TrustMessage) {
            MirrorLogger.debug3(tag, "TrustMessage=" + msg);
            TrustRoleManager.getInstance().dispatchMessage(remoteDeviceId, (TrustMessage) msg);
        } else {
            // Unmatched types reach this branch and are only logged.
            MirrorLogger.error3(tag, "not handle msg:" + msg);
        }
    }

    /**
     * Returns true only when the sender supports remote or switch mode, this device's virtual main
     * screen is secure, a status record exists for the sender, and that status reports version 10
     * or later. Failing any of these returns false, so input is processed.
     */
    public static boolean isNeedIgnoreMsg(String remoteDeviceId) {
        // Devices that support neither remote nor switch mode never have input ignored.
        if (!FusionUtils.isSupportRemote(remoteDeviceId) && !FusionUtils.isSupportSwitch(remoteDeviceId)) {
            return false;
        }
        boolean secureOn = Mirror.getMainService().getDeviceStatusManager().isVirtualMainScreenSecure();
        if (!secureOn) {
            return false;
        }
        // With no recorded status for the sender, the message is not ignored.
        DeviceStatus2 remoteStatus = RemoteDeviceStatusManager.getInstance().getDeviceStatus(remoteDeviceId);
        if (remoteStatus == null) {
            return false;
        }
        return remoteStatus.isVersion10OrLater();
    }

    /**
     * Opens the package on a new virtual display for the remote device and tells the peer about
     * the screen, using one of two paths depending on night mode. A missing app is only logged. An
     * app-locked package instead sends a locked event back to the peer. In both cases nothing is
     * opened.
     */
    private static void openOutboundApp(final String tag, final String remoteDeviceId, final String packageName, final ScreenActionMessage screenActionMessage) {
        if (DeviceUtils2.isNightMode(Mirror.getApp())) {
            // The night-mode path uses the package's standard launch intent. A null result means
            // the app cannot be launched.
            final Intent launchIntent = Mirror.getApp().getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                MirrorLogger.error3(tag, "outbound app not found: " + packageName);
                return;
            }
            // The lock check comes after the existence check, so a missing app never sends a
            // locked message.
            if (DeviceUtils2.isAppAccessControlled(packageName)) {
                MirrorLogger.error3(tag, "applock protecting: " + packageName);
                FusionUtils.sendMessageByP2pWithChannel(SimpleEventMessage.outboundLockedMessage(packageName),
                        remoteDeviceId, false);
                return;
            }
            // Built from the mirror config for the device rather than from the sizes in the
            // message.
            final DisplayConfig displayConfig = DisplayHelper.buildMirrorConfig(remoteDeviceId, false).build();
            DisplayManagerImpl.getInstance().openDisplay(displayConfig, remoteDeviceId, packageName, screen -> {
                // The peer is sent an on-create message with reason 4 before the activity starts
                // on that screen.
                FusionUtils.sendMessageByP2pWithChannel(
                        ScreenConfigurationChangedMessage.generateOnCreateMsg(remoteDeviceId, screen.getScreenId(),
                                screen.getPort(), screen.getConfig(), 4),
                        remoteDeviceId, false);
                // The launch display id is taken from screen.getState().
                ActivityOptions opts = ActivityOptions.makeBasic().setLaunchDisplayId(screen.getState());
                Mirror.getApp().startActivity(launchIntent, opts.toBundle());
            });
        } else {
            // This path needs an activity in the package that handles this specific action and
            // category. The package restriction keeps other apps from matching.
            Intent openApp = new Intent("miui.intent.action.OUTBOUND_APP");
            openApp.addCategory("miui.intent.category.OUTBOUND_APP");
            openApp.setPackage(packageName);
            if (openApp.resolveActivity(Mirror.getApp().getPackageManager()) == null) {
                MirrorLogger.error3(tag, "outbound app not found: " + packageName);
                return;
            }
            if (DeviceUtils2.isAppAccessControlled(packageName)) {
                MirrorLogger.error3(tag, "applock protecting: " + packageName);
                FusionUtils.sendMessageByP2pWithChannel(SimpleEventMessage.outboundLockedMessage(packageName),
                        remoteDeviceId, false);
                return;
            }
            // NEW_TASK is required because startActivity is called on the application context
            // rather than on an activity.
            openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            int width;
            int height;
            int density;
            // A zero width or height, or a width of 2000 or less, selects 1440x832 at 160 dpi.
            // Anything wider selects 1920x1080 at 208 dpi. For example, a 2400x1600 request gets
            // 1920x1080, and an 1800x1200 request gets 1440x832.
            if (screenActionMessage.width == 0 || screenActionMessage.height == 0 || screenActionMessage.width <= 2000) {
                width = 1440;
                height = 832;
                density = 160;
            } else {
                width = 1920;
                height = 1080;
                density = 208;
            }
            // The size and density come from the choice above. The display is also marked secure,
            // limited to 60 fps, origin 2, with no app icon updates, and out-screen on tiny-screen
            // devices.
            DisplayConfig displayConfig = new DisplayConfig.Builder()
                    .setWidth(width)
                    .setHeight(height)
                    .setDensity(density)
                    .setOutScreen(DeviceUtils2.isTinyScreen())
                    .setFrom(2)
                    .setFps(60)
                    .setUpdateAppIcon(false)
                    .setSecure(true)
                    .build();
            DisplayManagerImpl.getInstance().openDisplay(displayConfig, remoteDeviceId, packageName, screen -> {
                // The outbound-app message, carrying the package name, is sent to the peer before
                // the activity starts on the new screen.
                FusionUtils.sendMessageByP2pWithChannel(
                        ScreenConfigurationChangedMessage.generateOutboundAppMsg(remoteDeviceId, screen.getScreenId(),
                                screen.getPort(), screen.getConfig(), packageName),
                        remoteDeviceId, false);
                ActivityOptions opts = ActivityOptions.makeBasic().setLaunchDisplayId(screen.getState());
                Mirror.getApp().startActivity(openApp, opts.toBundle());
            });
        }
    }
}
