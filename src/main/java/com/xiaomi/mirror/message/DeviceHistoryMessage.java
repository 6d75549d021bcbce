package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.connection.HistoryTerminalManager.DeviceHistoryLog;
import com.xiaomi.mirror.message.proto.DeviceHistory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DeviceHistoryMessage implements Message {
    public List<DeviceHistoryLog> logs = new ArrayList<>();

    /**
     * Carries this device's connection history to the peers.
     */
    public static DeviceHistoryMessage generateDeviceHistoryMessage(List<DeviceHistoryLog> logs) {
        DeviceHistoryMessage message = new DeviceHistoryMessage();
        message.logs.addAll(logs);
        return message;
    }

    public static DeviceHistoryMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        DeviceHistory.ProtoDeviceHistory proto = DeviceHistory.ProtoDeviceHistory.parseFrom(byteBuffer);
        DeviceHistoryMessage message = new DeviceHistoryMessage();
        for (DeviceHistory.ProtoDeviceHistory.Device device : proto.getDevicesList()) {
            message.logs.add(DeviceHistoryLog.parse(device));
        }
        return message;
    }

    /**
     * A platform other than "AndroidPhone" or "AndroidPad" goes out as WINDOWS, as parse reads it.
     */
    public void fill(DeviceHistory.ProtoDeviceHistory.Builder builder) {
        for (DeviceHistoryLog log : logs) {
            DeviceHistory.ProtoDeviceHistory.Platform platform = DeviceHistory.ProtoDeviceHistory.Platform.WINDOWS;
            if ("AndroidPhone".equals(log.platform)) {
                platform = DeviceHistory.ProtoDeviceHistory.Platform.ANDROID_PHONE;
            } else if ("AndroidPad".equals(log.platform)) {
                platform = DeviceHistory.ProtoDeviceHistory.Platform.ANDROID_PAD;
            }
            DeviceHistory.ProtoDeviceHistory.Device.Builder device = DeviceHistory.ProtoDeviceHistory.Device.newBuilder()
                    .setPlatform(platform)
                    .setLastConnectTime(log.connectTime);
            if (log.id != null) {
                device.setId(log.id);
            }
            if (log.name != null) {
                device.setName(log.name);
            }
            if (log.manufacturer != null) {
                device.setManufacturer(log.manufacturer);
            }
            builder.addDevices(device);
        }
    }

    public int getClassType() {
        return 51;
    }

    public String toString() {
        return "DeviceHistoryMessage{logs=" + logs + "}";
    }
}
