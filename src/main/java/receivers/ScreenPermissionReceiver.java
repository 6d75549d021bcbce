/*
 * Relays a change in the screen permission to the remote device it concerns. Only
 * device-permission-change broadcasts for the screen permission are handled, and only when
 * PermissionUtils reports a non-demo device. The new state and the target device id are packed
 * into a ScreenPermissionMessage and sent over P2P to that same id.
 */
package receivers;

import app.permission.PermissionUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.ScreenPermissionMessage;

import app.mirror.util.FusionUtils;

public class ScreenPermissionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MirrorLogger.debug3("ScreenPermissionReceiver", "ScreenPermission changed!");
        if ("miui.intent.action.DEVICE_PERMISSIONS_CHANGED".equals(intent.getAction())) {
            String permissionName = intent.getStringExtra("permission");
            MirrorLogger.debug3("ScreenPermissionReceiver", "permissionName : " + permissionName);
            if ("com.miui.permission.SCREEN".equals(permissionName) && PermissionUtils.isNotDemoDevice()) {
                // When the broadcast carries no state extra, 3 is used.
                int permissionState = intent.getIntExtra("currentState",
                        3);
                String targetDeviceId = intent.getStringExtra("deviceUniqueName");
                // Without a target id there is nowhere to send the message, so the receiver logs
                // the problem and stops.
                if (TextUtils.isEmpty(targetDeviceId)) {
                    MirrorLogger.debug3("ScreenPermissionReceiver", "device id empty!");
                    return;
                }
                ScreenPermissionMessage screenPermissionMessage = new ScreenPermissionMessage();
                screenPermissionMessage.permissionState = permissionState;
                screenPermissionMessage.deviceId = targetDeviceId;
                // The message goes to the same device id it names.
                FusionUtils.sendMessageByP2pWithChannel(screenPermissionMessage, targetDeviceId, false);
            }
        }
    }
}
