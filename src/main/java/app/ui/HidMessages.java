/*
 * Builds HID keyboard and mouse messages from MessageFactory. Single key events come from
 * createKeyMessage: the Down variants use flag 0 and the Up variants use flag 1. Each Pair variant
 * returns a two-element list with the flag 0 message first and the flag 1 message second. Each
 * chord method builds the same down-then-up pair but also sets one modifier mask on both messages,
 * so the mask holds for press and release alike. Every list is a fresh raw ArrayList.
 */
package app.ui;

import com.xiaomi.mirror.message.HidKeyboardMessage;
import com.xiaomi.mirror.message.HidMouseMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class HidMessages {

    /**
     * Each call obtains a new message from MessageFactory and sets only the make code and flag;
     * modifiers are not touched here.
     */
    public static Message createKeyMessage(int makeCode, int flag) {
        HidKeyboardMessage message = MessageFactory.obtain(HidKeyboardMessage.class);
        message.setMakeCode(makeCode);
        message.setFlag(flag);
        return message;
    }

    /**
     * Order matters: the flag 0 message is added before the flag 1 message, so a sender walking
     * the list in order emits them in that sequence. Example: createKeyPair(57) gives [(57, 0),
     * (57, 1)].
     */
    public static List createKeyPair(int makeCode) {
        List list = new ArrayList();
        list.add(createKeyMessage(makeCode, 0));
        list.add(createKeyMessage(makeCode, 1));
        return list;
    }

    public static Message createCapsLockDown() {
        return createKeyMessage(57, 0);
    }

    public static List createCapsLockPair() { return createKeyPair(57); }

    public static Message createCapsLockUp() {
        return createKeyMessage(57, 1);
    }

    public static Message createKeyDown117() {
        return createKeyMessage(117, 0);
    }

    public static List createKeyPair117() { return createKeyPair(117); }

    public static Message createKeyUp117() {
        return createKeyMessage(117, 1);
    }

    public static Message createKeyDown113() {
        return createKeyMessage(113, 0);
    }

    public static List createKeyPair113() { return createKeyPair(113); }

    public static Message createKeyUp113() {
        return createKeyMessage(113, 1);
    }

    public static Message createKeyDown59() {
        return createKeyMessage(59, 0);
    }

    public static List createKeyPair59() { return createKeyPair(59); }

    public static Message createKeyUp59() { return createKeyMessage(59, 1); }

    /**
     * Sets X to 0.5 and Y to 0.0 and nothing else on the message.
     */
    public static Message createMouseMoveMessage() {
        HidMouseMessage message = MessageFactory.obtain(HidMouseMessage.class);
        message.setX(0.5f);
        message.setY(0.0f);
        return message;
    }

    /**
     * Both messages carry the same make code 54 and modifier mask 131072. Only the flag differs: 0
     * for the first list element and 1 for the second.
     */
    public static List createShiftChord54() {
        HidKeyboardMessage down = MessageFactory.obtain(HidKeyboardMessage.class);
        down.setMakeCode(54);
        down.setModifiers(131072);
        down.setFlag(0);

        HidKeyboardMessage up = MessageFactory.obtain(HidKeyboardMessage.class);
        up.setMakeCode(54);
        up.setModifiers(131072);
        up.setFlag(1);

        List list = new ArrayList();
        list.add(down);
        list.add(up);
        return list;
    }

    public static List createSpaceChord() {
        HidKeyboardMessage down = MessageFactory.obtain(HidKeyboardMessage.class);
        down.setMakeCode(32);
        down.setModifiers(131072);
        down.setFlag(0);

        HidKeyboardMessage up = MessageFactory.obtain(HidKeyboardMessage.class);
        up.setMakeCode(32);
        up.setModifiers(131072);
        up.setFlag(1);

        List list = new ArrayList();
        list.add(down);
        list.add(up);
        return list;
    }

    /**
     * Same shape as createSpaceChord, but with modifier mask 131088 instead of 131072 on both
     * messages.
     */
    public static List createSpaceChordAlt() {
        HidKeyboardMessage down = MessageFactory.obtain(HidKeyboardMessage.class);
        down.setMakeCode(32);
        down.setModifiers(131088);
        down.setFlag(0);

        HidKeyboardMessage up = MessageFactory.obtain(HidKeyboardMessage.class);
        up.setMakeCode(32);
        up.setModifiers(131088);
        up.setFlag(1);

        List list = new ArrayList();
        list.add(down);
        list.add(up);
        return list;
    }

    public static List createKeyChord47() {
        HidKeyboardMessage down = MessageFactory.obtain(HidKeyboardMessage.class);
        down.setMakeCode(47);
        down.setModifiers(8192);
        down.setFlag(0);

        HidKeyboardMessage up = MessageFactory.obtain(HidKeyboardMessage.class);
        up.setMakeCode(47);
        up.setModifiers(8192);
        up.setFlag(1);

        List list = new ArrayList();
        list.add(down);
        list.add(up);
        return list;
    }

    /**
     * Differs from createKeyChord47 only in its modifier mask, 131136 rather than 8192.
     */
    public static List createKeyChordAlt47() {
        HidKeyboardMessage down = MessageFactory.obtain(HidKeyboardMessage.class);
        down.setMakeCode(47);
        down.setModifiers(131136);
        down.setFlag(0);

        HidKeyboardMessage up = MessageFactory.obtain(HidKeyboardMessage.class);
        up.setMakeCode(47);
        up.setModifiers(131136);
        up.setFlag(1);

        List list = new ArrayList();
        list.add(down);
        list.add(up);
        return list;
    }

    /**
     * Make code 61 with the same 131072 mask as createShiftChord54 and createSpaceChord.
     */
    public static List createKeyChord61() {
        HidKeyboardMessage down = MessageFactory.obtain(HidKeyboardMessage.class);
        down.setMakeCode(61);
        down.setModifiers(131072);
        down.setFlag(0);

        HidKeyboardMessage up = MessageFactory.obtain(HidKeyboardMessage.class);
        up.setMakeCode(61);
        up.setModifiers(131072);
        up.setFlag(1);

        List list = new ArrayList();
        list.add(down);
        list.add(up);
        return list;
    }

    /**
     * Same make code as createShiftChord54, but with mask 8192 in place of 131072.
     */
    public static List createShiftChord54Alt() {
        HidKeyboardMessage down = MessageFactory.obtain(HidKeyboardMessage.class);
        down.setMakeCode(54);
        down.setModifiers(8192);
        down.setFlag(0);

        HidKeyboardMessage up = MessageFactory.obtain(HidKeyboardMessage.class);
        up.setMakeCode(54);
        up.setModifiers(8192);
        up.setFlag(1);

        List list = new ArrayList();
        list.add(down);
        list.add(up);
        return list;
    }
}
