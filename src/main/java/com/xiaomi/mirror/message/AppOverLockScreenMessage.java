/*
 * Carries one lock-screen status number between the ProtoAppOverLockScreen protobuf and a plain
 * field. parse reads the raw enum number from a buffer, and fill writes it back into a builder.
 * Because both use the numeric accessors, a number the enum does not name is kept as it is.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.AppOverLockscreen;

import java.nio.ByteBuffer;

public class AppOverLockScreenMessage implements Message{

    /**
     * Expected values for status; parse does not check against them, so other numbers can appear.
     */
    public static int STATUS_ON = 0;
    public static int STATUS_OFF = 1;

    public int status;

    public static AppOverLockScreenMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        AppOverLockscreen.ProtoAppOverLockScreen protoLockScreen = AppOverLockscreen.ProtoAppOverLockScreen.parseFrom(buffer);
        AppOverLockScreenMessage lockScreenMessage = new AppOverLockScreenMessage();
        lockScreenMessage.status = protoLockScreen.getOccStatusValue();
        return lockScreenMessage;
    }

    public void fill(AppOverLockscreen.ProtoAppOverLockScreen.Builder protoLockScreen) {
        protoLockScreen.setOccStatusValue(status);
    }

    @Override
    @NonNull
    public String toString() {
        return "AppOverLockScreenMessage{" +
                "status=" + status +
                '}';
    }
}
