package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.DeviceHistory;

import java.nio.ByteBuffer;

public class DeviceHistoryMessage implements Message {
    /**
     * The payload is parsed only so malformed bytes fail. No field is kept and fill writes
     * nothing, so every instance is empty.
     */
    public static DeviceHistoryMessage parse(ByteBuffer byteBuffer) {
        DeviceHistory.ProtoDeviceHistory.parseFrom(byteBuffer);
        return new DeviceHistoryMessage();
    }

    public void fill(DeviceHistory.ProtoDeviceHistory.Builder builder) {
    }

    public int getClassType() {
        return 51;
    }

    public String toString() {
        return "DeviceHistoryMessage{}";
    }
}
