/*
 * Converts drag-and-drop events between an int action code plus plain fields and the protobuf
 * ProtoDrag message. parse decodes a buffer into an instance taken from MessageFactory.obtain and
 * maps each wire enum to a local constant. fill does the reverse, but takes the clip data as a
 * builder the caller has already prepared rather than reading the clipData field. toString picks
 * which fields to print by action, and onRecycle clears the payload fields for the next use of the
 * instance.
 */
package com.xiaomi.mirror.message;

import androidx.annotation.NonNull;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.message.proto.Clipdata;
import com.xiaomi.mirror.message.proto.Drag;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DragMessage implements SessionMessage, Recyclable {
    public static final int ACTION_UNKNOWN = -1;
    public static final int ACTION_START = 0;
    public static final int ACTION_ENTER = 1;
    public static final int ACTION_EXIT = 2;
    public static final int ACTION_MOVE = 3;
    public static final int ACTION_DROP = 4;
    public static final int ACTION_CANCEL = 5;
    public static final int ACTION_FINISH = 6;
    public static final int ACTION_SHADOW = 7;
    public static final int ACTION_ACCEPTABLE = 8;
    public static final int ACTION_CLEAN = 9;

    /**
     * One of the ACTION_* codes; any other int is kept as it stands and written as its raw number
     * by fill.
     */
    public int action;
    long sessionId;
    public int screenId;
    public int x;
    public int y;
    /**
     * Set by parse only; fill ignores it and uses the clipDataBuilder argument instead.
     */
    public ClipDataMessage clipData;
    /**
     * Null means no shadow is sent; after parse it is never null, because protobuf returns an
     * empty ByteString for an absent bytes field.
     */
    public ByteString shadow;
    public boolean acceptable;

    /**
     * The local and wire names match except ACTION_EXIT, which is sent as LEAVE. The caller must
     * fill clipDataBuilder first, because setData takes the builder as it is at this call.
     */
    public void fill(Drag.ProtoDrag.Builder builder, Clipdata.ProtoClipData.Builder clipDataBuilder) {
        Drag.ProtoDrag.Action pbAction;
        switch (action) {
            case ACTION_START:
                pbAction = Drag.ProtoDrag.Action.START;
                break;
            case ACTION_ENTER:
                pbAction = Drag.ProtoDrag.Action.ENTER;
                break;
            case ACTION_EXIT:
                pbAction = Drag.ProtoDrag.Action.LEAVE;
                break;
            case ACTION_MOVE:
                pbAction = Drag.ProtoDrag.Action.MOVE;
                break;
            case ACTION_CANCEL:
                pbAction = Drag.ProtoDrag.Action.CANCEL;
                break;
            case ACTION_FINISH:
                pbAction = Drag.ProtoDrag.Action.FINISH;
                break;
            case ACTION_DROP:
                pbAction = Drag.ProtoDrag.Action.DROP;
                break;
            case ACTION_SHADOW:
                pbAction = Drag.ProtoDrag.Action.SHADOW;
                break;
            case ACTION_ACCEPTABLE:
                pbAction = Drag.ProtoDrag.Action.ACCEPTABLE;
                break;
            case ACTION_CLEAN:
                pbAction = Drag.ProtoDrag.Action.CLEAN;
                break;
            // Any code outside 0..9, ACTION_UNKNOWN included, maps to UNRECOGNIZED and is written
            // as its raw value, since the enum setter rejects UNRECOGNIZED.
            default:
                pbAction = Drag.ProtoDrag.Action.UNRECOGNIZED;
        }
        builder.setSessionId(getSessionId())
                .setActionValue(pbAction == Drag.ProtoDrag.Action.UNRECOGNIZED ? action : pbAction.getNumber())
                .setScreenId(screenId)
                .setX(x)
                .setY(y)
                .setData(clipDataBuilder)
                .setAcceptable(acceptable);
        // Protobuf setters reject null, so the shadow field is left unset when there is none.
        if (shadow != null) {
            builder.setShadow(shadow);
        }
    }

    @Override
    public int getClassType() {
        // Fixed type tag for this class; the other messages here return 30, 50 and 44.
        return 24;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    /**
     * Unlike fill, this does not keep an unknown action number: a wire value with no enum case
     * comes back as UNRECOGNIZED and becomes ACTION_UNKNOWN. For example, 42 sent by fill is read
     * back as -1.
     */
    public static DragMessage parse(ByteBuffer buffer) throws IOException {
        Drag.ProtoDrag drag = Drag.ProtoDrag.parseFrom(buffer);
        DragMessage message = MessageFactory.obtain(DragMessage.class);
        switch (drag.getAction()) {
            case START:
                message.action = ACTION_START;
                break;
            case ENTER:
                message.action = ACTION_ENTER;
                break;
            case LEAVE:
                message.action = ACTION_EXIT;
                break;
            case MOVE:
                message.action = ACTION_MOVE;
                break;
            case CANCEL:
                message.action = ACTION_CANCEL;
                break;
            case FINISH:
                message.action = ACTION_FINISH;
                break;
            case DROP:
                message.action = ACTION_DROP;
                break;
            case SHADOW:
                message.action = ACTION_SHADOW;
                break;
            case ACCEPTABLE:
                message.action = ACTION_ACCEPTABLE;
                break;
            case CLEAN:
                message.action = ACTION_CLEAN;
                break;
            case UNRECOGNIZED:
            default:
                message.action = ACTION_UNKNOWN;
                break;
        }
        message.sessionId = drag.getSessionId();
        message.screenId = drag.getScreenId();
        message.x = drag.getX();
        message.y = drag.getY();
        // The nested clip data is decoded at once, so a parsed message always has a non-null
        // clipData.
        message.clipData = ClipDataMessage.parse(drag.getData());
        message.shadow = drag.getShadow();
        message.acceptable = drag.getAcceptable();
        return message;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("drag").append("{");
        sb.append("sessionId=").append(sessionId).append(", ");
        sb.append("action=").append(actionToString(action)).append(", ");
        // ACCEPTABLE prints only the flag, and SHADOW prints nothing after the action, leaving a
        // trailing separator. For example, sessionId 5 with SHADOW gives "drag{sessionId=5,
        // action=SHADOW, }". Every other action prints screen and position, plus data when
        // present.
        switch (action) {
            case ACTION_ACCEPTABLE:
                sb.append("accept=").append(acceptable);
                break;
            case ACTION_SHADOW:
                break;
            default:
                sb.append("screenId=").append(screenId).append(", ");
                sb.append("x=").append(x).append(", ");
                sb.append("y=").append(y);
                if (clipData != null) {
                    sb.append(", ");
                    sb.append("data=").append(clipData);
                }
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Codes outside the constants print as their number, so ACTION_UNKNOWN shows as "-1".
     */
    public static String actionToString(int action) {
        switch (action) {
            case ACTION_START:
                return "START";
            case ACTION_ENTER:
                return "ENTER";
            case ACTION_EXIT:
                return "EXIT";
            case ACTION_MOVE:
                return "MOVE";
            case ACTION_DROP:
                return "DROP";
            case ACTION_CANCEL:
                return "CANCEL";
            case ACTION_FINISH:
                return "FINISH";
            case ACTION_SHADOW:
                return "SHADOW";
            case ACTION_ACCEPTABLE:
                return "ACCEPTABLE";
            case ACTION_CLEAN:
                return "CLEAN";
            default:
                return Integer.toString(action);
        }
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void onRecycle() {
        setSessionId(0);
        screenId = 0;
        x = 0;
        y = 0;
        clipData = null;
        shadow = null;
        acceptable = false;
    }
}
