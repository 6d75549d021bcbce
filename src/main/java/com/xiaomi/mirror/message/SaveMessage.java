/*
 * Wraps clip data and a screen id in a session-tagged save request. generateSaveMessage gives each
 * new message a random session id, and parse rebuilds the clip data through ClipDataMessage.parse.
 * fill takes a ready clip-data builder from the caller rather than converting the data field
 * itself.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.Clipdata;
import com.xiaomi.mirror.message.proto.Save;

import java.nio.ByteBuffer;

import app.mirror.util.RandomUtils;

public class SaveMessage implements SessionMessage {

    public ClipDataMessage data;
    public int screenId;

    public static SaveMessage generateSaveMessage(ClipDataMessage data, int screenId) {
        SaveMessage message = new SaveMessage();
        message.data = data;
        message.screenId = screenId;
        message.sessionId = RandomUtils.nextRandomLong();
        return message;
    }

    public static SaveMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        Save.ProtoSave proto = Save.ProtoSave.parseFrom(buffer);
        SaveMessage saveMessage = new SaveMessage();
        saveMessage.sessionId = proto.getSessionId();
        saveMessage.data = ClipDataMessage.parse(proto.getData());
        saveMessage.screenId = proto.getScreenId();
        return saveMessage;
    }

    /**
     * The caller must pass a clip-data builder already filled from data, since this method never
     * reads the data field.
     */
    public void fill(Save.ProtoSave.Builder protoSave, Clipdata.ProtoClipData.Builder clipDataBuilder) {
        protoSave.setSessionId(getSessionId()).setData(clipDataBuilder).setScreenId(screenId);
    }

    @Override
    public int getClassType() {
        return 40;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Package-private unlike the other fields; read and written through the SessionMessage
     * accessors.
     */
    long sessionId;

    @NonNull
    @Override
    public String toString() {
        return "save{" +
                "data=" + data +
                ", screenId=" + screenId +
                '}';
    }
}
