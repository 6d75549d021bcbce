/*
 * Holds a command type and an optional payload and turns them into a protobuf HIDReport whose only
 * set field is that command.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.message.proto.HidReport;

public class HidCommendMessage extends HidMessage implements Recyclable {
    private ByteString data;
    private HidReport.HIDReport.HIDCommand.Type type;

    /**
     * Builds a new report on each call. type must be set, since generated protobuf setters throw
     * NullPointerException on null, and a null or empty payload leaves the data field unset.
     */
    public HidReport.HIDReport fill() {
        HidReport.HIDReport.HIDCommand.Builder commandBuilder = HidReport.HIDReport.HIDCommand.newBuilder();
        commandBuilder.setType(this.type);
        if (this.data != null && !this.data.isEmpty()) {
            commandBuilder.setData(this.data);
        }
        HidReport.HIDReport.Builder reportBuilder = HidReport.HIDReport.newBuilder();
        reportBuilder.setCommand(commandBuilder);
        return reportBuilder.build();
    }

    public HidReport.HIDReport.HIDCommand.Type getType() {
        return this.type;
    }

    public void onRecycle() {
    }

    public void setData(ByteString data) {
        this.data = data;
    }

    public void setType(HidReport.HIDReport.HIDCommand.Type type) {
        this.type = type;
    }

    public String toString() {
        return "HidCommendMessage{type=" + this.type + '}';
    }
}
