/*
 * Carries one mouse event (button bits, position and scroll amounts) and packs it into the mouse
 * branch of a HIDReport in fill. Callers set fields through the setters or through parse, which
 * copies only the button state from an Android MotionEvent and leaves position and scroll as they
 * were. onRecycle zeroes every field, so pooled instances carry nothing over.
 */
package com.xiaomi.mirror.message;

import android.view.MotionEvent;

import com.xiaomi.mirror.message.proto.HidReport.HIDReport;

public class HidMouseMessage extends HidMessage implements Recyclable {
    /**
     * Bit masks for button_flag. Each button's DOWN and UP have separate bits, and WHEEL and HOVER
     * sit higher, so values combine with OR; for example, LEFT_BUTTON_DOWN | WHEEL gives 0x401.
     */
    public static final int NONE = 0;
    public static final int LEFT_BUTTON_DOWN = 0x1;
    public static final int LEFT_BUTTON_UP = 0x2;
    public static final int RIGHT_BUTTON_DOWN = 0x4;
    public static final int RIGHT_BUTTON_UP = 0x8;
    public static final int MIDDLE_BUTTON_DOWN = 0x10;
    public static final int MIDDLE_BUTTON_UP = 0x20;
    public static final int WHEEL = 0x400;
    public static final int HOVER = 0x800;

    int button_data;
    int button_flag;
    float x;
    float y;
    private float scrollX;
    private float scrollY;

    /**
     * Matches the unmasked getAction, so only plain ACTION_DOWN, ACTION_MOVE and ACTION_UP hit a
     * case. For DOWN and MOVE, the MotionEvent button-state bits are stored as button_flag. UP
     * clears it to NONE. Any other action leaves button_flag unchanged.
     */
    public static void parse(HidMouseMessage msg, MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                msg.setButton_flag(ev.getButtonState());
                break;
            case MotionEvent.ACTION_UP:
                msg.setButton_flag(NONE);
                break;
        }
    }

    @Override
    public HIDReport fill() {
        HIDReport.HIDMouse.Builder mouse = HIDReport.HIDMouse.newBuilder();
        mouse.setButtonData(button_data);
        mouse.setButtonFlag(button_flag);
        mouse.setX(x);
        mouse.setY(y);
        mouse.setScrollX(scrollX);
        mouse.setScrollY(scrollY);
        mouse.build();
        HIDReport.Builder builder = HIDReport.newBuilder();
        builder.setMouse(mouse.build());
        return builder.build();
    }

    public int getButton_data() {
        return button_data;
    }

    public int getButton_flag() {
        return button_flag;
    }

    public float getScrollX() {
        return scrollX;
    }

    public float getScrollY() {
        return scrollY;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * Resets position, scroll and button fields for reuse.
     */
    @Override
    public void onRecycle() {
        x = 0;
        y = 0;
        scrollX = 0;
        scrollY = 0;
        button_data = 0;
        button_flag = 0;
    }

    public void setButton_data(int button_data) {
        this.button_data = button_data;
    }

    public void setButton_flag(int button_flag) {
        this.button_flag = button_flag;
    }

    public void setScrollX(float scrollX) {
        this.scrollX = scrollX;
    }

    public void setScrollY(float scrollY) {
        this.scrollY = scrollY;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "HidMouseMessage{" +
                "x=" + x +
                ", y=" + y +
                ", scrollX=" + scrollX +
                ", scrollY=" + scrollY +
                ", button_flag=" + button_flag +
                ", button_data=" + button_data +
                '}';
    }

}
