/*
 * Defines the one-byte type codes that tag each kind of message in this protocol, as constants in
 * a class that cannot be instantiated. The codes run from 0 upward with no name for 2, plus
 * TYPE_UNKNOWN at -1 and TYPE_TEST at 127. The type is a Java byte, so every code must fit in
 * -128..127, and new positive codes have room only in 73..126 below TYPE_TEST.
 */
package com.xiaomi.mirror.message;

public final class ProtocolV1
{
    /**
     * The private constructor keeps the class a pure holder of constants, so nothing can create an
     * instance.
     */
    private ProtocolV1() {
        // no instance
    }

    /**
     * As a signed byte, -1 has the bit pattern 0xFF, so a type read as the unsigned value 255
     * equals this code only after it is cast back to byte.
     */
    public static final byte TYPE_UNKNOWN = -1;
    public static final byte TYPE_HEARTBEAT = 0;
    /**
     * TYPE_START shares the value 0 with TYPE_HEARTBEAT, so the byte alone cannot tell them apart,
     * and a switch cannot list both as case labels because duplicate case constants do not
     * compile.
     */
    public static final byte TYPE_START = 0;
    public static final byte TYPE_HANDSHAKE = 1;
    /**
     * Values continue from 3 here, because no name in this class uses 2.
     */
    public static final byte TYPE_MOUSE = 3;
    public static final byte TYPE_KEYBOARD = 4;
    public static final byte TYPE_SCREEN_CONFIGURATION_CHANGED = 5;

    public static final byte TYPE_INPUT_STATE = 6;

    public static final byte TYPE_PASTE = 7;
    public static final byte TYPE_DRAG = 8;
    public static final byte TYPE_COMMAND = 9;
    public static final byte TYPE_NOTIFICATION = 10;
    public static final byte TYPE_NOTIFICATION_INTERACTION = 11;
    public static final byte TYPE_SCREEN_ACTION = 12;
    public static final byte TYPE_CLIPBOARD = 13;
    public static final byte TYPE_EDIT = 14;
    public static final byte TYPE_DEVICE_STATUS = 15;
    public static final byte TYPE_DEVICE_INFO = 16;
    public static final byte TYPE_MI_DROP = 17;
    public static final byte TYPE_SIMPLE_EVENT = 18;
    public static final byte TYPE_SYNC_SEARCH_APP = 19;
    public static final byte TYPE_SYNC_SEARCH_APP_RESPONSE = 20;
    public static final byte TYPE_SYNC_PICTURE = 21;
    public static final byte TYPE_RELAY_APPLICATION = 22;
    public static final byte TYPE_RELAY_OFFICE = 23;
    public static final byte TYPE_SAVE = 24;
    public static final byte TYPE_POINTER_ICON_CHANGED = 25;
    public static final byte TYPE_NOTE = 26;
    public static final byte TYPE_SYNC_RECENT = 27;
    public static final byte TYPE_GET_OPEN_LIST = 28;
    public static final byte TYPE_OPEN_LIST_RESPONSE = 29;
    public static final byte TYPE_RELAY_APP_INTENT = 30;
    public static final byte TYPE_SOFTAP_INFO = 31;
    public static final byte TYPE_RELAY_BROWSER = 32;
    public static final byte TYPE_RELAY_CHAT = 33;
    public static final byte TYPE_FINGER = 34;
    public static final byte TYPE_DEVICE_HISTORY = 35;
    public static final byte TYPE_PC_REPORT = 36;
    public static final byte TYPE_SCREEN_CAST = 37;
    public static final byte TYPE_REMOTE_BROADCAST = 38;
    public static final byte TYPE_LOW_BATTERY_STATUS = 39;
    public static final byte TYPE_SWITCH_POWER_SAVE_MODE = 40;
    public static final byte TYPE_SWITCH_POWER_SAVE_MODE_RESPONSE = 41;
    public static final byte TYPE_PACKAGE_INFO = 42;

    public static final byte TYPE_WIFI_MANAGER = 43;

    public static final byte TYPE_SHARE_PC = 44;

    public static final byte TYPE_REMOTE_SYNC_DATA = 45;

    public static final byte TYPE_AUDIO_FOCUS = 46;

    public static final byte TYPE_TOUCH_FILE = 47;
    public static final byte TYPE_REPORT_TIME_RESPONSE = 48;
    public static final byte TYPE_VOIP = 49;
    public static final byte TYPE_MAP = 50;

    public static final byte TYPE_MEDIA_SESSION = 51;
    public static final byte TYPE_MEDIA_SESSION_CONTROL = 52;

    public static final byte TYPE_QUICK_CONTROL = 53;
    public static final byte TYPE_QUICK_CONTROL_STATE = 54;
    public static final byte TYPE_UPDATE_MIRROR_PORT = 55;

    public static final byte TYPE_SCREEN_PERMISSION = 56;

    public static final byte TYPE_AUDIO_CHANNEL = 57;

    public static final byte TYPE_TOAST = 58;

    public static final byte TYPE_VOLUME_VALUE = 59;

    public static final byte TYPE_APP_OVER_LOCKSCREN = 60;

    public static final byte TYPE_DRAG_DROP = 61;

    public static final byte TYPE_REQUEST_APP_SCREEN = 62;
    public static final byte TYPE_PIN_APP = 63;
    public static final byte TYPE_CAPABILITIES = 64;
    public static final byte TYPE_CAR_HIDE_ICON = 65;
    public static final byte TYPE_FEATURE_STATUS = 66;
    public static final byte TYPE_SHARE_KEYBOARD = 67;

    public static final byte TYPE_TRUST = 68;

    public static final byte TYPE_MIRROR_SETTING_STATUS = 69;
    public static final byte TYPE_SHARE_OPEN_SCREEN = 70;
    public static final byte TYPE_CROSS_FILE_SHARE = 71;
    public static final byte TYPE_RECENT_APPS = 72;

    /**
     * 127 is Byte.MAX_VALUE, the top of the byte range, so this code stays clear of the sequential
     * codes that end at 72.
     */
    public static final byte TYPE_TEST = 127;
}
