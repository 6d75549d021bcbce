/*
 * Builds a type 4 status message for screen 0 that carries the security and call-state flags, and
 * hands it to FusionUtils to broadcast, passing firstConnect along.
 */
package app.synergy4;

import com.xiaomi.mirror.message.DeviceStatusMessage;

import app.mirror.util.FusionUtils;

public abstract class DeviceStatusHelper {

    public static DeviceStatusMessage createStatusMessage() {
        DeviceStatusMessage msg = new DeviceStatusMessage();
        msg.type = 4;
        return msg;
    }

    static public void sendDeviceStatus(boolean securityEnter, boolean callStateEnter, boolean firstConnect) {
        DeviceStatusMessage status = createStatusMessage();
        status.screenId = 0;
        status.securityEnter = securityEnter;
        status.callStateEnter = callStateEnter;
        FusionUtils.broadcastDeviceStatus(status, firstConnect);
    }
}
