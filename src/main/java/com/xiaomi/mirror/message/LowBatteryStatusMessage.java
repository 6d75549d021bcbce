/*
 * Carries whether to show a low-battery notification and the threshold for it. It is read from
 * ProtoLowBatteryStatus by parse, which builds a new instance from a buffer, and written by fill
 * onto a caller's builder; its class type is 55.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.LowBatteryStatus.ProtoLowBatteryStatus;

import java.nio.ByteBuffer;

public class LowBatteryStatusMessage implements Message {
    public boolean showNotification;
    /**
     * Copied as given; neither side checks the range.
     */
    public int lowBatteryThreshold;

    public LowBatteryStatusMessage() {
    }

    public static LowBatteryStatusMessage parse(ByteBuffer oData) throws InvalidProtocolBufferException {
        ProtoLowBatteryStatus proto = ProtoLowBatteryStatus.parseFrom(oData);
        LowBatteryStatusMessage message = new LowBatteryStatusMessage();
        message.showNotification = proto.getShowLowBatteryNotification();
        message.lowBatteryThreshold = proto.getLowBatteryThreshold();
        return message;
    }

    /**
     * Both fields are written unconditionally, so false and 0 are sent as values rather than
     * omitted.
     */
    public void fill(ProtoLowBatteryStatus.Builder protoBuilder) {
        protoBuilder.setShowLowBatteryNotification(showNotification)
                .setLowBatteryThreshold(lowBatteryThreshold);
    }

    @Override
    public int getClassType() {
        return 55;
    }

    @Override
    public String toString() {
        return "LowBatteryStatusMessage{" +
                "showNotification=" + showNotification +
                ", lowBatteryThreshold='" + lowBatteryThreshold + '\'' +
                '}';
    }
}
