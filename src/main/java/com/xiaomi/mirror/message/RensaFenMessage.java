/*
 * Holds the port, task id and file count of a ProtoRensaFen message. parse builds a new instance
 * from a ByteBuffer, fill writes it back into a builder, and getClassType reports 33 as its type
 * code.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.MiDrop;

import java.nio.ByteBuffer;

/**
 * Carrier for ProtoRensaFen. parse and fill copy the same three fields, so a field added to one must
 * be added to the other.
 */
public class RensaFenMessage implements Message {
    public int port;
    public int taskId;
    public int fileCount;

    /**
     * Bytes that do not parse throw InvalidProtocolBufferException to the caller, and no message
     * is built.
     */
    public static RensaFenMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        MiDrop.ProtoRensaFen pb = MiDrop.ProtoRensaFen.parseFrom(byteBuffer);
        RensaFenMessage msg = new RensaFenMessage();
        msg.port = pb.getPort();
        msg.taskId = pb.getTaskId();
        msg.fileCount = pb.getFileCount();
        return msg;
    }

    public void fill(MiDrop.ProtoRensaFen.Builder builder) {
        builder.setPort(port)
                .setTaskId(taskId)
                .setFileCount(fileCount);
    }

    @Override
    public int getClassType() {
        // A constant per class; the cache manager's addMessage calls in MessageManagerImpl receive
        // this value as the message's class type.
        return 33;
    }

    @Override
    @NonNull
    public String toString() {
        return "rensafen{" +
                "port=" + port +
                ", taskId=" + taskId +
                ", count=" + fileCount +
                '}';
    }
}
