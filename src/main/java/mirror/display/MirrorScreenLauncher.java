/*
 * Carries out a remote device's request to show phone content, either by launching a single app or
 * by opening a mirror display, a relay app mirror or a car subscreen. Requests first pass a screen
 * permission check and, in openMirrorScreenWithPermissionCheck, a desktop cast switch query.
 * Prompting goes through ScreenPermissionRequestController, which answers asynchronously, so the
 * launch resumes inside its onSuccess callback rather than after the call returns.
 * openMirrorScreen routes on the numeric origin value either to RelayAppLocalHelper or to
 * launchMirrorScreen. launchMirrorScreen asks DisplayManagerImpl for a display and reports it to
 * the remote device once it exists.
 */
package mirror.display;

import app.permission.PermissionUtils;

import car.config.CarCloudConfig;

import app.recent.RecentAppsManager;

import drariro.setting.SettingFeature;
import drariro.setting.SettingSwitchResult;

import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MirrorSettingStatusMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.MiTrustSdkHelper;

import app.audio.focus.AudioFocusProxy;

import app.lyra2.ChannelBinding;
import app.lyra2.MessageSendCallback;
import app.lyra2.OutgoingPacket;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.DeviceVersionUtils;
import app.mirror.util.FlipHelper;
import app.mirror.util.FusionUtils;

import app.message3.DeviceStatusGenerator;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;

import app.permission.ScreenPermissionRequestController;

import cast.control.DeviceRegistry;

import settings.MirrorSettingQuery;

import tracking2.PointTracker;

import mirror.relay.AppleCastHelper;

/**
 * Declared abstract and holds only static methods. All shared state lives in the singletons those
 * methods call.
 */
public abstract class MirrorScreenLauncher {

    /**
     * Returns true in every case except on a non-pad device whose argument
     * FusionUtils.isDirectDevice accepts. There, CarCloudConfig's subscreen support for that same
     * value decides the result. The argument goes unchanged to both checks;
     * openMirrorScreenWithPermissionCheck passes a device id here.
     */
    public static boolean isPackageAllowed(String packageName) {
        if (DeviceUtils2.isNotPad()
                && FusionUtils.isDirectDevice(packageName)) {
            return CarCloudConfig.getInstance().isSupportCarSubScreen(packageName);
        }
        return true;
    }

    public static void handleSimpleEvent(final String tag, final String deviceId,
            final SimpleEventMessage simpleEventMessage) {
        // The permission scene string comes from resources and is handed to the permission prompt
        // only.
        String permissionScenes = Mirror.getApp().getString(R.string.pref_permission_scenes_relay);
        String strValue = simpleEventMessage.strValue;
        String appLabel = simpleEventMessage.appLabel;
        int screenId = simpleEventMessage.screenId;
        // The state is read once, before any prompt, and the permission value given to onSuccess
        // is ignored.
        int permissionState = PermissionUtils.getPermissionState(deviceId);
        MirrorLogger.info(tag, "check screen permission " + permissionState);
        // On a demo device the grant check is skipped, so the app runs at once. Otherwise a
        // missing grant triggers a prompt, and only onSuccess leads on to runPhoneApp; a cancel or
        // a failure leaves the request unanswered.
        if (PermissionUtils.isNotDemoDevice() && !PermissionUtils.isPermissionGranted(permissionState)) {
            MirrorLogger.info(tag, "pc,ready to start CheckPermissionActivity:" + deviceId);
            ScreenPermissionRequestController.getInstance().requestPermission(deviceId, permissionScenes,
                    new ScreenPermissionRequestController.RequestCallback() {
                        @Override
                        public void onSuccess(int permission) {
                            runPhoneApp(tag, deviceId, strValue, appLabel, screenId);
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onFailed(int errorCode) {
                        }
                    });
        } else {
            runPhoneApp(tag, deviceId, strValue, appLabel, screenId);
        }
    }

    public static void runPhoneApp(final String tag, final String deviceId, final String packageName,
            final String appLabel, int screenId) {
        // An access-controlled app on a mirror-capable device is never launched. Instead, a locked
        // notice for that package is sent back, but only when LyraManager exists, is connected,
        // and has a channel binding registered for the device. If any of these is missing, nothing
        // is sent and nothing runs.
        if (FusionUtils.isSupportMirror(deviceId) && DeviceUtils2.isAppAccessControlled(packageName)) {
            MirrorLogger.error(tag, "TYPE_RUN_PHONE_APP applock protecting: " + packageName);
            LyraManager lyraManager = LyraManager.getInstance();
            if (lyraManager != null && lyraManager.isConnected()) {
                ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
                if (channelBinding != null) {
                    final Message message = SimpleEventMessage.outboundLockedMessage(packageName);
                    // Wraps the message without a target or a progress callback. getPacket
                    // rebuilds the bytes from the message on every call, and the class type is
                    // taken from the message itself.
                    OutgoingPacket callback = new OutgoingPacket() {
                        @Override
                        public MessageSendCallback getTarget() {
                            return null;
                        }

                        @Override
                        public Packet getPacket() {
                            return LyraUtils.packetFromBytes(message);
                        }

                        @Override
                        public PacketTransferProgressCallback getProgressCallback() {
                            return null;
                        }

                        @Override
                        public int getClassType() {
                            return message.getClassType();
                        }
                    };
                    channelBinding.sendMessage(callback);
                }
            }
        } else {
            // A screenId of 0 becomes true for the fourth argument; any other id becomes false.
            TaskStackManager.get().runAppFromSearcher(packageName, appLabel, screenId == 0, deviceId, null,
                    true);
        }
    }

    /**
     * Works in three stages: pick a permission scene and decide whether to skip the setting check
     * from the origin value; unless skipped, refuse the launch when the desktop cast switch is
     * off; then prompt for permission or open directly. Every refusal reports -1 through
     * RelayAppLocalHelper.
     */
    public static void openMirrorScreenWithPermissionCheck(final String tag, final String deviceId,
            final ScreenActionMessage message, final boolean isMirrorCarFeatureEnabled) {
        PointTracker.getInstance().moveToStep(32, "准备开启miplay", true, "");

        final int from = message.openMirrorScreenFrom.getNumber();
        // The flip type is stored before any check, so it stays recorded even when the launch is
        // later refused.
        FlipHelper.putIntValue(deviceId, message.supportFlipType);

        String permissionScenes = Mirror.getApp().getString(R.string.pref_permission_scenes_normal);
        // Relay and car launches skip the desktop setting check.
        boolean skipSettingCheck;
        // Because && binds tighter than ||, the third branch reads as "car feature off, or from is
        // neither 8 nor 9". For example, from=8 with the car feature off lands there and keeps the
        // check, while from=9 with it on reaches the last branch. That branch skips the check but
        // keeps the normal scene string.
        if (from == 7) {
            permissionScenes = Mirror.getApp().getString(R.string.pref_permission_scenes_relay);
            skipSettingCheck = true;
        } else if (DeviceUtils2.alwaysSupported() && from == 6) {
            permissionScenes = Mirror.getApp().getString(R.string.pref_permission_scenes_relay);
            skipSettingCheck = true;
        } else if (!isMirrorCarFeatureEnabled || from != 8 && from != 9) {
            skipSettingCheck = false;
        } else {
            skipSettingCheck = true;
        }
        // Read before the setting check, though it is used only after the check passes.
        int permissionState = PermissionUtils.getPermissionState(deviceId);
        MirrorLogger.info(tag, "check screen permission " + permissionState);
        if (!skipSettingCheck) {
            // With a registered binding, the trusted device info comes from that binding. Without
            // one, LyraUtils supplies it, and only when isPackageAllowed accepts the device id.
            // When isPackageAllowed refuses, no setting check runs at all.
            ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
            if (channelBinding != null) {
                TrustedDeviceInfo info = channelBinding.getTrustedDevice();
                SettingSwitchResult result = MirrorSettingQuery.queryCastSwitch(deviceId, info.g(),
                        LyraUtils.displayName(info));
                MirrorLogger.debug(tag, "openMirrorScreenWithCheckPermission desktopSetting: " + result);
                // Refused when the result is not a desktop switch or its state is OFF. The status
                // message is generated with code 2, the remote result is reported as -1, and the
                // method returns before any permission prompt.
                if (!result.isDesktopSwitch() || result.getSwitchState() == SettingFeature.SwitchState.OFF) {
                    final MirrorSettingStatusMessage statusMessage =
                            MirrorSettingStatusMessage.generateMessage(deviceId, 2);
                    MirrorLogger.debug(tag, "setting not open, send msg");
                    channelBinding.sendPacketWithOptions(new OutgoingPacket() {
                        @Override
                        public MessageSendCallback getTarget() {
                            return null;
                        }

                        @Override
                        public Packet getPacket() {
                            return LyraUtils.packetFromBytes(statusMessage);
                        }

                        @Override
                        public PacketTransferProgressCallback getProgressCallback() {
                            return null;
                        }

                        @Override
                        public int getClassType() {
                            return statusMessage.getClassType();
                        }
                    }, false, false);
                    // Runs right after queuing the status packet, without waiting for it to be
                    // delivered.
                    RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultByDevice(deviceId, -1);
                    return;
                }
            } else if (isPackageAllowed(deviceId)) {
                TrustedDeviceInfo info = LyraUtils.getTrustedDeviceInfo(deviceId);
                if (info != null) {
                    SettingSwitchResult result = MirrorSettingQuery.queryCastSwitch(deviceId, info.g(),
                            LyraUtils.displayName(info));
                    if (!result.isDesktopSwitch() || result.getSwitchState() == SettingFeature.SwitchState.OFF) {
                        MirrorLogger.debug(tag, "openMirrorScreenWithCheckPermission setting off");
                        FusionUtils.sendMessage(MirrorSettingStatusMessage.generateMessage(deviceId, 2), deviceId);
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultByDevice(deviceId, -1);
                        return;
                    }
                } else {
                    // Missing device info only logs; the launch is not blocked and goes on to the
                    // permission check.
                    MirrorLogger.info(tag, "openMirrorScreenWithCheckPermission info is null");
                }
            }
        }
        if (PermissionUtils.isNotDemoDevice() && !PermissionUtils.isPermissionGranted(permissionState)) {
            MirrorLogger.info(tag, "ready to start CheckPermissionActivity:" + deviceId + ", from " + from);
            // Captured by the callbacks below, which run after this method has returned.
            final boolean finalSkipSettingCheck = skipSettingCheck;
            ScreenPermissionRequestController.getInstance().requestPermission(deviceId, permissionScenes,
                    new ScreenPermissionRequestController.RequestCallback() {
                        @Override
                        public void onSuccess(int permission) {
                            openMirrorScreen(tag, deviceId, from, message.packageName, isMirrorCarFeatureEnabled,
                                    message.sessionId, message.width, message.height, message.backgroundMode,
                                    message.isSupportDisplayAdjust, message.theme);
                        }

                        // A cancel reports -1 only when the setting check ran; launches that
                        // skipped it get no report on cancel.
                        @Override
                        public void onCancel() {
                            if (!finalSkipSettingCheck) {
                                RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultByDevice(deviceId, -1);
                            }
                        }

                        @Override
                        public void onFailed(int errorCode) {
                            // On failure, launches that skipped the setting check get
                            // onSendAppTerminated and the rest get -1. Both cases record the error
                            // code with the tracker.
                            if (finalSkipSettingCheck) {
                                RelayAppLocalHelper.getInstance().onSendAppTerminated(deviceId);
                            } else {
                                RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultByDevice(deviceId, -1);
                            }
                            PointTracker.getInstance().moveToStep(32, "miplay错误", false,
                                    "Permission Denied" + errorCode);
                        }
                    });
            // The open goes on asynchronously in onSuccess, so falling through here would open the
            // screen without a grant.
            return;
        }
        openMirrorScreen(tag, deviceId, from, message.packageName, isMirrorCarFeatureEnabled, message.sessionId,
                message.width, message.height, message.backgroundMode, message.isSupportDisplayAdjust,
                message.theme);
    }

    public static void launchMirrorScreen(String tag, String deviceId, int from,
                                    boolean backgroundMode, boolean isSupportDisplayAdjust, String packageName) {
        // A background mode stored per device overrides the argument. For example, with
        // backgroundMode=true and a stored FALSE, the display opens in the foreground. The stored
        // value is removed only inside the creation callback, so it is used up by a single
        // successful open.
        final Boolean finalBackgroundLockMode = DisplayManagerImpl.getInstance().getBackgroundMode(deviceId);
        MirrorLogger.debug(tag, "latestBackgroundMode:" + finalBackgroundLockMode + ",packageName" + ":" + packageName);
        boolean isBackgroundMode = backgroundMode;
        if (finalBackgroundLockMode != null) {
            isBackgroundMode = finalBackgroundLockMode.booleanValue();
        }
        RecentAppsManager.getInstance().pullUpApp(packageName);
        // A final copy is needed because isBackgroundMode is reassigned above and the lambda
        // cannot capture it.
        final boolean finalBackground = isBackgroundMode;
        DisplayManagerImpl.getInstance().openDisplay(
                DisplayHelper.buildMirrorConfig(deviceId, isSupportDisplayAdjust)
                        .setBackgroundMode(isBackgroundMode).build(),
                deviceId, null, display -> {
                    // Runs once the display exists. It sends the screen id, port and config over
                    // p2p, takes audio focus only for a direct device that is not in background
                    // mode, and shows a notice for AppleCastHelper devices while a desktop is
                    // connected.
                    if (finalBackgroundLockMode != null) {
                        DisplayManagerImpl.getInstance().removeBackgroundMode(deviceId);
                    }
                    PointTracker.getInstance().moveToStep(32, "手机display创建完成", true, "");
                    FusionUtils.sendMessageByP2pWithChannel(
                            ScreenConfigurationChangedMessage.generateOnCreateMsg(deviceId,
                                    display.getScreenId(),
                                    display.getPort(),
                                    display.getConfig()), deviceId,
                            false);
                    if (FusionUtils.isDirectDevice(deviceId) && !finalBackground) {
                        AudioFocusProxy.getInstance()
                                .onMirrorShown();
                    }

                    if (AppleCastHelper.containsDevice(deviceId) && DeviceStatusGenerator.isDesktopConnected()) {
                        AppleCastHelper.showMacMirroringNotice(deviceId);
                    }
                });
        // Runs right after the open request, not after creation, and is skipped for devices
        // LyraUtils identifies by id.
        if (!LyraUtils.isAndroidPadCarById(deviceId)) {
            MiTrustSdkHelper.getInstance().checkRemoteDeviceStatusWhenStartMirrorDisplay(deviceId);
        }
    }

    public static void openMirrorScreen(String tag, String deviceId, int from, String packageName,
            boolean isMirrorCarFeatureEnabled, long sessionId, int width, int height,
            boolean backgroundMode, boolean isSupportDisplayAdjust, int theme) {
        MirrorLogger.debug(tag, "openMirrorScreenFrom " + from);
        // For from 7, the plain display opens only when the car feature is off and the terminal's
        // version is unsupported. It then opens with background mode off, display adjust off and a
        // null package. Otherwise, including whenever the car feature is on, the relay path opens
        // the app.
        if (from == 7) {
            if (!isMirrorCarFeatureEnabled
                    && !DeviceVersionUtils.isVersionSupported(
                    ConnectionManagerImpl.getInstance().findTerminalById(deviceId))) {
                launchMirrorScreen(tag, deviceId, from, false, false, null);
            } else {
                RelayAppLocalHelper.getInstance().openAppMirrorByRelay(deviceId, packageName, theme);
            }
        } else if (DeviceUtils2.alwaysSupported() && from == 6) {
            // With alwaysSupported and from 6, an app package still being sent to the device opens
            // through openAppMirror; otherwise it goes through the relay.
            if (RelayAppLocalHelper.getInstance().isSendingPackage(deviceId)) {
                RelayAppLocalHelper.getInstance().openAppMirror(deviceId, packageName, theme);
            } else {
                MirrorLogger.debug(tag, "not from sendApp.");
                RelayAppLocalHelper.getInstance().openAppMirrorByRelay(deviceId, packageName, theme);
            }
        } else if (app.lyra3.LyraManager.getInstance().getConnectedDevice() != null
                && isMirrorCarFeatureEnabled
                && (from == 8 || from == 9)) {
            // The subscreen opens on whatever terminal LyraManager reports as connected, not on
            // one looked up by deviceId.
            Terminal car = app.lyra3.LyraManager.getInstance().getConnectedDevice();
            MirrorLogger.info(tag, "launch display in subScreen for car");
            RelayAppLocalHelper.getInstance().launchAppSubscreen(car, packageName, sessionId, from, width,
                    height, isSupportDisplayAdjust, theme);
        } else {
            // All remaining origins, including 8 and 9 when no device is connected or the car
            // feature is off, open a plain mirror display.
            launchMirrorScreen(tag, deviceId, from, backgroundMode, isSupportDisplayAdjust, packageName);
        }
    }

}
