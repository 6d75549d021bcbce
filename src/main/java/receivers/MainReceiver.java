/*
 * Reacts to system and app broadcasts by action, and ignores any other action after logging it. A
 * device-name edit refreshes the local terminal's name and re-sends device info to peers. A user
 * switch stops mirroring for non-owner users and restarts discovery for the owner. Two screen
 * actions remove the virtual display of a given device. Provisioning or OTA completion re-syncs
 * state with the connectivity-service setting. Only the device-name and Lyra registration work is
 * wrapped in a task passed to Mirror.runNamedTask; all other steps run directly in onReceive.
 */
package receivers;

import settings.SubScreenCloser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.MirrorUtils;
import app.mirror.util.MultiUserUtils;
import app.mirror.util.NotificationUtils;

import app.common.SettingsUtils;

import app.synergy4.DeviceInfoHelper;

import business.BaseBusiness;
import business.BusinessManager;

import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.relay.MirrorDesktopHelper;
import com.xiaomi.mirror.relay.MirrorDisplayHelper;
import com.xiaomi.mirror.sink.SinkViewController;

import java.util.function.Consumer;

public class MainReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MirrorLogger.debug3("MainReceiver", "MainReceiver action ="
                + action);
        if ("com.miui.action.edit_device_name".equals(action)) {
            // The name is refreshed before any device info goes out. Info is sent only when
            // ConnectionHelper reports another connected device, and then to every terminal
            // matched by ANY_TERMINAL.
            Mirror.runNamedTask("MS-onReceive", () -> {
                ConnectionManagerImpl.getInstance().getLocalTerminal().refreshDeviceName();
                if (ConnectionHelper.getInstance().hasOtherConnectedDevice()) {
                    ConnectionManagerImpl.getInstance().forEachTerminal(ConnectionManagerImpl.ANY_TERMINAL,
                            (Consumer<Terminal>) terminal ->
                                    DeviceInfoHelper.getInstance().sendDeviceInfo(Mirror.getApp(), terminal));
                }
            });
        } else if (TextUtils.equals(action, MultiUserUtils.ACTION_USER_SWITCHED)) {
            // A missing extra yields USER_NULL, which is then compared with USER_OWNER like any
            // other id.
            final int userId = intent.getIntExtra(MultiUserUtils.EXTRA_USER_HANDLE, MultiUserUtils.USER_NULL);
            // The heartbeat and the channel reset (flag true) run on every user switch, before the
            // owner check.
            MirrorUtils.sendHeartbeatMessage();
            LyraUtils.resetChannelAndNotify("INTENT_ACTION_USER_SWITCHED", true);
            // Only the owner user keeps mirroring running
            if (userId != MultiUserUtils.USER_OWNER) {
                // Pads also refresh the desktop device list and dismiss the desktop sink window
                // before the sub screen is closed and the mirror is disconnected.
                if (DeviceUtils2.isPad()) {
                    MirrorDesktopHelper.getInstance().updateDeviceList();
                    SinkViewController.getInstance().dismissDesktopSinkWindow();
                }
                SubScreenCloser.getInstance().close();
                MirrorUtils.disconnectMirror();
                LyraUtils.notifyDevicesStatus(false);
            } else {
                // For the owner, discovery restarts and peers are told that devices are available
                // again.
                ConnectionManagerImpl.getInstance().restartDiscovery();
                LyraUtils.notifyDevicesStatus(true);
            }
        }
        else if ("action_screen_record_warning".equals(action)) {
            String deviceId = intent.getStringExtra("deviceId");
            // An empty or missing device id leaves every display untouched.
            if (!TextUtils.isEmpty(deviceId)) {
                MirrorDisplayHelper.getInstance().removeDisplay(deviceId);
            }
        } else if ("action_screen_mirroring".equals(action)) {
            String deviceId = intent.getStringExtra("deviceId");
            // An empty or missing device id skips display removal, the disconnect and the
            // notification refresh.
            if (!TextUtils.isEmpty(deviceId)) {
                MirrorDisplayHelper.getInstance().removeDisplay(deviceId);
                // The status reporter may be absent. The disconnect is then skipped, but notifications
                // are still refreshed.
                BaseBusiness notificationService = Mirror.getApp().getStatusReporter();
                if (notificationService != null) {
                    notificationService.disconnectDevicesP2pAndWlan();
                }
                NotificationUtils.refreshNotifications();
            }
        } else if ("android.provision.action.PROVISION_COMPLETE".equals(action) || "android.ota.action.OTA_COMPLETE".equals(action)) {
            MirrorLogger.debug3("MainReceiver", "provision or ota complete， update switch status");
            // The setting is read once. It gates Lyra registration and business start, and it is
            // also passed to onSettingsSwitchChanged.
            boolean enabled = SettingsUtils.isConnectivityServiceEnabled();
            if (enabled) {
                LyraManager lyraManager = LyraManager.getInstance();
                if (lyraManager != null && lyraManager.isAvailable()) {
                    // Only the Lyra info registration is handed to the named task. initAndStart is
                    // called directly after the hand-off, not inside the task.
                    Mirror.runNamedTask("ACTION_PROVISION_COMPLETE_BROADCAST", new Runnable() {
                        @Override
                        public void run() {
                            lyraManager.getCastServer().registerLyraInfo(true);
                        }
                    });
                    BusinessManager.getInstance().initAndStart();
                }
            }
            // These two calls run whether or not the service is enabled or Lyra is available.
            MirrorUtils.onSettingsSwitchChanged(enabled);
            MirrorUtils.sendHeartbeatMessage();
        }
    }
}
