/*
 * Dispatches device status messages by type. A wake-up request triggers a wake-up through the main
 * service, and a lock state change toggles mirrored audio while display 0 is active.
 */
package app.message;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.Message;

import mirror.display.DisplayManagerImpl;

public class DeviceStatusProcessor implements MessageProcessor {

    @Override
    public boolean process(String from, Message message) {
        return processDeviceStatus(from, (DeviceStatusMessage) message);
    }

    public boolean processDeviceStatus(String from, DeviceStatusMessage msg) {
        switch (msg.type) {
            case DeviceStatusMessage.TYPE_REQUEST_WAKE_UP: // wake-up request
                // Only a true requestWakeUp acts, but the message counts as handled either way,
                // because the break leads to return true.
                if (msg.requestWakeUp) {
                    Mirror.getMainService().getDeviceStatusManager().requestWakeUp(false);
                }
                break;
            case DeviceStatusMessage.TYPE_PC_LOCK: // device lock state
                // Audio is enabled when the device is unlocked and muted when it is locked. If
                // display 0 is inactive, nothing changes and the message is still reported as
                // handled.
                if (DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                    DisplayManagerImpl.getInstance().updateMirrorAudioState(!msg.deviceLock);
                    return true;
                }
                break;
            default:
                return false;
        }
        return true;
    }

}
