/*
 * Holds one keyboard HID event (a make code, a flag and a modifier mask) and turns it into a
 * protobuf HIDReport with its keyboard branch set in fill. Instances are recyclable: onRecycle
 * zeroes all three fields, so a reused object starts as code 0 with flag 0, which equals DOWN.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.message.proto.HidReport.HIDReport;

public class HidKeyboardMessage extends HidMessage implements Recyclable {

    /**
     * Values for flag. DOWN is 0, so a new or recycled message reads as a key press until setFlag
     * is called.
     */
    public final static int DOWN = 0;
    public final static int UP = 1;
    int makeCode = 0;
    int flag = 0;
    int modifiers = 0;

    @Override
    public HIDReport fill() {
        HIDReport.HIDKeyboard.Builder keyboard = HIDReport.HIDKeyboard.newBuilder();
        keyboard.setMakeCode(makeCode);
        keyboard.setFlag(flag);
        keyboard.setModifiers(modifiers);
        keyboard.build();
        HIDReport.Builder builder = HIDReport.newBuilder();
        builder.setKeyboard(keyboard.build());
        return builder.build();
    }

    public int getFlag() { return flag; }

    public int getMakeCode() {
        return makeCode;
    }

    public int getModifiers() {
        return modifiers;
    }

    @Override
    public void onRecycle() {
        flag = 0;
        makeCode = 0;
        modifiers = 0;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setMakeCode(int makeCode) {
        this.makeCode = makeCode;
    }

    public void setModifiers(int modifiers) {
        this.modifiers = modifiers;
    }

    @Override
    public String toString() {
        return "HidKeyboardMessage{" +
                "makeCode=" + makeCode +
                ", flag=" + flag +
                ", modifiers=" + modifiers +
                '}';
    }
}
