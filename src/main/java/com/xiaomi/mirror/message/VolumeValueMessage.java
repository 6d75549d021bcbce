/*
 * Wraps a single integer volume value read from or written to a protobuf VolumeValue message;
 * parse and fill copy it unchanged, with no range check.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.VolumeValueOuterClass;

import java.nio.ByteBuffer;

public class VolumeValueMessage implements Message {
    public int value;

    public static VolumeValueMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        VolumeValueOuterClass.VolumeValue volume = VolumeValueOuterClass.VolumeValue.parseFrom(buffer);

        VolumeValueMessage msg = new VolumeValueMessage();

        msg.value = volume.getValue();

        return msg;
    }

    /**
     * Sets only value and leaves building the message to the caller.
     */
    public void fill(VolumeValueOuterClass.VolumeValue.Builder builder) {
        builder.setValue(value);
    }

    @NonNull
    @Override
    public String toString() {
        return "VolumeValueMessage{" +
                "value=" + value +
                '}';
    }
}
