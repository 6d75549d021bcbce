/*
 * Collects the pointers of one Android touch MotionEvent as TouchInput entries and packs them into
 * the touch-screen branch of a HIDReport. parse appends one entry per pointer, with scaled
 * coordinates and a state flag; fill walks the list in order. The list grows with every parse or
 * addTouchInput call and is emptied only by onRecycle, so a reused message must be recycled before
 * the next parse, or the old pointers are sent again.
 */
package com.xiaomi.mirror.message;

import android.view.MotionEvent;

import com.xiaomi.mirror.message.proto.HidReport.HIDReport;

import java.util.ArrayList;
import java.util.List;

public class HidTouchScreenMessage extends HidMessage implements Recyclable {
    /**
     * Bit values for TouchInput.flag. parse only assigns NONE, MOVE, DOWN or UP; INRANGE and
     * PRIMARY are left for callers that build inputs by hand.
     */
    public final static int NONE = 0x0;
    public final static int MOVE = 0x1;
    public final static int DOWN = 0x2;
    public final static int UP = 0x4;    // 手指从屏幕离开
    public final static int INRANGE = 0x8;
    public final static int PRIMARY = 0x10;

    private List<TouchInput> touchInputs = new ArrayList<>();

    /**
     * One pointer: its scaled coordinates, its state flag and the pointer id from the MotionEvent,
     * which stays the same for a finger while it is down.
     */
    public static class TouchInput {
        public float x;
        public float y;
        public int flag = 0;
        public int contact_id = 0;

        @Override
        public String toString() {
            return "TouchInput{" +
                    "x=" + x +
                    ", y=" + y +
                    ", flag=" + flag +
                    ", contact_id=" + contact_id +
                    '}';
        }
    }

    /**
     * Raw coordinates are divided by touch_scale_x and touch_scale_y; for example, x 1080 with
     * scale 2 gives 540. Since the result is float, a scale of 0 yields infinite or NaN
     * coordinates rather than an exception.
     */
    public static void parse(MotionEvent ev, HidTouchScreenMessage msg, int touch_scale_x, int touch_scale_y) {
        // flag for pointers other than the one at the action index
        int def_action = NONE;
        // The unmasked action is matched here, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // only at action index 0, and the POINTER_2 and POINTER_3 constants cover indices 1 and 2.
        // Pointers other than the acting one then get MOVE during these changes, and DOWN or UP
        // only for a plain ACTION_DOWN or ACTION_UP.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_2_UP:
            case MotionEvent.ACTION_POINTER_3_DOWN:
            case MotionEvent.ACTION_POINTER_3_UP:
                def_action = MOVE;
                break;
            case MotionEvent.ACTION_DOWN:
                def_action = DOWN;
                break;
            case MotionEvent.ACTION_UP:
                def_action = UP;
                break;
        }

        int index = ev.getActionIndex();
        int action = ev.getActionMasked();
        int p_count = ev.getPointerCount();
        if (p_count > 0) {
            for (int i = 0; i < p_count; i++) {
                TouchInput input = new TouchInput();

                input.x = ev.getX(i) / touch_scale_x;
                input.y = ev.getY(i) / touch_scale_y;
                input.contact_id = ev.getPointerId(i);
                // Only the pointer at the action index takes its flag from the masked action. For
                // example, when a second finger lands as pointer 1, it gets DOWN while pointer 0
                // gets MOVE from def_action.
                if (index == i) {
                    switch (action) {
                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_DOWN:
                            input.flag = DOWN;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            input.flag = MOVE;
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_UP:
                            input.flag = UP;
                            break;
                        case MotionEvent.ACTION_POINTER_2_DOWN:
                            input.flag = DOWN;
                            break;
                        case MotionEvent.ACTION_POINTER_2_UP:
                            input.flag = UP;
                            break;
                        case MotionEvent.ACTION_POINTER_3_DOWN:
                            input.flag = DOWN;
                            break;
                        case MotionEvent.ACTION_POINTER_3_UP:
                            input.flag = UP;
                            break;
                        default:
                            input.flag = NONE;
                            break;
                    }
                } else {
                    input.flag = def_action;
                }
                msg.addTouchInput(input);
            }
        }
    }

    public void addTouchInput(TouchInput input) {
        touchInputs.add(input); // 多触点
    }

    @Override
    public HIDReport fill() {
        // Entries are emitted in list order, which for a parsed event is the MotionEvent
        // pointer-index order.
        HIDReport.HIDTouchScreen.Builder touchInputs = HIDReport.HIDTouchScreen.newBuilder(); // 多触点
        for (TouchInput input : this.touchInputs) {
            HIDReport.HIDTouchScreen.TouchInput.Builder touchInputBuilder = HIDReport.HIDTouchScreen.TouchInput.newBuilder();
            touchInputBuilder.setX(input.x);
            touchInputBuilder.setY(input.y);
            touchInputBuilder.setFlag(input.flag);
            touchInputBuilder.setContactId(input.contact_id);
            touchInputs.addInputs(touchInputBuilder);
        }
        HIDReport.Builder builder = HIDReport.newBuilder();
        builder.setTouchScreen(touchInputs.build());
        return builder.build();
    }

    @Override
    public void onRecycle() {
        touchInputs.clear(); // 多触点
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        for (TouchInput input : touchInputs) {
            result.append(input.toString());
        }
        return result.toString();
    }
}
