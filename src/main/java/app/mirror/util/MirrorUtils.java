/*
 * Static entry points that tear down or pause mirroring, send a heartbeat status message, react to
 * the settings switch, and broadcast device and connection changes. Disconnect and pause both stop
 * the remote relay first and then close sub-screens depending on whether the device is a pad.
 * Disconnect also closes the main display, while pause leaves it open and closes nothing more when
 * screen mirroring is enabled. The device broadcasts converge on sendMirrorDeviceChangedBroadcast,
 * which sends its intent with a permission; the status broadcast is sent without one.
 */
package app.mirror.util;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.continuity.messagecenter.MessageData;
import com.xiaomi.continuity.messagecenter.MessageOptions;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.sink.SinkViewController;

import idm.IdmNotifyServiceManager;
import app.message3.DeviceStatus2;
import app.message3.DeviceStatusGenerator;
import app.lyra3.LyraManager;
import settings.SubScreenCloser;

public abstract class MirrorUtils {
    public static void disconnectMirror() {
        RelayAppRemoteHelper.getInstance().stopRelay();
        // isPad and isNotPad are checked separately, so if neither is true only the main display
        // is closed.
        if (DeviceUtils2.isPad()) {
            SubScreenCloser.getInstance().closeAllSubScreens();
        } else if (DeviceUtils2.isNotPad()) {
            SinkViewController.getInstance().dismissPhoneSubScreenActivity("connection switch off");
        }
        SubScreenCloser.getInstance().closeMainDisplay();
    }

    /**
     * The relay-app switch went off: the top app is no longer offered and the peer's relay icon
     * goes.
     */
    public static void onRelayAppSwitchOff() {
        RelayAppLocalHelper.getInstance().stopTopAppListener();
        RelayAppRemoteHelper.getInstance().stopRelay();
    }

    public static void pauseMirror() {
        RelayAppRemoteHelper.getInstance().stopRelay();
        // With screen mirroring enabled, only the relay is stopped; otherwise a pad closes all
        // sub-screens and another device dismisses the relay sink window.
        if (DeviceUtils2.isPad()) {
            if (!DragDropUtils.isScreenMirrorEnabled()) {
                SubScreenCloser.getInstance().closeAllSubScreens();
            }
        } else if (!DragDropUtils.isScreenMirrorEnabled()) {
            SubScreenCloser.getInstance().dismissRelaySinkWindow();
        }
    }

    public static void sendHeartbeatMessage() {
        LyraManager instance =  LyraManager.getInstance();
        // The heartbeat is silently skipped when the Lyra manager is missing or unavailable.
        if (instance == null || !instance.isAvailable()) {
            return;
        }
        DeviceStatus2 createDeviceStatus = DeviceStatusGenerator.createDeviceStatus();
        MessageOptions extra = new MessageOptions();
        extra.setFlags(1);
        MessageData data = new MessageData();
        // The payload is the serialized device status; the attachment is an empty array rather
        // than null.
        data.setPayload(createDeviceStatus.toBytes());
        data.setAttachment(new byte[0]);
        instance.sendMessage(extra, data, true, null);
    }

    public static void onSettingsSwitchChanged(boolean enabled) {
        // Switch changes arriving before the main service exists are dropped without logging.
        if (Mirror.getMainService() == null) {
            return;
        }
        MirrorLogger.debug3("MainUtils", "settingsSwitchChange " + enabled);
        IdmNotifyServiceManager.getInstance().updateServiceEnabled();
        // The same enabled value goes to both pad and PC hand-off.
        ConnectionHelper.getInstance().onLocalPadHandOffChanged(enabled);
        ConnectionHelper.getInstance().onLocalPcHandOffChanged(enabled);
    }

    public static void sendMirrorDevicesBroadcast(Context context, String deviceId, int state) {
        MirrorLogger.debug3("MainUtils", "sendMirrorDevicesBroadcast-> state:" + state + " " + deviceId);
        String resolveDisplayName = ConnectionManagerImpl.getInstance().resolveDisplayName(deviceId);
        sendMirrorDevicesBroadcastWithInfo(context, deviceId, resolveDisplayName, state);
    }

    /**
     * Brand and platform are looked up from the display name resolved from deviceId, and that name is
     * also sent as the device id.
     */
    public static void sendMirrorDevicesBroadcastWithInfo(Context context, String deviceId, String displayName, int state) {
        MirrorLogger.debug3("MainUtils", "sendMirrorDevicesBroadcast-> state:" + state + " " + deviceId);
        String resolveDisplayName = ConnectionManagerImpl.getInstance().resolveDisplayName(deviceId);
        sendMirrorDeviceChangedBroadcast(context, resolveDisplayName, FusionUtils.getDeviceBrand(resolveDisplayName), FusionUtils.getPlatformName(resolveDisplayName), state);
    }

    public static void sendMirrorDeviceBroadcast(Context context, Terminal terminal, int state) {
        // terminal must be non-null; its id, manufacturer and platform are used as given, without
        // resolving a display name.
        sendMirrorDeviceChangedBroadcast(context, terminal.getTerminalId(), terminal.getManufacturer(), terminal.getPlatform(), state);
    }

    public static void sendMirrorDeviceChangedBroadcast(Context context, String deviceId, String manufacturer, String platform, int state) {
        MirrorLogger.debug3("MainUtils", "sendMirrorDeviceBroadcast-> state:" + state + " " + deviceId);
        Intent intent = new Intent("miui.intent.action.MIRROR_DEVICE_CHANGED");
        // A null deviceId sends only the device_state extra.
        if (deviceId != null) {
            MirrorLogger.debug3("MainUtils", "setting ACTION_MIRROR_DEVICE_CHANGED values");
            intent.putExtra("device_id", deviceId);
            intent.putExtra("device_manufacturer", manufacturer);
            intent.putExtra("device_platform", platform);
        }
        intent.putExtra("device_state", state);
        // Only receivers holding this permission get the broadcast.
        context.sendBroadcast(intent, "com.xiaomi.mirror.permission.MIRROR_DEVICE_CHANGED");
    }

    public static void sendMirrorStatusBroadcast(Context context, int connectType, boolean connected) {
        MirrorLogger.debug3("MainUtils", "sendMirrorStatusBroadcast:" + connected + " " + connectType);
        Intent intent = new Intent("miui.intent.action.MIRROR_STATE_CHANGED");
        intent.putExtra("connect_state", connected);
        intent.putExtra("connect_type", connectType);
        // Sent without a permission, so any receiver for the action gets it.
        context.sendBroadcast(intent);
    }
}
