/*
 * Converts mouse events between their protobuf form and an Android-side model of action,
 * coordinates, scroll axes, held buttons and modifier meta state. parse decodes the proto state
 * bitmask through ProtoMouseMeta, maps the proto action onto the int action constants, and turns
 * wheel steps into axis values clamped to [-1, 1]. fill runs the reverse mapping into a builder.
 * parse takes its instance from MessageFactory, and onRecycle resets the fields it covers before
 * the instance is reused.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.view.KeyEvent;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.Mouse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

public class MouseMessage implements SessionMessage, Recyclable {

    /**
     * Per-step axis direction for each wheel action, indexed 0 forward, 1 backward, 2 left and 3
     * right, as parse picks them. Each row is multiplied by the proto scroll delta, so a forward
     * delta of 30 gives yAxis 0.3.
     */
    public static final float[][] WHEEL_VECTOR = { // deltaX, deltaY.
            {0.0f, 0.01f}, // forward
            {0.0f, -0.01f}, // backward
            {-0.01f, 0.0f}, //left
            {0.01f, 0.0f} // right
    };

    /**
     * Int action codes used in the action field. UNKNOWN also serves as the zero value when parse
     * builds the buttons and metaInfo masks.
     */
    public static final int UNKNOWN = 0;
    public static final int LEFT_DOWN = 1;
    public static final int LEFT_UP = 2;
    public static final int MOVE = 3;
    public static final int RIGHT_DOWN = 4;
    public static final int RIGHT_UP = 5;
    public static final int SCROLL = 6;
    public static final int HOVER_MOVE = 7;

    public int action;
    long eventTime;
    long sessionId;
    public int x;
    public int y;
    public float xAxis;
    public float yAxis;
    public int screenId;
    public int buttons;
    public int metaInfo;


    @IntDef({
            LEFT_DOWN,
            LEFT_UP,
            MOVE,
            HOVER_MOVE,
            RIGHT_DOWN,
            RIGHT_UP,
            SCROLL
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface MouseAction {

    }

    /**
     * Bit layout of the proto state field: bits 0 and 1 are held mouse buttons, bits 2 and 3 are
     * Windows modifiers, and bits 4 to 6 are Mac modifiers. Each static helper tests one bit of
     * proto.getState().
     */
    public interface ProtoMouseMeta {

        int LEFT_HOLD = 1;
        int RIGHT_HOLD = 1 << 1;

        // WIN meta
        int WIN_CTRL_HOLD = 1 << 2;
        int WIN_SHIFT_HOLD = 1 << 3;

        // MAC meta
        int MAC_SHIFT_HOLD = 1 << 4;
        int MAC_CTRL_HOLD = 1 << 5;
        int MAC_COMMAND_HOLD = 1 << 6;

        static boolean isLeftHeld(Mouse.ProtoMouse proto) {
            return (proto.getState() & LEFT_HOLD) != 0;
        }

        static boolean isRightHeld(Mouse.ProtoMouse proto) {
            return (proto.getState() & RIGHT_HOLD) != 0;
        }

        static boolean isWinCtrlOn(Mouse.ProtoMouse proto) {
            return (proto.getState() & WIN_CTRL_HOLD) != 0;
        };

        static boolean isWinShiftOn(Mouse.ProtoMouse proto) {
            return (proto.getState() & WIN_SHIFT_HOLD) != 0;
        };

        static boolean isMacCommandOn(Mouse.ProtoMouse proto) {
            return (proto.getState() & MAC_COMMAND_HOLD) != 0;
        };

        static boolean isMacCtrlOn(Mouse.ProtoMouse proto) {
            return (proto.getState() & MAC_CTRL_HOLD) != 0;
        };

        static boolean isMacShiftOn(Mouse.ProtoMouse proto) {
            return (proto.getState() & MAC_SHIFT_HOLD) != 0;
        };

    }

    /**
     * Gives the label that toString prints. UNKNOWN and any value outside the seven actions print
     * as unrecognized.
     */
    public static String getActionString(int action) {
        switch (action) {
            case LEFT_DOWN:
                return "down";
            case LEFT_UP:
                return "up";
            case RIGHT_DOWN:
                return "right_down";
            case RIGHT_UP:
                return "right_up";
            case MOVE:
                return "move";
            case SCROLL:
                return "scroll";
            case HOVER_MOVE:
                return "hover_move";
            default:
                return "unrecognized";
        }
    }

    public static MouseMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        Mouse.ProtoMouse mouse = Mouse.ProtoMouse.parseFrom(buffer);
        MouseMessage msg = MessageFactory.obtain(MouseMessage.class);
        // Left held contributes 1 (LEFT_DOWN, which equals LEFT_HOLD) and right held contributes
        // RIGHT_HOLD (2), so buttons mirrors the proto's low two bits: state 3 gives buttons 3.
        msg.buttons = (ProtoMouseMeta.isLeftHeld(mouse) ? LEFT_DOWN : UNKNOWN) |
                (ProtoMouseMeta.isRightHeld(mouse) ? ProtoMouseMeta.RIGHT_HOLD : UNKNOWN);
        float[] vector = null;
        // Inside this switch the case labels are constants of the proto Action enum, not this
        // class's int fields. A double click is reported as a plain left down, and an unmatched
        // action leaves action unassigned by this switch.
        switch (mouse.getAction()) {
            case LEFT_DOWN:
            case LEFT_DOUBLECLICK:
                msg.action = LEFT_DOWN;
                break;
            case LEFT_UP:
                msg.action = LEFT_UP;
                break;
            case RIGHT_UP:
                msg.action = RIGHT_UP;
                break;
            case RIGHT_DOWN:
                msg.action = RIGHT_DOWN;
                break;
            case MOVE:
                // A move with no button held becomes HOVER_MOVE, and a move with either button
                // held becomes MOVE.
                msg.action = msg.buttons == UNKNOWN ? HOVER_MOVE : MOVE;
                break;
            case WHEEL_FORWARD:
                msg.action = SCROLL;
                vector = WHEEL_VECTOR[0];
                break;
            case WHEEL_BACKWARD:
                msg.action = SCROLL;
                vector = WHEEL_VECTOR[1];
                break;
            case WHEEL_LEFT:
                msg.action = SCROLL;
                vector = WHEEL_VECTOR[2];
                break;
            case WHEEL_RIGHT:
                msg.action = SCROLL;
                vector = WHEEL_VECTOR[3];
                break;
            default:
                break;
        }

        msg.sessionId = mouse.getSessionId();
        msg.eventTime = mouse.getEventTime();
        msg.screenId = mouse.getScreenId();
        // Shift and Ctrl are set from either the Windows bit or the Mac bit, while Command maps to
        // META_META_ON. For example, state 9 (left held plus Windows shift) gives buttons 1 and
        // metaInfo META_SHIFT_ON.
        msg.metaInfo = (ProtoMouseMeta.isMacShiftOn(mouse) || ProtoMouseMeta.isWinShiftOn(mouse) ? KeyEvent.META_SHIFT_ON : UNKNOWN) |
                (ProtoMouseMeta.isMacCommandOn(mouse) ? KeyEvent.META_META_ON : UNKNOWN) |
                (ProtoMouseMeta.isMacCtrlOn(mouse) || ProtoMouseMeta.isWinCtrlOn(mouse) ? KeyEvent.META_CTRL_ON : UNKNOWN);
        msg.x = mouse.getX();
        msg.y = mouse.getY();
        // Only wheel actions set vector, so the axes are written only for scrolls. Each axis is
        // clamped to [-1, 1]: a forward delta of 250 gives 2.5, which is stored as 1.0.
        if (vector != null) {
            msg.xAxis = vector[0] * mouse.getScrollDelta();
            if (msg.xAxis >= 1.0f) {
                msg.xAxis = 1.0f;
            } else if (msg.xAxis <= -1.0f) {
                msg.xAxis = -1.0f;
            }
            msg.yAxis = vector[1] * mouse.getScrollDelta();
            if (msg.yAxis >= 1.0f) {
                msg.yAxis = 1.0f;
            } else if (msg.yAxis <= -1.0f) {
                msg.yAxis = -1.0f;
            }
        }

        return msg;
    }

    /**
     * state is 1 only for MOVE, marking the left button as held during a drag. It is 0 for every
     * other action, whatever the buttons field holds.
     */
    public void fill(Mouse.ProtoMouse.Builder builder) {
        Mouse.ProtoMouse.Action protoAction;
        int state = UNKNOWN;
        switch (action) {
            case LEFT_DOWN:
                protoAction = Mouse.ProtoMouse.Action.LEFT_DOWN;
                break;
            case LEFT_UP:
                protoAction = Mouse.ProtoMouse.Action.LEFT_UP;
                break;
            case RIGHT_UP:
                protoAction = Mouse.ProtoMouse.Action.RIGHT_UP;
                break;
            case RIGHT_DOWN:
                protoAction = Mouse.ProtoMouse.Action.RIGHT_DOWN;
                break;
            case MOVE:
                protoAction = Mouse.ProtoMouse.Action.MOVE;
                state = 1; // left key is pressed when draging.
                break;
            case HOVER_MOVE:
                protoAction = Mouse.ProtoMouse.Action.MOVE;
                break;
            case SCROLL:
                // A vertical scroll wins when both axes are nonzero. The delta is the axis
                // magnitude times 1000, truncated, so yAxis -0.25 gives WHEEL_BACKWARD with delta
                // 250. When both axes are zero, protoAction is UNRECOGNIZED and no delta is set.
                if (Math.abs(yAxis) > 0) {
                    protoAction = yAxis < 0 ? Mouse.ProtoMouse.Action.WHEEL_BACKWARD : Mouse.ProtoMouse.Action.WHEEL_FORWARD;
                    builder.setScrollDelta((int) Math.abs(yAxis * 1000));
                } else if (Math.abs(xAxis) > 0) {
                    protoAction = xAxis < 0 ? Mouse.ProtoMouse.Action.WHEEL_LEFT : Mouse.ProtoMouse.Action.WHEEL_RIGHT;
                    builder.setScrollDelta((int) Math.abs(xAxis * 1000));
                } else {
                    protoAction = Mouse.ProtoMouse.Action.UNRECOGNIZED;
                }
                break;
            default:
                protoAction = Mouse.ProtoMouse.Action.UNRECOGNIZED;
        }

        builder.setSessionId(sessionId)
                .setEventTime(eventTime)
                .setScreenId(screenId)
                .setState(state)
                .setAction(protoAction)
                .setX(x)
                .setY(y);
    }

    @Override
    public int getClassType() {
        return 19;
    }

    public long getEventTime() {
        return eventTime;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    /**
     * Zeroes session, time, screen, meta, buttons, action and coordinates, so a reused instance
     * does not carry these values over from the previous event.
     */
    @Override
    public void onRecycle() {
        setSessionId(0);
        eventTime = 0;
        screenId = 0;
        metaInfo = 0;
        buttons = 0;
        action = 0;
        x = 0;
        y = 0;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Meta, buttons and the scroll axes appear only when they apply, which keeps hover and move
     * logs short.
     */
    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mouse{");
        sb.append("sessionId=").append(sessionId);
        sb.append(", ");
        sb.append("eventTime=").append(eventTime);
        sb.append(", ");
        sb.append("screenId=").append(screenId);
        if (metaInfo != 0) {
            sb.append(", ").append("meta=").append(metaInfo);
        }
        // This prints buttons only when any are held.
        if (buttons != 0) {
            sb.append(", ").append("buttons=").append(buttons);
        }
        sb.append(", ").append("action=").append(getActionString(action));
        sb.append(", ").append("x=").append(x);
        sb.append(", ").append("y=").append(y);
        if (action == SCROLL) {
            sb.append(", ").append("axis=").append("{").append(xAxis).append(", ").append(yAxis).append("}");

        }
        sb.append("}");
        return sb.toString();
    }
}
