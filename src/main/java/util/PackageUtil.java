/*
 * Fills one lookup table once, in the static initializer, and answers each conversion with a
 * single lookup. Letters, top-row digits, keypad digits and F1 to F12 are consecutive runs on both
 * sides, so each is filled by offset; the other keys come from a flat list of code pairs.
 */
package util;

import android.util.SparseIntArray;
import android.view.KeyEvent;

/**
 * Key codes of a PC keyboard (Windows virtual keys, as the PC client sends them in a KeyMessage)
 * turned into Android KeyEvent codes.
 */
public class PackageUtil {
    /**
     * Keyed by PC code, holding the Android code; being public and mutable, any put by a caller
     * changes every later conversion.
     */
    public static final SparseIntArray KEYS = new SparseIntArray();

    static {
        for (int i = 0; i < 26; i++) {
            // Example: PC 0x43 is i = 2, giving KEYCODE_A + 2, which is KEYCODE_C.
            KEYS.put(0x41 + i, KeyEvent.KEYCODE_A + i);
        }
        for (int i = 0; i < 10; i++) {
            KEYS.put(0x30 + i, KeyEvent.KEYCODE_0 + i);
            // Top-row and keypad digits differ: 0x35 gives KEYCODE_5, 0x65 gives KEYCODE_NUMPAD_5.
            KEYS.put(0x60 + i, KeyEvent.KEYCODE_NUMPAD_0 + i);
        }
        for (int i = 0; i < 12; i++) {
            KEYS.put(0x70 + i, KeyEvent.KEYCODE_F1 + i);
        }
        // Read as key, value, key, value; the array must keep an even length, or pairs[i + 1] runs
        // past the end.
        int[] pairs = {0x08, KeyEvent.KEYCODE_DEL, 0x09, KeyEvent.KEYCODE_TAB, 0x0D, KeyEvent.KEYCODE_ENTER,
                0x10, KeyEvent.KEYCODE_SHIFT_LEFT, 0x11, KeyEvent.KEYCODE_CTRL_LEFT, 0x12, KeyEvent.KEYCODE_ALT_LEFT,
                0x14, KeyEvent.KEYCODE_CAPS_LOCK, 0x1B, KeyEvent.KEYCODE_ESCAPE, 0x20, KeyEvent.KEYCODE_SPACE,
                0x21, KeyEvent.KEYCODE_PAGE_UP, 0x22, KeyEvent.KEYCODE_PAGE_DOWN, 0x23, KeyEvent.KEYCODE_MOVE_END,
                0x24, KeyEvent.KEYCODE_MOVE_HOME, 0x25, KeyEvent.KEYCODE_DPAD_LEFT, 0x26, KeyEvent.KEYCODE_DPAD_UP,
                0x27, KeyEvent.KEYCODE_DPAD_RIGHT, 0x28, KeyEvent.KEYCODE_DPAD_DOWN, 0x2D, KeyEvent.KEYCODE_INSERT,
                0x2E, KeyEvent.KEYCODE_FORWARD_DEL, 0x5B, KeyEvent.KEYCODE_META_LEFT, 0xBA, KeyEvent.KEYCODE_SEMICOLON,
                0xBB, KeyEvent.KEYCODE_EQUALS, 0xBC, KeyEvent.KEYCODE_COMMA, 0xBD, KeyEvent.KEYCODE_MINUS,
                0xBE, KeyEvent.KEYCODE_PERIOD, 0xBF, KeyEvent.KEYCODE_SLASH, 0xC0, KeyEvent.KEYCODE_GRAVE,
                0xDB, KeyEvent.KEYCODE_LEFT_BRACKET, 0xDC, KeyEvent.KEYCODE_BACKSLASH,
                0xDD, KeyEvent.KEYCODE_RIGHT_BRACKET, 0xDE, KeyEvent.KEYCODE_APOSTROPHE};
        for (int i = 0; i < pairs.length; i += 2) {
            KEYS.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * A code with no Android key gives KEYCODE_UNKNOWN.
     */
    public static int convertKeyCode(int pcKeyCode) {
        // Example: 0x7B is i = 11 in the function-key run and gives KEYCODE_F12; a code put
        // nowhere in the table gives KEYCODE_UNKNOWN.
        return KEYS.get(pcKeyCode, KeyEvent.KEYCODE_UNKNOWN);
    }
}
