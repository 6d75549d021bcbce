/*
 * Carries a control state's type and value between the Ctrl.CtrlState protobuf and two int fields;
 * parse and fill copy the same pair in opposite directions.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.Ctrl;

import java.nio.ByteBuffer;

public class CtrlStateMessage implements Message {
    public int ctrlType;
    public int value;

    public static CtrlStateMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        Ctrl.CtrlState state = Ctrl.CtrlState.parseFrom(byteBuffer);
        CtrlStateMessage ctrlStateMessage = new CtrlStateMessage();
        // Reading the raw number instead of the enum keeps types this side does not know, so they
        // are written back unchanged by fill.
        ctrlStateMessage.ctrlType = state.getTypeValue();
        ctrlStateMessage.value = state.getValue();
        return ctrlStateMessage;
    }

    /**
     * The int type is written back as the raw enum number.
     */
    public void fill(Ctrl.CtrlState.Builder builder) {
        builder.setTypeValue(this.ctrlType);
        builder.setValue(this.value);
    }

    public String toString() {
        return "CtrlStateMessage{ctrlType=" + this.ctrlType + ", value=" + this.value + "}";
    }
}
