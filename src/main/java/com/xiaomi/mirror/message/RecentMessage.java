/*
 * Carries a list of recent files as a ClipDataMessage; parse decodes it from a ProtoRecent, and
 * fill places a clip data builder into a ProtoRecent builder.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.Clipdata;
import com.xiaomi.mirror.message.proto.SyncRecent;

import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;

public class RecentMessage implements Message, Recyclable {
    public ClipDataMessage files;

    public static RecentMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
        RecentMessage msg = MessageFactory.obtain(RecentMessage.class);
        msg.files = ClipDataMessage.parse(SyncRecent.ProtoRecent.parseFrom(data).getFiles());
        return msg;
    }

    public void fill(SyncRecent.ProtoRecent.Builder builder, Clipdata.ProtoClipData.Builder filesBuilder) {
        // Whatever filesBuilder holds at this call is built into builder here, so later edits to
        // filesBuilder are not seen.
        builder.setFiles(filesBuilder);
    }

    @Override
    public int getClassType() {
        return 43;
    }

    @Override
    public void onRecycle() {
        files = null;
    }

    @Override
    public String toString() {
        return "RecentMessage{" +
                "files=" + files +
                '}';
    }
}
