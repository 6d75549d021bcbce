/*
 * Sends a list of DeviceHistoryLog entries as the repeated devices field of ProtoDeviceHistory and
 * rebuilds the list on receipt. Each entry converts itself through its own parse and fill, so this
 * class only loops over the entries and keeps their order.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.connection.HistoryTerminalManager.DeviceHistoryLog;
import com.xiaomi.mirror.message.proto.DeviceHistory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DeviceHistoryMessage implements Message {
    /**
     * Starts empty and is never replaced, so parse and fill can add or iterate without a null
     * check.
     */
    public List<DeviceHistoryLog> logs = new ArrayList<>();

    /**
     * Carries this device's connection history to the peers.
     */
    public static DeviceHistoryMessage generateDeviceHistoryMessage(List<DeviceHistoryLog> logs) {
        DeviceHistoryMessage message = new DeviceHistoryMessage();
        // addAll copies the element references into this message's own list; later changes to the
        // caller's list do not reach it, but the log objects are shared. A null list throws
        // NullPointerException.
        message.logs.addAll(logs);
        return message;
    }

    public static DeviceHistoryMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        DeviceHistory.ProtoDeviceHistory proto = DeviceHistory.ProtoDeviceHistory.parseFrom(byteBuffer);
        DeviceHistoryMessage message = new DeviceHistoryMessage();
        // An empty devices field yields an empty logs list, not null.
        for (DeviceHistory.ProtoDeviceHistory.Device device : proto.getDevicesList()) {
            message.logs.add(DeviceHistoryLog.parse(device));
        }
        return message;
    }

    public void fill(DeviceHistory.ProtoDeviceHistory.Builder builder) {
        for (DeviceHistoryLog log : logs) {
            // A fresh builder per entry keeps one log's fields from carrying into the next device.
            DeviceHistory.ProtoDeviceHistory.Device.Builder device = DeviceHistory.ProtoDeviceHistory.Device.newBuilder();
            log.fill(device);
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
