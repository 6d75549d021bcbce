/*
 * Carries a screen id and a port for a session, converted to and from the MirrorPort protobuf.
 * parse decodes a ByteBuffer into a new instance, and fill writes the same three fields into a
 * builder.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.MirrorPort;

import java.nio.ByteBuffer;

public class MirrorPortMessage implements SessionMessage {
    /**
     * Settable so a sender can give the message an id. MessageManagerImpl's send assigns a random
     * id when it is 0.
     */
    private long mSessionId;
    public int mScreenId;
    public int mPort;

    public static MirrorPortMessage parse(ByteBuffer bb) throws InvalidProtocolBufferException {
        MirrorPort.ProtoMirrorPort proto = MirrorPort.ProtoMirrorPort.parseFrom(bb);
        MirrorPortMessage msg = new MirrorPortMessage();
        msg.mSessionId = proto.getSessionId();
        msg.mPort = proto.getPort();
        msg.mScreenId = proto.getScreenId();
        return msg;
    }

    public void fill(MirrorPort.ProtoMirrorPort.Builder builder) {
        builder.setSessionId(mSessionId)
                .setPort(mPort)
                .setScreenId(mScreenId);
    }

    @Override
    public long getSessionId() {
        return mSessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        mSessionId = sessionId;
    }


    @Override
    public String toString() {
        return "MirrorPortMessage{" +
                "mSessionId=" + mSessionId +
                ", mScreenId=" + mScreenId +
                ", mPort=" + mPort +
                '}';
    }
}
