/*
 * Dispatches control messages from a connected peer device to local input, display and relay
 * services. The drag, finger, key and mouse handlers first drop the event when
 * CommonMessageHandler says the device should be ignored, then refresh the car operation time for
 * the screen. The finger, key and mouse handlers also map the message's screenId to a local
 * display id and inject the event through InputController, and finger and mouse coordinates are
 * rescaled when the main screen is in background low-resolution mode. handleMessage routes relay,
 * capabilities, Wi-Fi, toast, clipboard and device-status messages and reports whether any branch
 * took the message. handleScreenAction switches on the screen action to open, resize, lock, close
 * or retarget displays. Outbound apps open on a new display only after a screen permission check,
 * and once a new display exists the peer is sent its screen id and port.
 */
package cast.control;

import raldatro.RelayAppLocalHelperForCar;

import softap.SynergyNetworkHelper;

import app.remote.ResourceManagerImpl;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Toast;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorDelegateImpl;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.CapabilitiesMessage;
import com.xiaomi.mirror.message.ClipboardMessage;
import com.xiaomi.mirror.message.CommonMessageHandler;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.DragMessage;
import com.xiaomi.mirror.message.FingerMessage;
import com.xiaomi.mirror.message.KeyMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageHelper;
import com.xiaomi.mirror.message.MouseMessage;
import com.xiaomi.mirror.message.RelayAppIntentMessage;
import com.xiaomi.mirror.message.RelayBrowserMessage;
import com.xiaomi.mirror.message.RelayOfficeMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.ToastMessage;
import com.xiaomi.mirror.message.WifiConfigurationRequestMessage;
import com.xiaomi.mirror.message.WifiConfigurationResponseMessage;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;

import com.xiaomi.mirror.connection.WifiMccManager;

import java.util.HashSet;

import com.xiaomi.mirror.utils.ToastUtils;
import app.mirror.util.FusionUtils;
import app.mirror.util.NetworkUtils;
import app.mirror.util.DeviceUtils2;

import app.synergy4.DeviceStatusManager;

import car.CarConnectManager;

import app.permission.PermissionUtils;
import app.permission.ScreenPermissionRequestController;

import drariro.setting.SettingHelper;

import control.input.InputController;

import wifi.WifiConfigCompat;

import app.dragdrop.DragDropCapabilitiesManager;

import app.message3.LyraUtils;

import mirror.display.DisplayConfig;
import mirror.display.DisplayHelper;
import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorScreenLauncher;
import mirror.display.TaskStackManager;

import session.SessionStore;

public class CastMessageHandler {
    /**
     * Holds the exact runtime classes that shouldHandleMessage accepts and is filled once by the
     * static initializer. A subclass of a listed type does not match, because the lookup compares
     * the result of getClass().
     */
    public static final HashSet<Class<?>> handledMessageTypes = new HashSet<>();
    public String TAG = "CastCommonHandler";

    static {
        handledMessageTypes.add(RelayAppIntentMessage.class);
        handledMessageTypes.add(RelayBrowserMessage.class);
        handledMessageTypes.add(RelayOfficeMessage.class);
        handledMessageTypes.add(CapabilitiesMessage.class);
        handledMessageTypes.add(WifiConfigurationRequestMessage.class);
        handledMessageTypes.add(WifiConfigurationResponseMessage.class);
        handledMessageTypes.add(ToastMessage.class);
        handledMessageTypes.add(ClipboardMessage.class);
    }

    public static CastMessageHandler getInstance() {
        return CastHandlerHolder.instance;
    }

    /**
     * Ignores deviceId and decides on the message class alone. For example, a ToastMessage from
     * any device returns true and a DragMessage returns false.
     */
    public boolean shouldHandleMessage(String deviceId, Message message) {
        return handledMessageTypes.contains(message.getClass());
    }

    public void handleDragMessage(DragMessage message, String deviceId) {
        // Returns before updateOperationTime runs, so an ignored drag event does not refresh the
        // operation time.
        if (CommonMessageHandler.isNeedIgnoreMsg(deviceId)) {
            MirrorLogger.debug3(TAG, "The device is on the privacy page, ignore this DragMessage\uff01");
            return;
        }
        CarConnectManager.getInstance().updateOperationTime(message.screenId);
        // When no drag listener is set, the message goes nowhere after the operation time has been
        // updated.
        if (Mirror.getApp().getDragListener() != null) {
            Mirror.getApp().getDragListener().onDragMessage(message, message.getSessionId());
        }
    }

    public void handleFingerMessage(FingerMessage message, String deviceId) {
        if (CommonMessageHandler.isNeedIgnoreMsg(deviceId)) {
            MirrorLogger.debug3(TAG, "The device is on the privacy page, ignore this FingerMessage\uff01");
            return;
        }
        CarConnectManager.getInstance().updateOperationTime(message.screenId);
        // Maps the peer's screen id to a local display id; the key and mouse handlers use the same
        // lookup.
        int displayId = DisplayManagerImpl.getInstance().getDisplayIdByScreen(message.screenId);
        // A negative id is only logged, and the event is still scaled and injected with that id.
        if (displayId < 0) {
            MirrorLogger.error3(TAG, "invalid displayId, screenId=" + message.screenId);
        }
        {
            boolean inBackground = DisplayManagerImpl.getInstance().isInBackground();
            int lowResolutionWidth = DisplayManagerImpl.getInstance().lowResolutionWidth;
            int lowResolutionHeight = DisplayManagerImpl.getInstance().lowResolutionHeight;
            // Rescaling happens only for screen 0 while the display manager is in background mode.
            // The zero checks keep the divisions below from dividing by zero.
            if (inBackground && message.screenId == 0 && lowResolutionWidth != 0 && lowResolutionHeight != 0) {
                DisplayMetrics metrics = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics(displayId);
                // scale coordinates from the remote screen size to the local display size
                for (int i = 0; i < message.coords.size(); i++) {
                    FingerMessage.Coord coord = message.coords.get(i);
                    // The message's own coords are overwritten in place. Example: widthPixels
                    // 1080, coord.x 540 and lowResolutionWidth 2160 give 1080 * 540 / 2160 = 270.
                    coord.x = metrics.widthPixels * coord.x / lowResolutionWidth;
                    coord.y = metrics.heightPixels * coord.y / lowResolutionHeight;
                }
            }
        }
        InputController.getInstance().injectTouch(message.action, message.coords, message.xPrecision, message.yPrecision, displayId, message.screenId, message.pointerCount);
        final int action = message.action;
        // Only a release on the main screen schedules the backlight off, 20 ms later on the main
        // handler. The inner check skips it only when the device is a pad and the peer is an
        // Android pad car, because the condition holds whenever either test fails.
        if (MotionEvent.ACTION_UP == action && message.screenId == 0) {
            if (!DeviceUtils2.isPad() || !LyraUtils.isAndroidPadCarById(deviceId)) {
                Mirror.getApp().getMainHandler().postDelayed(() -> InputController.turnOffBacklight("injectFingerEvent", message.action), 20L);
            }
        }
        // A touch-down on any screen calls interruptDrag on the mirror delegate, if one is set,
        // after the touch has been injected.
        if (action == MotionEvent.ACTION_DOWN && DisplayManagerImpl.getInstance() != null) {
            MirrorDelegateImpl delegate = DisplayManagerImpl.getInstance().getMirrorDelegate();
            if (delegate != null) {
                delegate.interruptDrag();
            }
        }
    }

    public void handleKeyMessage(KeyMessage message, String deviceId) {
        if (CommonMessageHandler.isNeedIgnoreMsg(deviceId)) {
            MirrorLogger.debug3(TAG, "The device is on the privacy page, ignore this KeyMessage\uff01");
            return;
        }
        CarConnectManager.getInstance().updateOperationTime(message.screenId);
        // A message with text is typed as a string through sendText, and its keyCode is ignored.
        // Null or empty text means a single key event on the mapped display.
        if (TextUtils.isEmpty(message.text)) {
            int displayId = DisplayManagerImpl.getInstance().getDisplayIdByScreen(message.screenId);
            if (displayId < 0) {
                MirrorLogger.error3(TAG, "invalid displayId, screenId=" + message.screenId);
            }
            // An invalid key code is only logged, and the key is still injected.
            if (message.isInvalidKeycode()) {
                MirrorLogger.info3(TAG, "invalid keyCode, keyCode=" + message.keyCode);
            }
            // checkAndRequestFocus runs before injectKey, so any focus change it makes comes
            // before the key event.
            CommonMessageHandler.checkAndRequestFocus(displayId, message);
            InputController.getInstance().injectKey(message.down, message.keyCode, message.metaInfo, displayId);
        } else {
            InputController.getInstance().sendText(message.text);
        }
    }

    /**
     * Each message type is tested in its own if rather than an else chain, and the flag records
     * whether any branch took the message. Types with no branch return false.
     */
    public boolean handleMessage(String deviceId, Message message) {
        MirrorLogger.debug3(TAG, "handlemessage:" + message);
        boolean hasHandledMsg = false;
        if (message instanceof RelayAppIntentMessage || message instanceof RelayBrowserMessage || message instanceof RelayOfficeMessage) {
            hasHandledMsg = true;
            RelayAppRemoteHelper.getInstance().handleRelayMessage(deviceId, message, true, true);
        }

        if (message instanceof CapabilitiesMessage) {
            hasHandledMsg = true;
            CapabilitiesMessage capabilitiesMessage = (CapabilitiesMessage) message;
            // Handshake capability messages count as handled but change no drag-drop state. Other
            // capability messages store, per device, a feature version of 1 or 0 from the drag
            // support flag, plus the desktop mode and the product name.
            if (!capabilitiesMessage.isHandshake) {
                boolean enabled = capabilitiesMessage.isStartDragDropSupported();
                boolean isDesktopMode = capabilitiesMessage.isInDeskTopMode();
                DragDropCapabilitiesManager.getInstance().setDragFeatureVersion(enabled ? 1 : 0, deviceId);
                DragDropCapabilitiesManager.getInstance().setDesktopMode(isDesktopMode, deviceId);
                DragDropCapabilitiesManager.getInstance().setProductName(capabilitiesMessage.getProductName(), deviceId);
            }
        }

        if (message instanceof WifiConfigurationRequestMessage) {
            hasHandledMsg = true;
            SynergyNetworkHelper.handleWifiConfigRequest(deviceId, (WifiConfigurationRequestMessage) message);
        }

        if (message instanceof WifiConfigurationResponseMessage) {
            hasHandledMsg = true;
            WifiConfigurationResponseMessage wificonfigResponseMsg = (WifiConfigurationResponseMessage) message;
            WifiConfigCompat config = wificonfigResponseMsg.getConfiguration();
            android.net.wifi.WifiInfo wifiInfo = NetworkUtils.getCurrentWifiInfo();
            // The connect dialog is shown on the main thread only when the device is on a Wi-Fi
            // network whose SSID differs from the offered one after quotes are stripped. A current
            // SSID written in quotes therefore matches the same name without them, and a null
            // WifiInfo shows no dialog either.
            if (wifiInfo != null && !TextUtils.equals(WifiConfigCompat.stripQuotes(wifiInfo.getSSID()), WifiConfigCompat.stripQuotes(config.getSsid()))) {
                Mirror.runOnMainThread(() -> WifiMccManager.getInstance(Mirror.getApp()).showConnectDialog(wificonfigResponseMsg.getConfiguration(), Terminal.forId(deviceId)));
            }
        }

        if (message instanceof ToastMessage) {
            hasHandledMsg = true;
            ToastMessage ms = (ToastMessage) message;
            int toast = ms.getToastMessage();
            // A resource id of 0 shows nothing. Toast.LENGTH_LONG selects the long toast, and any
            // other duration selects the short one.
            if (toast != 0) {
                if (ms.getToastDuration() == Toast.LENGTH_LONG) {
                    ToastUtils.showLongToastResId(toast);
                } else {
                    ToastUtils.showToastResId(toast);
                }
            }
        }

        if (message instanceof ClipboardMessage) {
            hasHandledMsg = true;
            ClipboardMessage clipMsg = (ClipboardMessage) message;
            ResourceManagerImpl.getInstance().onRemotePrimaryClipChanged(null, clipMsg);
        }
        if (message instanceof DeviceStatusMessage) {
            DeviceStatusMessage status = (DeviceStatusMessage) message;
            // Only TYPE_INPUT_HIDE marks the message handled and asks DeviceStatusManager to
            // refresh the input method. Other status types are reported as unhandled.
            if (status.type == DeviceStatusMessage.TYPE_INPUT_HIDE) {
                hasHandledMsg = true;
                MirrorLogger.info3(TAG, "onInputHideMessage : " + deviceId);
                DeviceStatusManager.requestInputMethodRefresh();
            }
        }

        MirrorLogger.error3(TAG, "has handle msg? = " + hasHandledMsg);
        return hasHandledMsg;
    }

    public void handleMouseMessage(MouseMessage message, String deviceId) {
        if (CommonMessageHandler.isNeedIgnoreMsg(deviceId)) {
            MirrorLogger.debug3(TAG, "The device is on the privacy page, ignore this MouseMessage\uff01");
            return;
        }
        CarConnectManager.getInstance().updateOperationTime(message.screenId);
        int displayId = DisplayManagerImpl.getInstance().getDisplayIdByScreen(message.screenId);
        // As with finger events, a negative display id is only logged.
        if (displayId < 0) {
            MirrorLogger.error3(TAG, "invalid displayId, screenId=" + message.screenId);
        }
        int x = message.x;
        int y = message.y;
        {
            boolean inBackground = DisplayManagerImpl.getInstance().isInBackground();
            int lowResolutionWidth = DisplayManagerImpl.getInstance().lowResolutionWidth;
            int lowResolutionHeight = DisplayManagerImpl.getInstance().lowResolutionHeight;
            // Same guard as for finger events, but only the local x and y change and the message
            // keeps its original values. Example: heightPixels 2400, y 600 and lowResolutionHeight
            // 1200 give 1200.
            if (inBackground && message.screenId == 0 && lowResolutionWidth != 0 && lowResolutionHeight != 0) {
                DisplayMetrics metrics = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics(displayId);
                // scale coordinates from the remote screen size to the local display size
                x = metrics.widthPixels * message.x / lowResolutionWidth;
                y = metrics.heightPixels * message.y / lowResolutionHeight;
            }
        }
        InputController.getInstance().injectMotionAt(message.action, x, y, message.xAxis, message.yAxis, message.metaInfo, displayId, message.screenId, message.getEventTime());
    }

    public void handleScreenAction(final ScreenActionMessage message, final String deviceId) {
        switch (message.action) {
            case SWITCH_TASK_TO_NEW_SCREEN:
                // Opens a display with the default config for the peer. The callback then moves
                // the task that is current on display 0 onto it.
                DisplayConfig config = DisplayHelper.buildDefaultConfig(deviceId, false, false).build();
                DisplayManagerImpl.getInstance().openDisplay(config, deviceId, message.packageName, (mirrorDisplay) -> {
                    // The package is read before moveCurrentTaskToNewDisplay runs, so it names the
                    // task being moved. It goes into the configuration message together with 1 and
                    // a flag that is true when the peer is not a direct device, and it is then
                    // used to remove the session stored under that package.
                    String pkgName = TaskStackManager.get().getCurrentTaskPackage(0);
                    TaskStackManager.get().moveCurrentTaskToNewDisplay(mirrorDisplay.getScreenId());
                    ScreenConfigurationChangedMessage screenConfigMsg = ScreenConfigurationChangedMessage.generateOnCreateMsg(
                            deviceId, mirrorDisplay.getScreenId(), mirrorDisplay.getPort(), mirrorDisplay.getConfig(),
                            1, pkgName, !FusionUtils.isDirectDevice(deviceId));
                    FusionUtils.sendMessageByP2pWithChannel(screenConfigMsg, deviceId, false);
                    SessionStore.getInstance().removeSession(pkgName);
                });
                break;
            case SYNC_SCREEN_INFO:
                // Stores the peer's reported width, height, density and bar heights for that
                // device; no display is opened here.
                DisplayManagerImpl.getInstance().updateDisplayMetrics(deviceId, message.width, message.height, message.density, message.statusBarHeight, message.navBarHeight);
                break;
            case SYNC_SUBSCREEN_APPS:
                Mirror.runNamedTask("MHI-syncSubScreenApps", RelayAppLocalHelperForCar.getInstance()::sendSubScreenApps);
                break;
            case OPEN_MIRROR_SCREEN:
                int mode = message.openMirrorScreenFrom.getNumber();
                // Mode 0 is the only mode that stores the background mode before launching. For a
                // pad linked to a direct device in that mode, a switched-off desktop setting
                // breaks out of the switch, so no mirror screen opens.
                if (mode == 0 && DeviceUtils2.isPad() && FusionUtils.isDirectDevice(deviceId)) {
                    if (!SettingHelper.getInstance().isDesktopSwitchOn()) {
                        MirrorLogger.warn3(TAG, "pad cast to car fail, for desktop switch is off.");
                        break;
                    }
                }

                if (mode == 0) {
                    DisplayManagerImpl.getInstance().putBackgroundMode(deviceId, message.backgroundMode);
                }
                MirrorScreenLauncher.openMirrorScreenWithPermissionCheck(TAG, deviceId, message, true);
                break;
            case OPEN_OUTBOUND_APP:
                final String packageName = message.packageName;
                final int state = PermissionUtils.getPermissionState(deviceId);
                MirrorLogger.info3(TAG, "check screen permission " + state + ",pkg:" + packageName);
                // Demo devices, and devices whose screen permission is already granted, open the
                // app at once. Otherwise the app opens only from onSuccess, onFailed tells
                // RelayAppLocalHelper that the sent app terminated, and a cancel does nothing.
                if (PermissionUtils.isNotDemoDevice() && !PermissionUtils.isPermissionGranted(state)) {
                    final String title = Mirror.getApp().getString(R.string.cast_card_pkg_auth);
                    ScreenPermissionRequestController.getInstance().requestPermission(deviceId, title, new ScreenPermissionRequestController.RequestCallback() {
                        @Override
                        public void onSuccess(int result) {
                            forwardOutboundApp(CastMessageHandler.this, deviceId, packageName, message);
                        }

                        @Override
                        public void onFailed(int result) {
                            RelayAppLocalHelper.getInstance().onSendAppTerminated(deviceId);
                        }

                        @Override
                        public void onCancel() { }
                    });
                } else {
                    openOutboundApp(deviceId, packageName, message);
                }
                break;
            case RESIZE:
                DisplayManagerImpl.getInstance().resizeDisplay(message.screenId, message.width, message.height,
                        message.density);
                break;
            case LOCK_SUBSCREEN:
                // LOCK_SUBSCREEN and UNLOCK_SUBSCREEN differ only in the flag passed: false for
                // lock, true for unlock.
                DisplayManagerImpl.getInstance().setDisplayState(message.screenId, false);
                break;
            case UNLOCK_SUBSCREEN:
                DisplayManagerImpl.getInstance().setDisplayState(message.screenId, true);
                break;
            case CLOSE_SCREEN:
                // Peers that support mirroring get destroyDisplay and others get closeDisplay,
                // while DESTROY_SCREEN below always calls removeDisplay.
                if (FusionUtils.isSupportMirror(deviceId)) {
                    DisplayManagerImpl.getInstance().destroyDisplay(deviceId, message.screenId);
                } else {
                    DisplayManagerImpl.getInstance().closeDisplay(deviceId, message.screenId);
                }
                break;
            case DESTROY_SCREEN:
                DisplayManagerImpl.getInstance().removeDisplay(deviceId, message.screenId);
                break;
            case PREPARE_RESULT:
                MessageHelper.onScreenPrepareResult(message);
                break;
            case UPDATE_MAIN_MODE:
                DisplayManagerImpl.getInstance().setDisplayBackgroundMode(message.screenId, message.backgroundMode, message.packageName, deviceId);
                break;
            case SWITCH_SUBSCREEN_BACK:
                TaskStackManager.get().moveCurrentTaskToMainDisplay(message.screenId);
                break;
            case SET_THEME:
                DisplayManagerImpl.getInstance().setDisplayTheme(message.screenId, message.theme);
                break;
            default:
                MirrorLogger.error3(TAG, "not handle msg:" + message);
                break;
        }
    }


    /**
     * Static bridge to openOutboundApp on the given handler, called from the permission callback
     * in handleScreenAction.
     */
    public static void forwardOutboundApp(CastMessageHandler castMessageHandler, String deviceId, String pkgName, ScreenActionMessage msg) {
        castMessageHandler.openOutboundApp(deviceId, pkgName, msg);
    }


    /**
     * Takes one of two paths. In night mode it opens a display with the mirror config and starts
     * the package's launch intent there. Otherwise it requires an activity that answers the
     * outbound-app filter, sends an outboundLocked event for app-locked packages, and opens a
     * secure display without audio whose size depends on the message width.
     */
    public final void openOutboundApp(final String deviceId, final String pkg, ScreenActionMessage msg) {
        if (DeviceUtils2.isNightMode(Mirror.getApp())) {
            DisplayConfig config = DisplayHelper.buildMirrorConfig(deviceId, false).build();
            DisplayManagerImpl.getInstance().openDisplay(config, deviceId, pkg, (mirrorDisplay) -> {
                // The peer is sent the new screen's configuration, tagged with 4, before the
                // activity starts. If the package has no launch intent, the callback returns
                // without starting anything.
                ScreenConfigurationChangedMessage screenConfigMsg = ScreenConfigurationChangedMessage.generateOnCreateMsg(
                        deviceId, mirrorDisplay.getScreenId(), mirrorDisplay.getPort(), mirrorDisplay.getConfig(),
                        4);
                FusionUtils.sendMessageByP2pWithChannel(screenConfigMsg, deviceId, false);
                ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(mirrorDisplay.getState());
                Intent launchIntent = Mirror.getApp().getPackageManager().getLaunchIntentForPackage(pkg);
                if (launchIntent == null) {
                    MirrorLogger.error3(TAG, "launch intent not found: " + pkg);
                    return;
                }
                Mirror.getApp().startActivity(launchIntent, options.toBundle());
            });
            return;
        }
        //Filter whether the application supports projection
        Intent filterIntent = new Intent("miui.intent.action.OUTBOUND_APP");
        filterIntent.addCategory("miui.intent.category.OUTBOUND_APP");
        filterIntent.setPackage(pkg);
        // resolveActivity returns null when the package has no activity matching this action and
        // category, and the call then ends before any display is opened.
        final ComponentName activity = filterIntent.resolveActivity(Mirror.getApp().getPackageManager());
        if (activity == null) {
            MirrorLogger.error3(TAG, "outbound app not found: " + pkg);
            return;
        }

        // App-locked packages are reported to the peer instead of opened, and no display is
        // created for them.
        if (DeviceUtils2.isAppAccessControlled(pkg)) {
            MirrorLogger.error3(TAG, "applock protecting: " + pkg);
            SimpleEventMessage locked = SimpleEventMessage.outboundLockedMessage(pkg);
            FusionUtils.sendMessageByP2pWithChannel(locked, deviceId, false);
            return;
        }

        // The same filter intent, limited by action, category and package, is the one started
        // later; its resolved component is not set on it. NEW_TASK and NO_ANIMATION are added
        // here.
        Intent intent = filterIntent;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        int screenWidth, screenHeight, screenDensity;
        {
            // A width above 2000 selects 1920x1080 at density 208, and any other width, or a zero
            // width or height, selects 1440x832 at 160. Example: width 2560 and height 1600 give
            // 1920x1080, while width 1920 gives 1440x832.
            if (msg.width != 0 && msg.height != 0 && msg.width > 2000) {
                screenWidth = 1920;
                screenHeight = 1080;
                screenDensity = 208;
            } else {
                screenWidth = 1440;
                screenHeight = 832;
                screenDensity = 160;
            }
        }
        DisplayConfig config = new DisplayConfig.Builder().setWidth(screenWidth)
                .setHeight(screenHeight).setDensity(screenDensity)
                .setOutScreen(DeviceUtils2.isTinyScreen())
                .setOrientation(2).setFps(60)
                .setHasAudio(false).setSecure(true).build();

        // The peer receives the outbound-app configuration message with the package before the
        // activity is started on the new display.
        DisplayManagerImpl.getInstance().openDisplay(config, deviceId, pkg, (mirrorDisplay) -> {
            ScreenConfigurationChangedMessage screenConfigMsg = ScreenConfigurationChangedMessage.generateOutboundAppMsg(
                    deviceId, mirrorDisplay.getScreenId(), mirrorDisplay.getPort(), mirrorDisplay.getConfig(), pkg);
            FusionUtils.sendMessageByP2pWithChannel(screenConfigMsg, deviceId, false);

            ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(mirrorDisplay.getState());
            Mirror.getApp().startActivity(intent, options.toBundle());
        });
    }

    /**
     * The instance is created when this holder class is first initialized, on the first
     * getInstance call. The JVM runs that initialization once and thread-safely.
     */
    public static abstract class CastHandlerHolder {
        public static final CastMessageHandler instance = new CastMessageHandler();
    }
}
