/*
 * Routes each message received from a connected remote device to the subsystem that owns it. The
 * route is chosen first by message class and then, for screen actions, device status and simple
 * events, by a type field. Replies to requests this side sent are matched to callbacks that
 * recordCallback stores per device and per nonzero session id; handleMessage consumes each one
 * once, or postException fails it. postMessage and postException move work onto the thread of the
 * Handler created with this object, so dispatch and callback bookkeeping from those paths run
 * there in posting order. Requests that open screens go through the display manager asynchronously
 * and do their follow-up work in the creation callback, such as telling the remote side or
 * starting an activity.
 */
package com.xiaomi.mirror.message;

import app.recent.RecentAppsManager;
import map.MapManager;

import raldatro.RelayAppLocalHelperForCar;

import synergy.helper.SynergyPcHelper;

import app.sharing.ShareIdmMessageProcessor;

import app.sharing.IdmCastProcessor;

import cast.control.HidKeyboardManager;

import app.recent.RecentFilesHelper;

import app.report.ResponseMessageReporter;

import app.remote.ResourceManagerImpl;

import softap.SynergyNetworkHelper;

import app.audio.AudioChannelManager;
import app.audio.MirrorMediaSessionManager;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Handler;
import android.util.LongSparseArray;
import android.widget.Toast;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.WifiMccManager;
import com.xiaomi.mirror.SynergySdkHelper;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.relay.PowerSaveNotifier;
import com.xiaomi.mirror.relay.LowBatteryManager;
import com.xiaomi.mirror.relay.TouchFileRemoteHelper;
import com.xiaomi.mirror.relay.AppSearchHelper;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.relay.CallRelayService;
import com.xiaomi.mirror.relay.RelayNotificationHelper;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.sink.MessageDispatcher;
import com.xiaomi.mirror.sinkpc.SinkPCController;

import app.audio.focus.AudioFocusProxy;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.xiaomi.mirror.utils.ToastUtils;
import app.mirror.util.FusionUtils;
import app.mirror.util.MirrorUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.DeviceVersionUtils;

import app.synergy4.DeviceCtrlHandler;
import app.synergy4.DeviceStatusManager;
import app.synergy4.FeatureManager;

import app.mirror.notice.AuthorizeDialogManager;

import mirror.display.DisplayConfig;
import mirror.display.DisplayHelper;
import mirror.display.DisplayManagerImpl;
import mirror.display.TaskStackManager;

/**
 * One instance owns both the pending-callback table and the blocked-screen bit set, and shutdown
 * resets both together.
 */
class MessageHandlerImpl implements MessageHandler {
    private static final String TAG = "MessageHandlerImpl";

    /**
     * It is created with no Looper argument, so it binds to the Looper of the thread that
     * constructs this object. That thread must already have a Looper or construction throws, and
     * every task posted by postMessage and postException runs there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Pending send callbacks: the outer key is the device and the inner LongSparseArray key is the
     * nonzero session id. Inner arrays are created in recordCallback and lose entries one at a
     * time when a reply or exception consumes them.
     */
    private final Map<RemoteDevice, LongSparseArray<MessageManager.SendCallback>> mTerminalCallbacksMap =
            new ConcurrentHashMap<>();
    /**
     * One bit per screen id, set by blockDisplayMessage and cleared by unblockDisplayMessage, or
     * cleared for all ids at once by shutdown.
     */
    private final BitSet mBlockingDisplay = new BitSet();

    public MessageHandlerImpl() {
    }

    /**
     * Setting a bit that is already set changes nothing, and a negative screenId makes BitSet
     * throw IndexOutOfBoundsException.
     */
    public void blockDisplayMessage(int screenId) {
        mBlockingDisplay.set(screenId);
    }

    /**
     * Drops every pending callback of this device without calling any of them, so their onReply or
     * onException never fires; a null device is ignored.
     */
    public void cleanCallback(RemoteDevice terminal) {
        if (terminal != null) {
            mTerminalCallbacksMap.remove(terminal);
        }
    }

    /**
     * Order matters here. Test and handshake messages return first, then a session reply with a
     * waiting callback is consumed, and only after that does the instanceof chain pick a handler.
     * The first matching branch wins, so a subclass must be tested before any parent type listed
     * earlier. Several branches cast terminal to Terminal, so a RemoteDevice of another type fails
     * with ClassCastException there.
     */
    @Override
    public void handleMessage(RemoteDevice terminal, Message message) {
        // Every handler below uses terminal as a key or for its id, so a null sender is logged and
        // dropped before any of them runs.
        if (terminal == null) {
            MirrorLogger.error3(TAG, "handleMessage terminal is null");
            return;
        }

        // Test messages are only logged and never reach the callback lookup or any handler.
        if (message instanceof TestMessage) {
            MirrorLogger.debug3(TAG, "handle TestMessage!");
            return;
        }
        // Handshakes go to the connection manager before the session lookup below, so they never
        // consume a send callback.
        if (message instanceof HandshakeMessage) {
            ConnectionManagerImpl.getInstance().onNewHandshake((Terminal) terminal,
                    (HandshakeMessage) message);
            return;
        }
        // a reply to a sent message goes to its callback; without one it is handled below
        if (message instanceof SessionMessage && ((SessionMessage) message).getSessionId() != 0) {
            final long sessionId = ((SessionMessage) message).getSessionId();
            // Example: after recordCallback(t, 42, cb), a SessionMessage with id 42 from t calls
            // cb.onReply and removes the entry. A second message with id 42, or one from another
            // device, finds no callback and falls through to the type dispatch below.
            LongSparseArray<MessageManager.SendCallback> callbacks = mTerminalCallbacksMap.get(terminal);
            if (callbacks != null) {
                MessageManager.SendCallback callback = callbacks.get(sessionId);
                if (callback != null) {
                    callback.onReply(terminal, message);
                    // The callback is removed right after onReply, so each callback answers at
                    // most one reply; returning here keeps the reply out of the type handlers.
                    callbacks.remove(sessionId);
                    return;
                }
            }
        }
        if (message instanceof DeviceInfoMessage) {
            // The stored model is what the RelayAppMessage branch later passes along with each
            // relay request from this device.
            terminal.setModel(((DeviceInfoMessage) message).name);
        } else if (message instanceof MouseMessage || message instanceof KeyMessage
                || message instanceof DragMessage || message instanceof FingerMessage) {
            // Input events go to the shared handler with false as the last argument; the same call
            // also serves screen configuration, note and volume messages below.
            CommonMessageHandler.handleMessage(TAG, terminal.getId(), message, false);
        } else if (message instanceof ScreenCastPCMessage) {
            IdmCastProcessor.getInstance().handleScreenCast(terminal, (ScreenCastPCMessage) message);
        } else if (message instanceof SharePCParseMessage) {
            ShareIdmMessageProcessor.getInstance().onSharePcMessage(terminal, (SharePCParseMessage) message);
        } else if (message instanceof HIDReportMessage) {
            MirrorLogger.error3(TAG, "HIDReportMessage, msg:" + message);
            ShareIdmMessageProcessor.getInstance().onHidReport((HIDReportMessage) message);
        } else if (message instanceof ScreenConfigurationChangedMessage) {
            CommonMessageHandler.handleMessage(TAG, terminal.getId(), message, false);
        } else if (message instanceof ScreenActionMessage) {
            ScreenActionMessage screenActionMessage = (ScreenActionMessage) message;
            // Each action reads only the fields it needs from the message; any action not listed
            // falls to default and does nothing.
            switch (screenActionMessage.action) {
                case CLOSE_SCREEN:
                    // Close addresses the display by terminal id and screen id, while RESIZE below
                    // addresses it by screen id alone.
                    DisplayManagerImpl.getInstance().closeDisplay(terminal.getId(), screenActionMessage.screenId);
                    break;
                case RESIZE:
                    DisplayManagerImpl.getInstance().resizeDisplay(screenActionMessage.screenId,
                            screenActionMessage.width, screenActionMessage.height,
                            screenActionMessage.density);
                    break;
                case OPEN_MIRROR_SCREEN:
                    // The enum becomes its wire number and is compared with 7, 8, 9 and 6 below.
                    // Any other value takes the final else and opens the main mirror screen with
                    // the message's background mode and display-adjust flag. So do 8, 9 and 6 when
                    // DeviceUtils2.alwaysSupported() is false.
                    int openMirrorScreenFrom = screenActionMessage.openMirrorScreenFrom.getNumber();
                    MirrorLogger.debug3(TAG, "openMirrorScreenFrom " + openMirrorScreenFrom);
                    Terminal device = (Terminal) terminal;
                    // a car takes over: disconnect the other terminal's adv connection
                    if (device.isPadCar() && ConnectionManagerImpl.getInstance() != null) {
                        Terminal leaderTerminal = ConnectionManagerImpl.getInstance().findLeaderTerminal();
                        // Only a different leader is disconnected, and this happens before any
                        // screen opens below; if the car is itself the leader, or there is no
                        // leader, nothing is torn down.
                        if (leaderTerminal != null && !device.equals(leaderTerminal)) {
                            MirrorLogger.debug3(TAG, "car grab and disconnect adv connection "
                                    + leaderTerminal);
                            ConnectionManagerImpl.getInstance()
                                    .getIdmConnection().disconnect(leaderTerminal, true);
                        }
                    }

                    // Value 7: if the terminal's version passes the check, the package opens
                    // through the relay helper; otherwise the main mirror screen opens with
                    // background mode and display adjust both off.
                    if (openMirrorScreenFrom == 7) {
                        if (DeviceVersionUtils.isVersionSupported(terminal)) {
                            String packageName = screenActionMessage.packageName;
                            RelayAppLocalHelper.getInstance().openAppMirrorByRelay(
                                    terminal.getId(), packageName, 0);
                        } else {
                            openDisplayInMainScreen(terminal, false, false);
                        }
                    } else if (DeviceUtils2.alwaysSupported()

                            && (openMirrorScreenFrom == 8
                            || openMirrorScreenFrom == 9)) {
                        // Values 8 and 9: on a supported version the package launches on a sub
                        // screen sized by the message's width and height and tagged with its
                        // session id and source value; older versions fall back to the main screen
                        // as with 7.
                        if (DeviceVersionUtils.isVersionSupported(terminal)) {
                            MirrorLogger.info3(TAG, "launch display in subScreen");
                            String packageName = screenActionMessage.packageName;
                            RelayAppLocalHelper.getInstance().launchAppSubscreen(
                                    terminal, packageName, screenActionMessage.sessionId,
                                    openMirrorScreenFrom,
                                    screenActionMessage.width, screenActionMessage.height,
                                    screenActionMessage.isSupportDisplayAdjust,
                                    0);
                        } else {
                            MirrorLogger.info3(TAG, "launch display in mainScreen");
                            openDisplayInMainScreen(terminal, false, false);
                        }

                    } else if (DeviceUtils2.alwaysSupported() && openMirrorScreenFrom == 6) {
                        String packageName = screenActionMessage.packageName;
                        // Value 6 splits on isSendingPackage for this terminal id: true opens the
                        // app mirror directly and false uses the relay path. No version check is
                        // made on this path.
                        if (RelayAppLocalHelper.getInstance().isSendingPackage(terminal.getId())) {
                            RelayAppLocalHelper.getInstance().openAppMirror(terminal.getId(),
                                    packageName, 0);
                        } else {
                            MirrorLogger.debug3(TAG, "not from sendApp.");
                            RelayAppLocalHelper.getInstance().openAppMirrorByRelay(
                                    terminal.getId(), screenActionMessage.packageName, 0);
                        }
                    } else {
                        openDisplayInMainScreen(terminal, screenActionMessage.backgroundMode,
                                screenActionMessage.isSupportDisplayAdjust);
                    }
                    break;
                case OPEN_OUTBOUND_APP:
                    String packageName = screenActionMessage.packageName;
                    // Both branches refuse an app-locked package by sending an outbound-locked
                    // message back and returning, so no display is opened for it.
                    if (DeviceUtils2.isNightMode(Mirror.getApp())) {
                        if (DeviceUtils2.isAppAccessControlled(packageName)) {
                            MirrorLogger.error3(TAG, "applock protecting: " + packageName);
                            MessageManagerImpl.get().sendOutboundLockedMessage(terminal, packageName);
                            return;
                        }
                        // Night mode reuses the regular mirror display config with display adjust
                        // off, then starts the package's ordinary launch intent.
                        DisplayConfig.Builder builder = DisplayHelper.buildMirrorConfig(terminal.getId(), false);
                        DisplayManagerImpl.getInstance().openDisplay(builder.build(), terminal.getId(), packageName, (screen) -> {
                            // The created screen is reported to the terminal first, with creation
                            // type 4, before the launch intent is looked up and started on the
                            // display id taken from screen.getState().
                            MessageManagerImpl.get().send(ScreenConfigurationChangedMessage.generateOnCreateMsg(
                                    terminal.getId(), screen.getScreenId(), screen.getPort(), screen.getConfig(), 4), terminal, null);
                            ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(screen.getState());
                            Intent intent = Mirror.getApp().getPackageManager().getLaunchIntentForPackage(packageName);
                            if (intent == null) {
                                MirrorLogger.error3(TAG, "launch intent not found: " + packageName);
                                return;
                            }
                            Mirror.getApp().startActivity(intent, options.toBundle());
                        });
                    } else {
                        Intent outbound = new Intent("miui.intent.action.OUTBOUND_APP");
                        outbound.addCategory("miui.intent.category.OUTBOUND_APP");
                        outbound.setPackage(packageName);
                        // Resolution is checked before the app lock, so a package without a
                        // matching outbound activity is only logged and the terminal gets no
                        // locked message.
                        if (outbound.resolveActivity(Mirror.getApp().getPackageManager()) == null) {
                            MirrorLogger.error3(TAG, "outbound app not found: " + packageName);
                            return;
                        }
                        if (DeviceUtils2.isAppAccessControlled(packageName)) {
                            MirrorLogger.error3(TAG, "applock protecting: " + packageName);
                            MessageManagerImpl.get().sendOutboundLockedMessage(terminal, packageName);
                            return;
                        }
                        outbound.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        int screenWidth, screenHeight, screenDpi;
                        // Only a width above 2000 with a nonzero height picks the larger profile.
                        // Example: width 2560 and height 1600 give 1920x1080 at 208 dpi; width
                        // 1920, or width 2560 with height 0, give 1440x832 at 160 dpi.
                        if (screenActionMessage.width != 0 && screenActionMessage.height != 0
                                && screenActionMessage.width > 2000) {
                            screenWidth = 1920;
                            screenHeight = 1080;
                            screenDpi = 208;
                        } else {
                            screenWidth = 1440;
                            screenHeight = 832;
                            screenDpi = 160;
                        }
                        // This display is built by hand rather than through DisplayHelper, so the
                        // remote's size only selects one of the two profiles above. Orientation,
                        // frame rate, audio and secure flags are fixed, and only the out-screen
                        // flag depends on the device.
                        DisplayConfig.Builder builder = new DisplayConfig.Builder()
                                .setWidth(screenWidth)
                                .setHeight(screenHeight)
                                .setDensity(screenDpi)
                                .setOutScreen(DeviceUtils2.isTinyScreen())
                                .setOrientation(2)
                                .setFps(60)
                                .setHasAudio(false)
                                .setSecure(true);
                        // The prepared outbound intent is captured by the callback and started
                        // only once the screen exists, after the terminal has been sent the
                        // outbound-app configuration for that screen.
                        DisplayManagerImpl.getInstance().openDisplay(builder.build(), terminal.getId(), packageName, (screen) -> {
                            MessageManagerImpl.get().send(ScreenConfigurationChangedMessage.generateOutboundAppMsg(
                                    terminal.getId(), screen.getScreenId(), screen.getPort(), screen.getConfig(), packageName), terminal, null);
                            ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(screen.getState());
                            Mirror.getApp().startActivity(outbound, options.toBundle());
                        });
                    }
                    break;
                case DESTROY_SCREEN:
                    // Destroy calls removeDisplay with the same terminal and screen id pair that
                    // CLOSE_SCREEN passes to closeDisplay.
                    DisplayManagerImpl.getInstance().removeDisplay(terminal.getId(), screenActionMessage.screenId);
                    break;
                case SYNC_SCREEN_INFO: {
                    DisplayManagerImpl.getInstance().updateDisplayMetrics(terminal.getId(),
                            screenActionMessage.width, screenActionMessage.height,
                            screenActionMessage.density, screenActionMessage.statusBarHeight,
                            screenActionMessage.navBarHeight);
                    break;
                }
                case SYNC_SCREENSHOT:
                    DisplayManagerImpl.getInstance().sendScreenshot(((Terminal) terminal));
                    break;
                case SYNC_SUBSCREEN_APPS:
                    Mirror.runNamedTask("MHI-syncSubScreenApps",
                            RelayAppLocalHelperForCar.getInstance()::sendSubScreenApps);
                    break;
                case LOCK_SUBSCREEN:
                    // false locks and true unlocks the given sub screen; this state is keyed by
                    // screen id alone, not by terminal.
                    DisplayManagerImpl.getInstance().setDisplayState(
                            screenActionMessage.screenId, false);
                    break;
                case UNLOCK_SUBSCREEN:
                    DisplayManagerImpl.getInstance().setDisplayState(
                            screenActionMessage.screenId, true);
                    break;
                case UPDATE_MAIN_MODE:
                    DisplayManagerImpl.getInstance().setDisplayBackgroundMode(screenActionMessage.screenId,
                            screenActionMessage.backgroundMode, screenActionMessage.packageName, terminal.getId());
                    break;
                case SWITCH_TASK_TO_NEW_SCREEN: {
                    // The task move has to wait for the creation callback because the new screen
                    // id only exists there. The terminal is then told about the screen with
                    // creation type 1, the package name and a flag that is true for any terminal
                    // except a pad car.
                    DisplayConfig.Builder builder = DisplayHelper.buildDefaultConfig(terminal.getId(), false, false);
                    DisplayManagerImpl.getInstance().openDisplay(builder.build(), terminal.getId(), screenActionMessage.packageName, (screen) -> {
                        TaskStackManager.get().moveCurrentTaskToNewDisplay(screen.getScreenId());
                        ScreenConfigurationChangedMessage msg = ScreenConfigurationChangedMessage.generateOnCreateMsg(
                                terminal.getId(),
                                screen.getScreenId(), screen.getPort(),
                                screen.getConfig(), 1, screenActionMessage.packageName, !((Terminal) terminal).isPadCar());
                        MessageManagerImpl.get().send(msg, terminal, null);
                    });
                    break;
                }
                case SWITCH_SUBSCREEN_BACK:
                    // This reverses the case above by moving the current task of screenId back to
                    // the main display; no message is sent to the terminal on this path.
                    TaskStackManager.get().moveCurrentTaskToMainDisplay(screenActionMessage.screenId);
                    break;
                case PREPARE_RESULT:
                    MessageHelper.onScreenPrepareResult(screenActionMessage);
                    break;
                default:
                    break;
            }
        } else if (message instanceof ClipboardMessage) {
            ResourceManagerImpl.getInstance().onRemotePrimaryClipChanged(terminal, (ClipboardMessage) message);
        } else if (message instanceof NotificationInteractionMessage) {
            Mirror.getMainService().handleNotificationInteraction((NotificationInteractionMessage) message);
        } else if (message instanceof NotificationPostMessage) {
            RelayNotificationHelper.getInstance().scheduleNotificationMsg((Terminal) terminal, (NotificationPostMessage) message);
        } else if (message instanceof ToastMessage) {
            ToastMessage toastMessage = (ToastMessage) message;
            int toastResId = toastMessage.getToastMessage();
            // A resource id of 0 shows no toast; Toast.LENGTH_LONG selects the long toast and any
            // other duration the short one.
            if (toastResId != 0) {
                if (toastMessage.getToastDuration() == Toast.LENGTH_LONG) {
                    ToastUtils.showLongToastResId(toastResId);
                } else {
                    ToastUtils.showToastResId(toastResId);
                }
            }
        } else if (message instanceof AudioFocusMessage) {
            AudioFocusProxy.getInstance().handleAudioFocusMessage((AudioFocusMessage) message);
        } else if (message instanceof DeviceStatusMessage) {
            DeviceStatusMessage deviceStatusMessage = ((DeviceStatusMessage) message);
            switch (deviceStatusMessage.type) {
                case DeviceStatusMessage.TYPE_SCREEN_OFF:
                    SinkViewController.getInstance().setKeyguardLockState(terminal.getId(),
                            deviceStatusMessage.screenOff);
                    SinkViewController.getInstance().setShowLock(terminal.getId(), deviceStatusMessage.screenOff);
                    // update handoffSupported
                    Terminal device = (Terminal) terminal;
                    // The screen-off value is also written as the terminal's handoff flag, so
                    // handoff is marked supported exactly while the remote screen is reported off.
                    device.setHandOffSupported(deviceStatusMessage.screenOff);
                    // When the remote screen turns back on, the queued request message is sent
                    // first and screen-on listeners are notified after it.
                    if (!deviceStatusMessage.screenOff) {
                        MessageManagerImpl.get().sendRmiQueueReqMessage(device);
                        MessageManagerImpl.get().notifyTerminalScreenOn(terminal);
                    }
                    break;
                case DeviceStatusMessage.TYPE_PHONE_DISCONNECT:
                    // The PC sink view is refreshed only if one exists, but relay status is
                    // updated in either case.
                    if (SinkPCController.getInstance().getSinkView() != null) {
                        SinkPCController.getInstance().refreshView();
                    }
                    ConnectionHelper.getInstance().updateRelayStatus();
                    break;
                case DeviceStatusMessage.TYPE_KEYGUARD_LOCK:
                    // One keyguard change fans out to the mirror controller, the relay helper and
                    // three sink view updates, all keyed by this terminal id.
                    MirrorController.getInstance().setRemoteKeyGuardLockStatus(terminal.getId(),
                            deviceStatusMessage.keyguardLock);
                    RelayAppRemoteHelper.getInstance().onRemoteKeyguardChanged(terminal.getId(), deviceStatusMessage.keyguardLock);
                    SinkViewController.getInstance().setKeyguardLockState(terminal.getId(), deviceStatusMessage.keyguardLock);
                    SinkViewController.getInstance().setShowLock(terminal.getId(), deviceStatusMessage.keyguardLock);
                    SinkViewController.getInstance().onUpdateKeyguardLockView(terminal.getId(), deviceStatusMessage.keyguardLock);
                    break;
                case DeviceStatusMessage.TYPE_REQUEST_WAKE_UP:
                    if (deviceStatusMessage.requestWakeUp) {
                        // A wake-up is requested only when the flag is true, and whether the
                        // sender is a pad car is passed along; a false flag does nothing.
                        Mirror.getMainService().getDeviceStatusManager().requestWakeUp(((Terminal) terminal).isPadCar());
                    }
                    break;
                case DeviceStatusMessage.TYPE_PC_LOCK:
                case DeviceStatusMessage.TYPE_PAD_LOCK:
                    // PC lock and pad lock share one path: while display 0 is active, the mirror
                    // audio state receives the inverse of deviceLock, so a locked device passes
                    // false.
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(
                                !deviceStatusMessage.deviceLock);
                    }
                    break;
                case DeviceStatusMessage.TYPE_DEVICE_P2P_STATUS: {
                    Terminal device2 = (Terminal) terminal;
                    // The status is stored on the terminal before the bindings are signalled and
                    // the broadcast is sent, so anything woken by either can already read it.
                    device2.putExtraInt("p2pStatus", deviceStatusMessage.deviceP2pStatus);
                    device2.getBindings().signal();
                    MirrorUtils.sendMirrorDevicesBroadcast(Mirror.getMainService(), terminal.getId(), 1);
                    break;
                }
                case DeviceStatusMessage.TYPE_INVISIBLE_MODE_STATE:
                    terminal.setConnected(deviceStatusMessage.isInvisibleMode);
                    break;
                case DeviceStatusMessage.TYPE_REQUEST_LOCK:
                    Mirror.getMainService().getDeviceStatusManager().getStatusHelper().setDriverLeftCar(
                            deviceStatusMessage.requestLock);
                    break;
                case DeviceStatusMessage.TYPE_HAS_INPUT_DEVICE:
                    if (FusionUtils.isSupportRemote(terminal.getId())) {
                        if (DisplayManagerImpl.getInstance().isDisplayReady(terminal.getId(), 0)) {
                            // The state is 1 whenever the keyboard is shared; otherwise it is 0 if
                            // the remote reports an input device and 1 if not. Nothing is set
                            // unless remote is supported for this terminal and its display 0 is
                            // ready.
                            int state = HidKeyboardManager.isKeyboardShared() ? 1
                                    : (deviceStatusMessage.hasInputDevice ? 0 : 1);
                            // NoSuchMethodError is caught so that, where the mirror manager lacks
                            // this method, the error is only logged instead of propagating out of
                            // handleMessage.
                            try {
                                Mirror.getApp().getMirrorManagerInterface().setMirrorInputMethodState(
                                        Mirror.getApp(), state);
                            } catch (NoSuchMethodError error) {
                                MirrorLogger.error3(TAG, error.getMessage());
                                error.printStackTrace();
                            }
                        }
                    }
                    break;
                case DeviceStatusMessage.TYPE_SECURITY_WINDOWS:
                    SinkViewController.getInstance().setAuthEnabled(deviceStatusMessage.securityEnter);
                    // The security state always reaches the sink view, but it is dispatched with
                    // its screen id only while a sub screen exists.
                    if (MirrorController.getInstance().hasSubScreen()) {
                        MessageDispatcher.getInstance().dispatchState(deviceStatusMessage.securityEnter, deviceStatusMessage.screenId);
                    }
                    break;
                default:
                    break;
            }
        } else if (message instanceof RensaFenMessage) {
            ConnectionManagerImpl.getInstance().sendRensaFenFiles((RensaFenMessage) message, terminal);
        } else if (message instanceof SimpleEventMessage) {
            SimpleEventMessage simpleEventMessage = (SimpleEventMessage) message;

            // Events not listed here fall to default and are ignored.
            switch (simpleEventMessage.event) {
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_FROM_REMOTE:
                    RelayAppLocalHelper.getInstance().notifyAppRelaySync(terminal.getId(),
                            simpleEventMessage.strValue, simpleEventMessage.sessionId);
                    break;
                case SimpleEventMessage.TYPE_UPDATE_RECENT_FILES:
                    RecentFilesHelper.getInstance().refresh();
                    break;
                case SimpleEventMessage.TYPE_PULL_UP_PHONE_APP:
                    RecentAppsManager.getInstance().pullUpApp(simpleEventMessage.strValue);
                    break;
                case SimpleEventMessage.TYPE_INVISIBLE_MODE_TIPS:
                    AuthorizeDialogManager.getInstance()
                            .showInvisibleModeDialog(Mirror.getApp(), null, null);
                    break;
                case SimpleEventMessage.TYPE_QUERY_SOFTAP_INFO:
                    DeviceStatusManager.sendSoftApInfoMessage(
                            ConnectionManagerImpl.getInstance().findPcAccountTerminal());
                    break;
                case SimpleEventMessage.TYPE_RUN_PHONE_APP: {
                    String pkg = simpleEventMessage.strValue;
                    // The app lock is enforced only for PC-like terminals; any other terminal goes
                    // straight to the searcher with the package.
                    if (((Terminal) terminal).isPcLike() && DeviceUtils2.isAppAccessControlled(pkg)) {
                        MirrorLogger.error3(TAG, "TYPE_RUN_PHONE_APP applock protecting: " + pkg);
                        MessageManagerImpl.get().sendOutboundLockedMessage(terminal, pkg);
                    } else {
                        // A screenId of 0 in the event becomes the boolean true argument, and any
                        // other screen id becomes false.
                        TaskStackManager.get().runAppFromSearcher(simpleEventMessage.strValue,
                                simpleEventMessage.appLabel, simpleEventMessage.screenId == 0,
                                terminal.getId(), null, true);
                    }
                    break;
                }
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE:
                    RelayAppRemoteHelper.getInstance().handleRelayMessage(terminal.getId(),
                            simpleEventMessage, true, false);
                    break;
                case SimpleEventMessage.TYPE_MCC_TIPS:
                    WifiMccManager.getInstance(Mirror.getApp()).showMccTips(simpleEventMessage.strValue,
                            false, terminal.getId());
                    break;
                case SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_SERVER_RESPONSE:
                    RelayAppLocalHelper.getInstance().onSimpleEvent(simpleEventMessage, false);
                    break;
                case SimpleEventMessage.TYPE_PREPARE_ADVANCED_CONNECTION:
                    RelayAppRemoteHelper.getInstance().handleSimpleEvent(terminal.getId(),
                            simpleEventMessage);
                    break;
                case SimpleEventMessage.TYPE_MIRROR_CALL_SINK_START:
                    CallRelayService.getInstance().startAudioSink(simpleEventMessage.intValue);
                    break;
                case SimpleEventMessage.TYPE_EVENT_PAD_SOUND_ON:
                    if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                        // The inverse of booleanValue is passed to the mirror audio state, and
                        // only while display 0 is active; otherwise the event changes nothing.
                        DisplayManagerImpl.getInstance().updateMirrorAudioState(!simpleEventMessage.booleanValue);
                    }
                    break;
                case SimpleEventMessage.TYPE_MIRROR_CLOSED:
                    CallRelayService.getInstance().showMirrorClosedToast();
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
                default:
                    break;
            }
        } else if (message instanceof RelayAppMessage) {
            // The model passed here is whatever the most recent DeviceInfoMessage from this device
            // set, if one has arrived.
            RelayAppRemoteHelper.getInstance().handleRelayAppMessage(terminal.getId(),
                    (RelayAppMessage) message, terminal.getModel());
        } else if (message instanceof SearchAppMessage) {
            AppSearchHelper.getInstance().postSearch((SearchAppMessage) message, terminal);
        } else if (message instanceof NoteMessage) {
            CommonMessageHandler.handleMessage(TAG, terminal.getId(), message, false);
        } else if (message instanceof GetOpenListMessage) {
            // do nothing
        } else if (message instanceof InputStateMessage) {
            // The state listener may be null and is then skipped; the sink view receives the input
            // state in every case.
            if (Mirror.getApp().getStateListener() != null) {
                Mirror.getApp().getStateListener().onInputState((InputStateMessage) message);
            }
            SinkViewController.getInstance().dispatchInputState((InputStateMessage) message);
        } else if (message instanceof PointerIconMessage) {
            if (Mirror.getApp().getStateListener() != null) {
                Mirror.getApp().getStateListener().onPointerIcon((PointerIconMessage) message);
            }
        } else if (message instanceof OpenListResponseMessage) {
            SynergyPcHelper.getInstance().onOpenListResponse((OpenListResponseMessage) message);
        } else if (message instanceof SoftApInfoMessage) {
            SynergyNetworkHelper.getInstance().setSoftApInfoMessage((SoftApInfoMessage) message);
        } else if (message instanceof RelayAppIntentMessage
                || message instanceof RelayBrowserMessage
                || message instanceof RelayOfficeMessage) {
            // Intent, browser and office relays share one entry point and pass the same two flags
            // as the TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE event.
            RelayAppRemoteHelper.getInstance().handleRelayMessage(terminal.getId(),
                    message, true, false);
        } else if (message instanceof LowBatteryStatusMessage) {
            PowerSaveNotifier.getInstance().handleLowBatteryStatus(
                    terminal, (LowBatteryStatusMessage) message);
        } else if (message instanceof SwitchPowerSaveModeMessage) {
            LowBatteryManager.getInstance().handleSwitchPowerSaveMode(
                    (SwitchPowerSaveModeMessage) message);
        } else if (message instanceof SwitchPowerSaveModeResponseMessage) {
            PowerSaveNotifier.getInstance().handleSwitchResponse(
                    terminal, (SwitchPowerSaveModeResponseMessage) message);
        } else if (message instanceof RemoteBroadcastMessage) {
            SynergySdkHelper.getInstance().dispatchRemoteBroadcast(terminal,
                    (RemoteBroadcastMessage) message);
        } else if (message instanceof PackageInfoRequestMessage) {
            SynergySdkHelper.getInstance().handlePackageInfoRequest(terminal,
                    (PackageInfoRequestMessage) message);
        } else if (message instanceof WifiConfigurationRequestMessage) {
            SynergyNetworkHelper.handleWifiConfigRequest(terminal.getId(),
                    (WifiConfigurationRequestMessage) message);
        } else if (message instanceof RemoteSyncDataMessage) {
            RemoteSyncDataMessage remoteSyncDataMessage = (RemoteSyncDataMessage) message;
            // Only the relay-icon request is answered; any other event of this message type is
            // ignored.
            if (remoteSyncDataMessage.event == RemoteSyncDataMessage.TYPE_GET_RELAY_APP_ICON) {
                RelayAppLocalHelper.getInstance().sendRelayAppIcon(terminal, remoteSyncDataMessage);
            }
        } else if (message instanceof ReportTimeResponseMessage) {
            ResponseMessageReporter.getInstance()
                    .reportResponse((ReportTimeResponseMessage) message);
        } else if (message instanceof TouchFileMessage) {
            TouchFileMessage touchFileMessage = ((TouchFileMessage) message);
            // Only the send-URL type is passed on; other touch-file types are ignored.
            if (touchFileMessage.type == TouchFileMessage.TYPE_SEND_URL) {
                TouchFileRemoteHelper.getInstance().handleTouchFileMessage(terminal, touchFileMessage);
            }
        } else if (message instanceof MapMessage) {
            MapManager.getInstance().handleMapMessage(terminal, (MapMessage) message);
        } else if (message instanceof MediaSessionControlMessage) {
            MirrorMediaSessionManager.getInstance().handleControl((MediaSessionControlMessage) message);
        } else if (message instanceof CtrlMessage) {
            DeviceCtrlHandler.getInstance().handleCtrlMessage((CtrlMessage) message);
        } else if (message instanceof CtrlStateMessage) {
            DeviceCtrlHandler.getInstance().handleCtrlState(terminal.getId(),
                    (CtrlStateMessage) message);
        } else if (message instanceof VolumeValueMessage) {
            CommonMessageHandler.handleMessage(TAG, terminal.getId(), message, false);
        } else if (message instanceof FeatureMessage) {
            FeatureManager.getInstance().handleFeatureMessage(terminal.getId(),
                    (FeatureMessage) message);
        } else if (message instanceof AudioChannelMessage) {
            AudioChannelManager.getInstance().onMessage(terminal.getId(), (AudioChannelMessage) message);
        } else {
            // A message matched by no branch is logged and dropped; GetOpenListMessage is matched
            // above, so it is dropped without this log line.
            MirrorLogger.info3(TAG, "unknown message: " + message);
        }
    }

    public void postException(RemoteDevice terminal, final long sessionId,
                              final Throwable throwable) {
        // Without a device or a nonzero session id no callback can exist, because recordCallback
        // skips exactly these cases.
        if (terminal == null || 0 == sessionId) {
            return;
        }
        // Lookup and removal run on the handler thread after any tasks already posted, so a reply
        // queued earlier by postMessage is handled before this exception.
        mHandler.post(() -> {
            LongSparseArray<MessageManager.SendCallback> callbacks = mTerminalCallbacksMap.get(terminal);
            if (callbacks != null) {
                MessageManager.SendCallback callback = callbacks.get(sessionId);
                if (callback != null) {
                    // A null throwable still removes the callback without calling it, so a later
                    // reply with this session id falls through to the normal type dispatch.
                    if (throwable != null) {
                        callback.onException(terminal, throwable);
                    }
                    callbacks.remove(sessionId);
                }
            }
        });
    }

    public void postMessage(RemoteDevice terminal, Message message) {
        // Handling is deferred to the handler thread; calling handleMessage directly skips both
        // the thread hop and the recycling below.
        mHandler.post(() -> {
            handleMessage(terminal, message);

            // Recycling happens only after handleMessage returns, including from its early
            // returns, so every path gives a Recyclable message back exactly once.
            if (message instanceof Recyclable) {
                MessageFactory.recycle((Recyclable) message);
            }
        });
    }

    public void recordCallback(RemoteDevice terminal, long sessionId,
                               MessageManager.SendCallback callback) {
        // Session id 0 is never stored, matching handleMessage, which looks up only nonzero ids.
        if (terminal != null && sessionId != 0) {
            LongSparseArray<MessageManager.SendCallback> callbacks =
                    mTerminalCallbacksMap.get(terminal);
            // The inner array is created on a device's first callback and stays in the map, even
            // when emptied, until cleanCallback or shutdown removes it.
            if (callbacks == null) {
                callbacks = new LongSparseArray<>();
                mTerminalCallbacksMap.put(terminal, callbacks);
            }
            // Recording the same session id again replaces the earlier callback, which then never
            // fires.
            callbacks.put(sessionId, callback);
        }
    }

    public void unblockDisplayMessage(int screenId) {
        mBlockingDisplay.clear(screenId);
    }

    public void shutdown() {
        // Pending callbacks are discarded without onException being called, and every blocked
        // screen id is released.
        mTerminalCallbacksMap.clear();
        mBlockingDisplay.clear();
    }

    private void openDisplayInMainScreen(RemoteDevice terminal,
                                         boolean showWhenLocked, boolean supportDisplayAdjust) {
        // The base mirror config is built with the display-adjust flag, and showWhenLocked is then
        // applied as the display's background mode.
        DisplayConfig.Builder builder =
                DisplayHelper.buildMirrorConfig(terminal.getId(), supportDisplayAdjust);
        builder.setBackgroundMode(showWhenLocked);
        DisplayConfig config = builder.build();
        DisplayManagerImpl.getInstance().openDisplay(config, terminal.getId(), null, (screen) -> {
            // The created display is reported to the terminal before any audio focus change
            // follows.
            MessageManagerImpl.get().notifyDisplayCreated((Terminal) terminal, screen);
            // a car takes audio focus unless the display was opened in background mode
            if (((Terminal) terminal).isPadCar() && !showWhenLocked) {
                AudioFocusProxy.getInstance().onMirrorShown();
            }

        });
    }
}
