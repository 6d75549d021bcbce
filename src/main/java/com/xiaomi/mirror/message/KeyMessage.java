/*
 * Represents one key input bound to a session and screen, and converts between Android key codes
 * and two protobuf forms: ProtoKeyboard for ordinary keys or typed text, and ProtoCommand for
 * HOME, BACK and MENU. parse and parseCommand take pooled instances from MessageFactory and fill
 * them from a buffer; the fill overloads write fields back to a builder. A message is either text
 * or a key event: fill sends text whenever it is non-empty, and parse sets text only when no key
 * event is present. onRecycle clears every field.
 */
package com.xiaomi.mirror.message;

import util.PackageUtil;

import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.Command.ProtoCommand;
import com.xiaomi.mirror.message.proto.Keyboard.ProtoKeyboard;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 按键消息
 */
public class KeyMessage implements SessionMessage, Recyclable {
    public int screenId;
    public String text;
    public int keyCode;
    public int metaInfo;
    public boolean down;
    /**
     * Package-private. It is set by parse and setSessionId, and forced to 0 by parseCommand and
     * onRecycle.
     */
    long sessionId;

    /**
     * Key codes that isInvalidKeycode reports. Lookup is a contains call, a linear scan over the
     * four entries.
     */
    static final ArrayList<Integer> INVALID_KEYCODE_LIST = new ArrayList<>();

    static {
        INVALID_KEYCODE_LIST.add(0x75);
        INVALID_KEYCODE_LIST.add(0x19);
        INVALID_KEYCODE_LIST.add(0x18);
        INVALID_KEYCODE_LIST.add(0xA4);
    }


    public KeyMessage() {
    }

    /**
     * Bit layout of metaInfo in key events not marked as Android keys. The WIN_ bits sit in the
     * low byte and the MAC_ bits start at 0x100, so one mask can carry both groups. Each helper
     * tests one bit; isWinMetaOn always returns false, so parse never sets META_META_ON.
     */
    public interface ProtoKeyMeta {
        int META_WIN_ALT_ON = 0x1;
        int META_WIN_SHIFT_ON = 0x2;
        int META_WIN_CTRL_ON = 0x4;
        int META_WIN_CAPS_LOCK_ON = 0x8;
        int META_MAC_SHIFT_ON = 0x100;
        int META_MAC_CTRL_ON = 0x200;
        int META_MAC_OPTION_ON = 0x400;
        int META_MAC_COMMAND_ON = 0x800;
        int META_MAC_CAPS_LOCK_ON = 0x1000;

        static boolean isWinAltOn(ProtoKeyboard.KeyEvent keyEvent) {
            return (keyEvent.getMetaInfo() & META_WIN_ALT_ON) != 0;
        }

        static boolean isWinShiftOn(ProtoKeyboard.KeyEvent keyEvent) {
            return (keyEvent.getMetaInfo() & META_WIN_SHIFT_ON) != 0;
        }

        static boolean isWinCtrlOn(ProtoKeyboard.KeyEvent keyEvent) {
            return (keyEvent.getMetaInfo() & META_WIN_CTRL_ON) != 0;
        }

        static boolean isWinCapsLockOn(ProtoKeyboard.KeyEvent keyEvent) {
            return (keyEvent.getMetaInfo() & META_WIN_CAPS_LOCK_ON) != 0;
        }

        static boolean isWinMetaOn(ProtoKeyboard.KeyEvent keyEvent) {
            return false;
        }


        static boolean isMacShiftOn(ProtoKeyboard.KeyEvent keyEvent) {
            return (keyEvent.getMetaInfo() & META_MAC_SHIFT_ON) != 0;
        }

        static boolean isMacCtrlOn(ProtoKeyboard.KeyEvent keyEvent) {
            return (keyEvent.getMetaInfo() & META_MAC_CTRL_ON) != 0;
        }

        static boolean isMacOptionOn(ProtoKeyboard.KeyEvent keyEvent) {
            return (keyEvent.getMetaInfo() & META_MAC_OPTION_ON) != 0;
        }

        static boolean isMacCommandOn(ProtoKeyboard.KeyEvent keyEvent) {
            return (keyEvent.getMetaInfo() & META_MAC_COMMAND_ON) != 0;
        }

        static boolean isMacCapsLockOn(ProtoKeyboard.KeyEvent keyEvent) {
            return (keyEvent.getMetaInfo() & META_MAC_CAPS_LOCK_ON) != 0;
        }
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    /**
     * Text mode wins: if text is non-empty, no key event is written and isAndroidKey stays unset.
     * Otherwise keyCode, down and metaInfo go out as a key event flagged isAndroidKey, so parse on
     * the other side takes the code and meta unchanged.
     */
    public void fill(ProtoKeyboard.Builder protoBuilder) {
        protoBuilder
                .setScreenId(screenId)
                .setSessionId(sessionId);
        if (!TextUtils.isEmpty(text)) {
            // text mode
            protoBuilder.setText(text);
        } else {
            ProtoKeyboard.KeyEventOrBuilder keyEventBuilder = ProtoKeyboard.KeyEvent.newBuilder();
            ((ProtoKeyboard.KeyEvent.Builder) keyEventBuilder).setCode(keyCode)
                    .setDown(down)
                    .setMetaInfo(metaInfo);
            protoBuilder.setKeyEvent((ProtoKeyboard.KeyEvent.Builder) keyEventBuilder)
                    .setIsAndroidKey(true);
        }
    }

    /**
     * Maps keyCode to a command type. Keys other than HOME, BACK or MENU keep UNRECOGNIZED;
     * isCommand reports which codes this mapping covers.
     */
    public void fill(ProtoCommand.Builder protoBuilder) {
        ProtoCommand.CommandType commandType = ProtoCommand.CommandType.UNRECOGNIZED;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                commandType = ProtoCommand.CommandType.HOME;
                break;
            case KeyEvent.KEYCODE_BACK:
                commandType = ProtoCommand.CommandType.BACK;
                break;
            case KeyEvent.KEYCODE_MENU:
                commandType = ProtoCommand.CommandType.MENU;
                break;
            default:
                break;
        }

        protoBuilder.setScreenId(screenId)
                .setCommandType(commandType)
                .setDown(down);
    }

    /**
     * Key events not marked as Android keys are translated: the code goes through
     * PackageUtil.convertKeyCode, and the meta bits are rebuilt as Android META_ flags. For
     * example, metaInfo 0x202 (WIN_SHIFT plus MAC_CTRL) becomes META_SHIFT_ON | META_CTRL_ON.
     */
    public static KeyMessage parse(ByteBuffer oData) throws InvalidProtocolBufferException {
        ProtoKeyboard keyboard = ProtoKeyboard.parseFrom(oData);
        KeyMessage message = MessageFactory.obtain(KeyMessage.class);
        message.sessionId = keyboard.getSessionId();
        message.screenId = keyboard.getScreenId();

        if (keyboard.hasKeyEvent()) {
            ProtoKeyboard.KeyEvent keyEvent = keyboard.getKeyEvent();

            if (keyboard.getIsAndroidKey()) {
                message.keyCode = keyEvent.getCode();
                message.metaInfo = keyEvent.getMetaInfo();
            } else {
                message.keyCode = PackageUtil.convertKeyCode(keyEvent.getCode());
                // This first line replaces metaInfo and the lines after it OR into it. MAC_COMMAND
                // and MAC_CTRL both map to META_CTRL_ON.
                message.metaInfo = ProtoKeyMeta.isWinAltOn(keyEvent) || ProtoKeyMeta.isMacOptionOn(keyEvent) ? KeyEvent.META_ALT_ON : 0;
                message.metaInfo |= ProtoKeyMeta.isWinShiftOn(keyEvent) || ProtoKeyMeta.isMacShiftOn(keyEvent) ? KeyEvent.META_SHIFT_ON : 0;
                message.metaInfo |= ProtoKeyMeta.isWinMetaOn(keyEvent) ? KeyEvent.META_META_ON : 0;
                message.metaInfo |= ProtoKeyMeta.isWinCtrlOn(keyEvent) || ProtoKeyMeta.isMacCommandOn(keyEvent) || ProtoKeyMeta.isMacCtrlOn(keyEvent) ? KeyEvent.META_CTRL_ON : 0;
                message.metaInfo |= ProtoKeyMeta.isWinCapsLockOn(keyEvent) || ProtoKeyMeta.isMacCapsLockOn(keyEvent) ? KeyEvent.META_CAPS_LOCK_ON : 0;
            }

            // Runs after both branches on the final Android code, so numpad keys always carry
            // NUM_LOCK whatever the sender reported.
            if(isNumPadKeyCode(message.keyCode)) {
                message.metaInfo |= KeyEvent.META_NUM_LOCK_ON;
            }

            message.down = keyEvent.getDown();
        } else {
            // Without a key event the message is text only; keyCode and down are not touched here.
            message.text = keyboard.getText();
        }

        return message;
    }

    /**
     * sessionId is set to 0 instead of being read from the proto. An UNRECOGNIZED command type
     * throws; any other unmatched type leaves keyCode unchanged.
     */
    public static KeyMessage parseCommand(ByteBuffer oData) throws InvalidProtocolBufferException {
        ProtoCommand command = ProtoCommand.parseFrom(oData);
        KeyMessage message = MessageFactory.obtain(KeyMessage.class);
        message.sessionId = 0;
        message.screenId = command.getScreenId();

        switch (command.getCommandType()) {
            case HOME:
                message.keyCode = KeyEvent.KEYCODE_HOME;
                break;
            case BACK:
                message.keyCode = KeyEvent.KEYCODE_BACK;
                break;
            case MENU:
                message.keyCode = KeyEvent.KEYCODE_MENU;
                break;
            case UNRECOGNIZED:
                throw new InvalidProtocolBufferException("invalid command");
            default:
                break;
        }
        message.down = command.getDown();
        return message;
    }

    @Override
    public int getClassType() {
        return 20;
    }

    /**
     * True for exactly the three key codes that fill(ProtoCommand.Builder) maps to a command type.
     */
    public boolean isCommand() {
        boolean isCommand = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                isCommand = true;
                break;
            default:
                break;
        }
        return isCommand;
    }

    public boolean isInvalidKeycode() {
        return INVALID_KEYCODE_LIST.contains(keyCode);
    }

    /**
     * Numpad digits 0 to 9 plus NUMPAD_DOT. isNumPadKeyCode checks this list to decide when parse
     * adds NUM_LOCK.
     */
    static final ArrayList<Integer> KEYCODE_NUMPAD_LIST = new ArrayList<>();
    static {
        KEYCODE_NUMPAD_LIST.add(KeyEvent.KEYCODE_NUMPAD_0);
        KEYCODE_NUMPAD_LIST.add(KeyEvent.KEYCODE_NUMPAD_1);
        KEYCODE_NUMPAD_LIST.add(KeyEvent.KEYCODE_NUMPAD_2);
        KEYCODE_NUMPAD_LIST.add(KeyEvent.KEYCODE_NUMPAD_3);
        KEYCODE_NUMPAD_LIST.add(KeyEvent.KEYCODE_NUMPAD_4);
        KEYCODE_NUMPAD_LIST.add(KeyEvent.KEYCODE_NUMPAD_5);
        KEYCODE_NUMPAD_LIST.add(KeyEvent.KEYCODE_NUMPAD_6);
        KEYCODE_NUMPAD_LIST.add(KeyEvent.KEYCODE_NUMPAD_7);
        KEYCODE_NUMPAD_LIST.add(KeyEvent.KEYCODE_NUMPAD_8);
        KEYCODE_NUMPAD_LIST.add(KeyEvent.KEYCODE_NUMPAD_9);
        KEYCODE_NUMPAD_LIST.add(KeyEvent.KEYCODE_NUMPAD_DOT);
    }

    private static boolean isNumKeyCode(int keyCode) {
        return (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9);
    }

    private static boolean isNumPadKeyCode(int keyCode) {
        return KEYCODE_NUMPAD_LIST.contains(keyCode);
    }

    /**
     * Relies on KEYCODE_A to KEYCODE_Z being contiguous in Android's key codes.
     */
    public static boolean isLetterKeyCode(int keyCode) {
        return (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z);
    }

    /**
     * text goes back to null so that fill on a reused instance does not fall into text mode.
     */
    @Override
    public void onRecycle() {
        setSessionId(0);
        screenId = 0;
        keyCode = 0;
        metaInfo = 0;
        down = false;
        text = null;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    @Override
    public String toString() {
        return "key{" +
                "sessionId=" + sessionId +
                ", screenId=" + screenId +
                ", keyCode=" + KeyEvent.keyCodeToString(keyCode) +
                ", meta=" + metaInfo +
                ", down=" + down +
                ", text=" + text +
                "}";
    }
}
