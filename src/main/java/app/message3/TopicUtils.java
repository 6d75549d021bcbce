/*
 * Sends this device's status through LyraManager as the status's own byte form with message flags
 * 1. The send is skipped when the status is null or Lyra is missing or not initialized.
 */
package app.message3;

import app.lyra3.LyraManager;

import com.xiaomi.continuity.messagecenter.MessageData;
import com.xiaomi.continuity.messagecenter.MessageOptions;
import com.xiaomi.mirror.MirrorLogger;

public abstract class TopicUtils {

    public static void sendDeviceStatusUpdate(DeviceStatus2 deviceStatus) {
        var lyra = LyraManager.getInstance();
        if (deviceStatus == null || lyra == null || !lyra.isInitialized()) {
            MirrorLogger.debug3("TopicUtils", "device status is null or lyra not init.");
            return;
        }
        MirrorLogger.debug3("TopicUtils", "update DeviceStatus=" + deviceStatus);
        MessageOptions options = new MessageOptions();
        options.setFlags(1);
        MessageData data = new MessageData();
        data.setPayload(deviceStatus.toBytes());
        lyra.sendMessage(options, data, true, null);
    }
}
