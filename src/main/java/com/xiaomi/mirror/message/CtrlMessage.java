/*
 * Carries a control command's type and value between the Ctrl.CtrlCommand protobuf and two int
 * fields; parse and fill copy the same pair in opposite directions.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.Ctrl;

import java.nio.ByteBuffer;

public class CtrlMessage implements Message {
    public int ctrlType;
    public int value;

    public static CtrlMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        Ctrl.CtrlCommand command = Ctrl.CtrlCommand.parseFrom(byteBuffer);
        CtrlMessage ctrlMessage = new CtrlMessage();
        // getTypeValue keeps the raw enum number, so a type this side does not know survives a
        // parse and fill round trip unchanged.
        ctrlMessage.ctrlType = command.getTypeValue();
        ctrlMessage.value = command.getValue();
        return ctrlMessage;
    }

    /**
     * The stored int is written as the raw enum number before sending.
     */
    public void fill(Ctrl.CtrlCommand.Builder builder) {
        builder.setTypeValue(this.ctrlType);
        builder.setValue(this.value);
    }

    public String toString() {
        return "CtrlMessage{ctrlType=" + this.ctrlType + ", value=" + this.value + "}";
    }
}
