/*
 * Builds canned keyboard shortcuts as pairs of HID keyboard messages: a press and then a release
 * with the same key code and modifier mask. Each static method obtains two messages from
 * MessageFactory and fills them. It returns a new list with the press at index 0 and the release
 * at index 1, so sending the list in order replays one full key stroke. The methods share no state
 * and may be called in any order.
 */
package com.xiaomi.mirror.sinkpc;

import com.xiaomi.mirror.message.HidKeyboardMessage;
import com.xiaomi.mirror.message.MessageFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 实体快捷键生成工具类
 */
public class KeyMessageGenerate {

    /**
     * The release message repeats the make code and the modifier mask of the press, so the two
     * messages differ only in their flag.
     */
    public static List<HidKeyboardMessage> generateDesktopKey() {
        // KEYCODE_D + META_META_LEFT_ON, flag 0 按下 / 1 抬起
        HidKeyboardMessage desktopDownKeyMessage = MessageFactory.obtain(HidKeyboardMessage.class);
        desktopDownKeyMessage.setMakeCode(32);
        desktopDownKeyMessage.setModifiers(131072);
        desktopDownKeyMessage.setFlag(0);

        HidKeyboardMessage desktopUpKeyMessage = MessageFactory.obtain(HidKeyboardMessage.class);
        desktopUpKeyMessage.setMakeCode(32);
        desktopUpKeyMessage.setModifiers(131072);
        desktopUpKeyMessage.setFlag(1);

        // The press is added before the release; in the other order a caller sending in list order
        // would send key up before key down.
        List<HidKeyboardMessage> list = new ArrayList<HidKeyboardMessage>();
        list.add(desktopDownKeyMessage);
        list.add(desktopUpKeyMessage);

        return list;
    }

    /**
     * Make code 47 with mask 8192, the left-control bit named in the comment below; the same
     * press-then-release list shape as the other methods.
     */
    public static List<HidKeyboardMessage> generateSaveKey() {
        // KEYCODE_S + META_CTRL_LEFT_ON
        HidKeyboardMessage desktopDownKeyMessage = MessageFactory.obtain(HidKeyboardMessage.class);
        // Make code 47 is also used by generateSnapshotKey, so only the modifier mask tells the
        // save and screenshot shortcuts apart.
        desktopDownKeyMessage.setMakeCode(47);
        desktopDownKeyMessage.setModifiers(8192);
        desktopDownKeyMessage.setFlag(0);

        HidKeyboardMessage desktopUpKeyMessage = MessageFactory.obtain(HidKeyboardMessage.class);
        desktopUpKeyMessage.setMakeCode(47);
        desktopUpKeyMessage.setModifiers(8192);
        desktopUpKeyMessage.setFlag(1);

        List<HidKeyboardMessage> list = new ArrayList<HidKeyboardMessage>();
        list.add(desktopDownKeyMessage);
        list.add(desktopUpKeyMessage);

        return list;
    }

    /**
     * Mask 131136 is 131072 (left meta) plus 64 (left shift), so this single key carries two
     * modifiers at once.
     */
    public static List<HidKeyboardMessage> generateSnapshotKey() {
        // KEYCODE_S + META_META_LEFT_ON | META_SHIFT_LEFT_ON
        HidKeyboardMessage screenShotDownKeyMessage = MessageFactory.obtain(HidKeyboardMessage.class);
        screenShotDownKeyMessage.setMakeCode(47);
        screenShotDownKeyMessage.setModifiers(131136);
        screenShotDownKeyMessage.setFlag(0);

        HidKeyboardMessage screenShotUpKeyMessage = MessageFactory.obtain(HidKeyboardMessage.class);
        screenShotUpKeyMessage.setMakeCode(47);
        screenShotUpKeyMessage.setModifiers(131136);
        screenShotUpKeyMessage.setFlag(1);

        List<HidKeyboardMessage> list = new ArrayList<HidKeyboardMessage>();
        list.add(screenShotDownKeyMessage);
        list.add(screenShotUpKeyMessage);

        return list;
    }

    public static List<HidKeyboardMessage> generateTaskKey() {
        // KEYCODE_TAB + META_META_LEFT_ON
        HidKeyboardMessage taskDownKeyMessage = MessageFactory.obtain(HidKeyboardMessage.class);
        // Make code 61 with the same left-meta mask 131072 as generateDesktopKey; only the key
        // differs between the two shortcuts.
        taskDownKeyMessage.setMakeCode(61);
        taskDownKeyMessage.setModifiers(131072);
        taskDownKeyMessage.setFlag(0);

        HidKeyboardMessage taskUpKeyMessage = MessageFactory.obtain(HidKeyboardMessage.class);
        taskUpKeyMessage.setMakeCode(61);
        taskUpKeyMessage.setModifiers(131072);
        taskUpKeyMessage.setFlag(1);

        List<HidKeyboardMessage> list = new ArrayList<HidKeyboardMessage>();
        list.add(taskDownKeyMessage);
        list.add(taskUpKeyMessage);

        return list;
    }

    /**
     * Make code 54 with the left-control mask 8192 used by generateSaveKey; like the other methods
     * it returns a fresh two-element list on every call.
     */
    public static List<HidKeyboardMessage> generateUndoKey() {
        // KEYCODE_Z + META_CTRL_LEFT_ON
        HidKeyboardMessage undoDownKeyMessage = MessageFactory.obtain(HidKeyboardMessage.class);
        undoDownKeyMessage.setMakeCode(54);
        undoDownKeyMessage.setModifiers(8192);
        undoDownKeyMessage.setFlag(0);

        HidKeyboardMessage undoUpKeyMessage = MessageFactory.obtain(HidKeyboardMessage.class);
        undoUpKeyMessage.setMakeCode(54);
        undoUpKeyMessage.setModifiers(8192);
        undoUpKeyMessage.setFlag(1);

        List<HidKeyboardMessage> list = new ArrayList<HidKeyboardMessage>();
        list.add(undoDownKeyMessage);
        list.add(undoUpKeyMessage);
        return list;
    }
}
