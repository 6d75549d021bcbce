/*
 * Mirrors the ProtoInputState protobuf. parse decodes a buffer into a new instance field by field,
 * and fill copies the same six fields back onto a caller's builder, so the two are inverses. Class
 * type 22 identifies it among Message types.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.Inputstate.ProtoInputState;

import java.nio.ByteBuffer;

public class InputStateMessage implements Message {
    public int screenId; 
    public boolean inputting; 
    public boolean isImePassiveHidden; 
    public boolean isImeShown;
    public int x; 
    public int y; 

    @Override
    public int getClassType() {
        return 22;
    }

    /**
     * A malformed buffer throws InvalidProtocolBufferException before any message is created.
     * Fields absent from the data read as the getters' defaults, 0 or false.
     */
    public static InputStateMessage parse(ByteBuffer oData) throws InvalidProtocolBufferException {
        ProtoInputState proto = ProtoInputState.parseFrom(oData);
        InputStateMessage message = new InputStateMessage();
        message.screenId = proto.getScreenId();
        message.inputting = proto.getInputting();
        message.x = proto.getX();
        message.y = proto.getY();
        message.isImePassiveHidden = proto.getIsImePassiveHidden();
        message.isImeShown = proto.getIsImeShown();

        return message;
    }

    /**
     * Every field is set unconditionally, so zero and false values are written rather than
     * skipped.
     */
    public void fill(ProtoInputState.Builder protoBuilder) {
        protoBuilder.setScreenId(screenId)
                .setInputting(inputting)
                .setX(x)
                .setY(y)
                .setIsImePassiveHidden(isImePassiveHidden)
                .setIsImeShown(isImeShown);
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("inputState{");
        builder.append("screenId=").append(screenId);
        builder.append(", inputting=").append(inputting);
        builder.append(", isImePassiveHidden=").append(isImePassiveHidden);
        builder.append(", isImeShown=").append(isImeShown);
        builder.append(", x=").append(x);
        builder.append(", y=").append(y);
        builder.append("}");
        return builder.toString();
    }

}
