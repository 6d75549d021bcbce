/*
 * Applies changes to the connectivity, privacy, relay and share-launcher switches to the app's
 * mirroring, Lyra cast and business components. Nothing runs until TrustedDeviceManager has a
 * local device. The service-on path sends a heartbeat, reports the switch as on and, on pads,
 * schedules a reconnect to trusted pad and car devices. The service-off and revoke-privacy paths
 * share one teardown sequence. Revoke-privacy additionally clears pinned apps on pads and wipes
 * user data. Relay and share-launcher toggles end in resetSwitchState. Unlisted actions fall
 * through the switch and do nothing.
 */
package receivers;

import networking.TrustedDeviceManager;

import app.lyra.ConnectHelper;

import car.cast.CarCastServer;
import car.cast.DeviceInfoCache;

import pkg.PackageUtil;

import app.sharing.ShareLyraMessageProcessor;
import app.sharing.ShareIdmMessageProcessor;

import settings.SubScreenCloser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.relay.MirrorDesktopHelper;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;

import pinapp.PinAppManager;

import business.BusinessManager;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.MirrorUtils;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;

public class SettingsSwitchStateReceiver extends BroadcastReceiver {
    /**
     * Resets the Lyra channel with flag false, then refreshes PackageUtil state. The user-switch
     * path in MainReceiver passes true instead.
     */
    public static void resetSwitchState() {
        LyraUtils.resetChannelAndNotify("SettingsSwitchStateReceiver-onSettingsChanged", false);
        PackageUtil.refreshState();
    }

    /**
     * Posts to the main handler with a 2000 ms delay. The device map is read when the runnable
     * runs, not when it is scheduled, so later cache changes are seen.
     */
    public final void reconnectTrustedDevices() {
        Mirror.getApp().getMainHandler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        DeviceInfoCache.getInstance().getDeviceInfoMap().entrySet()
                                .stream()
                                .forEach(
                                        entry -> {
                                            TrustedDeviceInfo trustDeviceInfo = entry.getValue();
                                            // Null entries are skipped. connectCarFromPad is
                                            // called only for ids that LyraUtils identifies as an
                                            // Android pad or car.
                                            if (trustDeviceInfo != null
                                                    && LyraUtils.isAndroidPadCarById(
                                                    trustDeviceInfo.e())) {
                                                ConnectHelper.getInstance()
                                                        .connectCarFromPad(trustDeviceInfo.e());
                                            }
                                        });
                    }
                },
                2000L);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no local trusted device every action is ignored, including a null action.
        if (TrustedDeviceManager.getInstance(Mirror.getApp()).getLocalDevice() == null) {
            MirrorLogger.error3("SettingsSwitchStateReceiver", "localDeviceInfo is null");
            return;
        }
        String action = intent.getAction();
        MirrorLogger.debug3("SettingsSwitchStateReceiver", "MirrorSwitchReceiver action ="
                + action);
        if (action == null) {
            return;
        }
        switch (action) {
            // The heartbeat and the switch-on update come first. Pad device-list refresh and the
            // delayed reconnect follow, then the device status notification. Lyra registration and
            // business start happen last and only when Lyra is available.
            case "com.drariro.service.connectivity.CONNECTION_SERVICE_CHANGED_ON": {
                MirrorUtils.sendHeartbeatMessage();
                MirrorUtils.onSettingsSwitchChanged(true);

                if (DeviceUtils2.isPad()) {
                    MirrorDesktopHelper.getInstance().updateDeviceList();
                    reconnectTrustedDevices();
                }
                LyraUtils.notifyDevicesStatus(true);
                LyraManager lyraManager = LyraManager.getInstance();
                if (lyraManager != null && lyraManager.isAvailable()) {
                    lyraManager.getCastServer().registerLyraInfo(true);
                    BusinessManager.getInstance().initAndStart();
                }
                break;
            }
            case "com.drariro.service.interconnection.REVOKE_PRIVACY":
            // Both actions share this teardown. The REVOKE_PRIVACY checks below add its extra
            // steps.
            case "com.drariro.service.connectivity.CONNECTION_SERVICE_CHANGED_OFF": {
                MirrorController mirrorController = MirrorController.getInstance();
                // Both the controller and its list may be null, and each is checked before clear.
                if (mirrorController != null && mirrorController.getShowMirrorBeans() != null) {
                    mirrorController.getShowMirrorBeans().clear();
                }
                MirrorUtils.sendHeartbeatMessage();
                MirrorUtils.onSettingsSwitchChanged(false);
                if (DeviceUtils2.isPad()) {
                    SinkViewController.getInstance().dismissDesktopSinkWindow();
                    MirrorDesktopHelper.getInstance().updateDeviceList();
                    // Pinned apps are cleared only on pads and only for a privacy revoke.
                    if (action.equals("com.drariro.service.interconnection.REVOKE_PRIVACY")) {
                        PinAppManager.getInstance().clearPinnedApps(context);
                    }
                } else {
                    SubScreenCloser.getInstance().close();
                    SinkViewController.getInstance().dismissPhoneMainMirrorActivity(null, "connection switch off");
                }
                // Channels are closed before disconnectMirror. This lyraManager is reused for
                // unregistration further down.
                LyraManager lyraManager = LyraManager.getInstance();
                if (lyraManager != null && lyraManager.isAvailable()) {
                    CarCastServer carCastServer = lyraManager.getCastServer();
                    if (carCastServer != null) {
                        carCastServer.closeAllChannels();
                    }
                }
                MirrorUtils.disconnectMirror();

                // This refresh runs for every device type, after the disconnect.
                MirrorDesktopHelper.getInstance().updateDeviceList();
                LyraUtils.notifyDevicesStatus(false);

                // Availability and the cast server are checked again before unregistering, because
                // state may have changed during the teardown above.
                if (lyraManager != null && lyraManager.isAvailable()
                        && lyraManager.getCastServer() != null) {
                    lyraManager.getCastServer().unregisterLyraInfo();
                }

                ShareLyraMessageProcessor.getInstance().exitShareInternal(true, true, true);
                ShareIdmMessageProcessor.getInstance().sendShareExit();

                // Business components stop after the share sessions are exited.
                BusinessManager.getInstance().stopAndUninit();

                // Revoking privacy wipes the app's user data
                if ((DeviceUtils2.isNotPad() || DeviceUtils2.isPad()) && action.equals("com.drariro.service.interconnection.REVOKE_PRIVACY")) {
                    // The wipe is posted 200 ms later on the main handler, so it runs only after
                    // every teardown call above has been made on this path.
                    Mirror.getApp().getMainHandler().postDelayed(
                            () -> {
                                Mirror.getApp().getActivityManager().clearApplicationUserData();
                            },
                            200L);
                } else if ("com.drariro.service.connectivity.CONNECTION_SERVICE_CHANGED_OFF".equals(action) && DeviceUtils2.isPad()) {
                    try {
                        // Any exception here, including a NullPointerException from a missing
                        // manager or local device, is logged and swallowed. The broadcast is sent
                        // only for a non-empty id.
                        String deviceId = LyraManager.getInstance().getLocalDevice().getId();
                        if (!TextUtils.isEmpty(deviceId)) {
                            MirrorUtils.sendMirrorDevicesBroadcast(Mirror.getApp(), deviceId, 2);
                        }
                    } catch (Exception e) {
                        MirrorLogger.debug3("SettingsSwitchStateReceiver", "getDeviceId error:" + e);
                    }
                }
                break;
            }
            case "com.drariro.service.connectivity.SHARE_LAUNCHER_STATE_CHANGED_ON":
            // Turning either switch on only sends a heartbeat and resets switch state.
            case "com.drariro.service.connectivity.RELAY_APP_STATE_CHANGED_ON": {
                MirrorUtils.sendHeartbeatMessage();
                resetSwitchState();
                break;
            }
            case "com.drariro.service.connectivity.RELAY_APP_STATE_CHANGED_OFF": {
                MirrorUtils.sendHeartbeatMessage();
                // Relay-off handling runs before the reset.
                MirrorUtils.onRelayAppSwitchOff();
                resetSwitchState();
                break;
            }
            case "com.drariro.service.connectivity.SHARE_LAUNCHER_STATE_CHANGED_OFF": {
                MirrorUtils.sendHeartbeatMessage();
                // The sub screen and the phone mirror activity are closed before the reset.
                SubScreenCloser.getInstance().close();
                SinkViewController.getInstance().dismissPhoneMainMirrorActivity(null, "mirror switch off");
                resetSwitchState();
                break;
            }
        }
    }
}
