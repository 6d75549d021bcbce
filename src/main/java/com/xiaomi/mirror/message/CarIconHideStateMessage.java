/*
 * Moves a hide flag and a reason string between the CarIconHideState protobuf and plain fields.
 * parse reads both from a buffer, and fill writes both into a builder.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.CarIconHide;

import java.nio.ByteBuffer;

public class CarIconHideStateMessage implements Message{


    public boolean hide_state;
    
    public String hide_reason;

    public static CarIconHideStateMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        CarIconHide.CarIconHideState protoLockScreen = CarIconHide.CarIconHideState.parseFrom(buffer);
        CarIconHideStateMessage carIconHideMessage = new CarIconHideStateMessage();
        carIconHideMessage.hide_state = protoLockScreen.getHideState();
        carIconHideMessage.hide_reason = protoLockScreen.getHideReason();
        return carIconHideMessage;
    }

    /**
     * hide_reason must not be null here, because generated protobuf setters reject null. parse
     * always supplies a string, since protobuf string getters return "" when the field is unset.
     */
    public void fill(CarIconHide.CarIconHideState.Builder protoLockScreen) {
        protoLockScreen.setHideState(hide_state);
        protoLockScreen.setHideReason(hide_reason);
    }

    @Override
    @NonNull
    public String toString() {
        return "CarIconHideStateMessage{" +
                "hide_reason = " + hide_reason +
                "hide_state = " + hide_state +
                '}';
    }
}
