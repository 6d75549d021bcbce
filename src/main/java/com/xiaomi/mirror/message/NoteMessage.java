/*
 * Models a note exchange on a session: one side requests a file choice or a photo, and the other
 * answers ready with clip data, cancel or finish. The factory methods build outgoing messages with
 * sessionId left at 0, to be set later through setSessionId. parse decodes incoming protos,
 * including the nested clip data, and fill writes action and type back through the proto enums.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.Clipdata;
import com.xiaomi.mirror.message.proto.Note;

import java.nio.ByteBuffer;

public class NoteMessage implements SessionMessage {

    /**
     * Type and action codes. 0 is also an int field's default, so a message holds TYPE_CHOOSE_FILE
     * and ACTION_REQUEST when nothing sets those fields.
     */
    public static final int TYPE_CHOOSE_FILE = 0;
    public static final int TYPE_TAKE_PHOTO = 1;

    public static final int ACTION_REQUEST = 0;
    public static final int ACTION_READY = 1;
    public static final int ACTION_CANCEL = 2;
    public static final int ACTION_FINISH = 3;

    public int action;
    public ClipDataMessage data;
    public int screenId;
    public int type;
    long sessionId;

    /**
     * Cancel and request messages carry no clip data, so data stays null, which toString prints as
     * null.
     */
    public static NoteMessage generateCancelNoteMessage(int screen, int type) {
        NoteMessage noteMessage = new NoteMessage();
        noteMessage.action = ACTION_CANCEL;
        noteMessage.screenId = screen;
        noteMessage.type = type;
        return noteMessage;
    }

    public static NoteMessage generateReadyNoteMessage(int screenId, int type, ClipDataMessage data) {
        NoteMessage noteMessage = new NoteMessage();
        noteMessage.action = ACTION_READY;
        noteMessage.screenId = screenId;
        noteMessage.type = type;
        noteMessage.data = data;
        return noteMessage;
    }

    public static NoteMessage generateRequestNoteMessage(int screenId, int type) {
        NoteMessage noteMessage = new NoteMessage();
        noteMessage.action = ACTION_REQUEST;
        noteMessage.screenId = screenId;
        noteMessage.type = type;
        return noteMessage;
    }

    public static NoteMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        Note.ProtoNote proto = Note.ProtoNote.parseFrom(buffer);
        NoteMessage noteMessage = new NoteMessage();
        noteMessage.setSessionId(proto.getSessionId());
        noteMessage.screenId = proto.getScreenId();
        // Proto enum values map one to one onto the int codes. An unrecognized action or type
        // leaves the field at 0, which reads as ACTION_REQUEST or TYPE_CHOOSE_FILE.
        switch (proto.getAction()) {
            case REQUEST:
                noteMessage.action = ACTION_REQUEST;
                break;
            case CANCEL:
                noteMessage.action = ACTION_CANCEL;
                break;
            case READY:
                noteMessage.action = ACTION_READY;
                break;
            case FINISH:
                noteMessage.action = ACTION_FINISH;
                break;
            default:
                break;
        }
        switch (proto.getType()) {
            case CHOOSE_FILE:
                noteMessage.type = TYPE_CHOOSE_FILE;
                break;
            case TAKE_PHOTO:
                noteMessage.type = TYPE_TAKE_PHOTO;
                break;
            default:
                break;
        }
        // data is filled from the nested proto on every parse, whatever the action.
        noteMessage.data = ClipDataMessage.parse(proto.getData());
        return noteMessage;
    }

    @Override
    public int getClassType() {
        return 42;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    @Override
    public String toString() {
        // data is printed through its own toString, or as null when it is absent.
        return "noteMessage{" +
                "session=" + getSessionId() +
                ", screen=" + screenId +
                ", type=" + type +
                ", action=" + action +
                ", data=" + (data == null ? null : data.toString()) +
                "}";
    }

    /**
     * Writes session, screen, action and type, and leaves action or type unset on the builder when
     * the int value matches no code. The clip data comes from dataBuilder, which the caller
     * prepares; this method never reads the data field.
     */
    public void fill(Note.ProtoNote.Builder builder, Clipdata.ProtoClipData.Builder dataBuilder) {
        builder.setSessionId(getSessionId())
                .setScreenId(screenId);
        switch (action) {
            case ACTION_REQUEST:
                builder.setAction(Note.ProtoNote.Action.REQUEST);
                break;
            case ACTION_FINISH:
                builder.setAction(Note.ProtoNote.Action.FINISH);
                break;
            case ACTION_CANCEL:
                builder.setAction(Note.ProtoNote.Action.CANCEL);
                break;
            case ACTION_READY:
                builder.setAction(Note.ProtoNote.Action.READY);
                break;
            default:
                break;
        }

        switch (type) {
            case TYPE_CHOOSE_FILE:
                builder.setType(Note.ProtoNote.Type.CHOOSE_FILE);
                break;
            case TYPE_TAKE_PHOTO:
                builder.setType(Note.ProtoNote.Type.TAKE_PHOTO);
                break;
            default:
                break;
        }

        builder.setData(dataBuilder);
    }
}
