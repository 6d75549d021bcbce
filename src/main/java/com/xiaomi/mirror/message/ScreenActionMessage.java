/*
 * Holds one screen-control command exchanged in a mirror session and converts it to and from the
 * Screen.ProtoScreenAction protobuf. Each static generate method takes an instance from
 * MessageFactory.obtain, sets action, and sets only the fields that command needs. fill copies all
 * sixteen fields into a protobuf builder and replaces a null origin or package name with NONE or
 * an empty string. parse goes the other way and builds a new instance from decoded bytes.
 * onRecycle resets every field.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.proto.Screen;

import java.nio.ByteBuffer;

public class ScreenActionMessage implements SessionMessage, Recyclable {
    /**
     * Origin codes in the int form that generateOpenMirrorScreenMsg accepts; they reach the wire
     * only through CreateScreenReason.forNumber, so a code with no matching enum number is stored
     * as null and sent as NONE. The values are not contiguous: 1 to 5 and 15 are absent, and the
     * last two are 110 and 111.
     */
    public static final int OPEN_MIRROR_SCREEN_FROM_NONE = 0;
    public static final int OPEN_MIRROR_SCREEN_FROM_SEND_APP = 6;
    public static final int OPEN_MIRROR_SCREEN_FROM_RELAY_APP = 7;
    public static final int OPEN_MIRROR_SCREEN_FROM_SUBSCREEN_APPS = 8;
    public static final int OPEN_MIRROR_SCREEN_FROM_PIN_APP = 9;
    public static final int OPEN_MIRROR_SCREEN_FROM_LONG_PRESS_DRAG = 10;
    public static final int OPEN_MIRROR_SCREEN_FROM_WINDOW_CONTROL_BUTTONS = 11;
    public static final int OPEN_MIRROR_SCREEN_FROM_PAD_DOCKER = 12;
    public static final int OPEN_MIRROR_SCREEN_FROM_PHONE_SMART_HUB_OR_NFC = 13;
    public static final int OPEN_MIRROR_SCREEN_FROM_PAD_SMART_HUB = 14;
    public static final int OPEN_MIRROR_SCREEN_FROM_PHONE_NFC = 16;
    public static final int OPEN_SUB_SCREEN_FROM_CROSS_DEVICE_NOTIFICATION = 17;
    public static final int OPEN_SUB_SCREEN_FROM_PASS_THROUGH_SHARING = 18;
    public static final int OPEN_MIRROR_SCREEN_FROM_PHONE_PHONE_SMART_HUB = 110;
    public static final int OPEN_MIRROR_SCREEN_FROM_PHONE_PHONE_NOTIFICATION = 111;

    /**
     * Outcome codes carried in prepareResult and sent unchecked as a plain int; 0 means success
     * and is also the value after onRecycle.
     */
    public static final int PREPARE_RESULT_SUCCESS = 0;
    public static final int PREPARE_RESULT_NO_OPPOSITE_TERMINAL = 1;
    public static final int PREPARE_RESULT_OPPOSITE_INVISIBLE_MODE = 2;
    public static final int PREPARE_RESULT_OPPOSITE_MI_SHARE_WORKING = 3;
    public static final int PREPARE_RESULT_DRIVER_LEAVE_CAR = 4;
    public static final int PREPARE_RESULT_DRIVER_DISTRACTION = 5;
    public static final int PREPARE_RESULT_MIRROR_LOCKED = 6;
    public static final int PREPARE_RESULT_SUBSCREEN_APP_UNAVAILABLE = 7;
    public static final int PREPARE_RESULT_OPERATION_TOO_FREQUENTLY = 8;
    public static final int PREPARE_RESULT_PHONE_TEMPERATURE_TOO_HIGH = 9;
    public static final int PREPARE_RESULT_REMOTE_DEVICE_DISABLE = 10;
    public static final int PREPARE_RESULT_REMOTE_DEVICE_DENIED = 11;

    /**
     * Values for supportFlipType; V2 is both its initializer and the value onRecycle restores.
     */
    public static final int SUPPORT_FLIP_TYPE_NONE = 0;
    public static final int SUPPORT_FLIP_TYPE_V1 = 1;
    public static final int SUPPORT_FLIP_TYPE_V2 = 2;

    public int theme;

    /**
     * create event specific fields
     */
    public Screen.CreateScreenReason openMirrorScreenFrom;
    /**
     * Set by the close, destroy, lock, unlock and prepare-result builders; the other generate
     * methods do not touch it.
     */
    public int screenId;

    /**
     * visual fields
     */
    public int width;
    public int height;
    public int density;
    public int statusBarHeight;
    public int navBarHeight;
    /**
     * Every generate method sets this, but a new instance starts with null. fill hands it straight
     * to setAction, and protobuf setters reject null, so action must be set before fill.
     */
    public Screen.ProtoScreenAction.Action action;

    /**
     * app launch related fields
     */
    public String packageName;

    /**
     * main mirror screen mode fields
     */
    public boolean backgroundMode;

    /**
     * Among the generate methods only generatePrepareResultMsg sets this; getSessionId reads it
     * and setSessionId writes it, including the zeroing in onRecycle.
     */
    public long sessionId;

    public int prepareResult;
    public int supportFlipType = SUPPORT_FLIP_TYPE_V2;
    public boolean isSupportDisplayAdjust;

    /**
     * whether the session initiator prefers to show the ime in subscreen.
     */
    public boolean preferShowImeInSubscreen;

    /**
     * @param screenId mirror screen ID
     * @return ScreenActionMessage
     */
    public static ScreenActionMessage generateCloseMirrorScreenMsg(int screenId) {
        // Close carries only the action and screen ID; destroy below has the same shape with
        // DESTROY_SCREEN.
        ScreenActionMessage message = MessageFactory.obtain(ScreenActionMessage.class);
        message.action = Screen.ProtoScreenAction.Action.CLOSE_SCREEN;
        message.screenId = screenId;
        return message;
    }

    /**
     * @param screenId mirror screen ID
     * @return ScreenActionMessage
     */
    public static ScreenActionMessage generateDestroyMirrorScreenMsg(int screenId) {
        ScreenActionMessage message = MessageFactory.obtain(ScreenActionMessage.class);
        message.action = Screen.ProtoScreenAction.Action.DESTROY_SCREEN;
        message.screenId = screenId;
        return message;
    }

    /**
     * @param tag      log tag.
     * @param screenId the ID of side screen.
     * @return ScreenActionMessage
     */
    public static ScreenActionMessage generateLockSubscreenMsg(String tag, int screenId) {
        // Logs under the caller's tag before building, so each lock request can be traced to its
        // origin.
        MirrorLogger.debug3(tag, "generateLockSubscreenMsg screenId= " + screenId);
        ScreenActionMessage message = MessageFactory.obtain(ScreenActionMessage.class);
        message.action = Screen.ProtoScreenAction.Action.LOCK_SUBSCREEN;
        message.screenId = screenId;
        return message;
    }

    /**
     * used to notify opposite terminal to open mirror screen.
     *
     * @param openMirrorScreenFrom from which the mirror screen is opened
     * @param packageName          package name carried in the message
     * @return ScreenActionMessage
     */
    public static ScreenActionMessage generateOpenMirrorScreenMsg(int openMirrorScreenFrom, String packageName) {
        ScreenActionMessage message = MessageFactory.obtain(ScreenActionMessage.class);
        message.action = Screen.ProtoScreenAction.Action.OPEN_MIRROR_SCREEN;
        // forNumber returns null when no enum constant has this number, and fill later sends that
        // null as NONE. For example, OPEN_MIRROR_SCREEN_FROM_PIN_APP (9) becomes whichever reason
        // has number 9, if one exists.
        message.openMirrorScreenFrom = Screen.CreateScreenReason.forNumber(openMirrorScreenFrom);
        message.packageName = packageName;
        return message;
    }

    /**
     * used to notify opposite terminal to start a activity on mirror screen.
     */
    public static ScreenActionMessage generateOpenOutBoundAPPMsg(String packageName) {
        // Only action and packageName are set; screenId and openMirrorScreenFrom are left
        // untouched.
        ScreenActionMessage message = MessageFactory.obtain(ScreenActionMessage.class);
        message.action = Screen.ProtoScreenAction.Action.OPEN_OUTBOUND_APP;
        message.packageName = packageName;
        return message;
    }

    /**
     * Used for reply to prepare request.
     *
     * @param sessionId     mirror session id.
     * @param screenId      side screen ID.
     * @param packageName   package name carried in the message.
     * @param prepareResult prepare result.
     * @return ScreenActionMessage
     */
    public static ScreenActionMessage generatePrepareResultMsg(long sessionId, int screenId, String packageName, int prepareResult) {
        // Only sessionId, screenId, packageName and prepareResult are set here.
        ScreenActionMessage message = MessageFactory.obtain(ScreenActionMessage.class);
        // prepareResult is copied without checking against the PREPARE_RESULT_ codes, so any int
        // passes through.
        message.action = Screen.ProtoScreenAction.Action.PREPARE_RESULT;
        message.prepareResult = prepareResult;
        message.sessionId = sessionId;
        message.screenId = screenId;
        message.packageName = packageName;
        return message;
    }

    /**
     * used to sync screen info.
     *
     * @param width   mirror screen width.
     * @param height  mirror screen height.
     * @param density mirror screen density.
     * @return ScreenActionMessage
     */
    public static ScreenActionMessage generateSyncScreenInfoMsg(int width, int height, int density) {
        // statusBarHeight and navBarHeight, which parse also reads, are not set by this sync
        // message.
        ScreenActionMessage message = MessageFactory.obtain(ScreenActionMessage.class);
        message.action = Screen.ProtoScreenAction.Action.SYNC_SCREEN_INFO;
        message.width = width;
        message.height = height;
        message.density = density;
        return message;
    }

    /**
     * used to sync capture screenshot.
     *
     * @return ScreenActionMessage
     */
    public static ScreenActionMessage generateSyncScreenshotMsg() {
        ScreenActionMessage message = MessageFactory.obtain(ScreenActionMessage.class);
        message.action = Screen.ProtoScreenAction.Action.SYNC_SCREENSHOT;
        return message;
    }

    /**
     * used to sync subscreen apps.
     *
     * @return ScreenActionMessage
     */
    public static ScreenActionMessage generateSyncSubscreenAppsMsg() {
        ScreenActionMessage message = MessageFactory.obtain(ScreenActionMessage.class);
        message.action = Screen.ProtoScreenAction.Action.SYNC_SUBSCREEN_APPS;
        return message;
    }

    /**
     * @param tag      log tag.
     * @param screenId the ID of side screen.
     * @return ScreenActionMessage
     */
    public static ScreenActionMessage generateUnlockSubscreenMsg(String tag, int screenId) {
        // Same shape as the lock message but with UNLOCK_SUBSCREEN, logged under the caller's tag.
        MirrorLogger.debug3(tag, "generateUnlockSubscreenMsg screenId= " + screenId);
        ScreenActionMessage message = MessageFactory.obtain(ScreenActionMessage.class);
        message.action = Screen.ProtoScreenAction.Action.UNLOCK_SUBSCREEN;
        message.screenId = screenId;
        return message;
    }

    /**
     * UPDATE_MAIN_MODE carries backgroundMode as its only payload; no screen or session ID is set.
     */
    public static ScreenActionMessage generateUpdateMainScreenModeMsg(boolean backgroundMode) {
        ScreenActionMessage message = MessageFactory.obtain(ScreenActionMessage.class);
        message.action = Screen.ProtoScreenAction.Action.UPDATE_MAIN_MODE;
        message.backgroundMode = backgroundMode;
        return message;
    }

    /**
     * Decodes the buffer and copies all sixteen proto fields into an instance made with new, not
     * MessageFactory.obtain. Unset fields arrive as schema defaults, not this class's
     * initializers, so a missing appId gives an empty packageName instead of null, and a missing
     * supportFlipType is not turned into V2. Malformed bytes throw InvalidProtocolBufferException
     * before any instance exists.
     */
    public static ScreenActionMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        Screen.ProtoScreenAction protoScreenAction = Screen.ProtoScreenAction.parseFrom
                (buffer);
        ScreenActionMessage message = new ScreenActionMessage();
        message.sessionId = protoScreenAction.getSessionId();
        message.screenId = protoScreenAction.getScreenId();
        message.action = protoScreenAction.getAction();
        message.width = protoScreenAction.getWidth();
        message.height = protoScreenAction.getHeight();
        message.density = protoScreenAction.getDensity();
        message.statusBarHeight = protoScreenAction.getStatusBarHeight();
        message.navBarHeight = protoScreenAction.getNavBarHeight();
        message.packageName = protoScreenAction.getAppId();
        message.openMirrorScreenFrom = protoScreenAction.getOpenMirrorScreenFrom();
        message.backgroundMode = protoScreenAction.getBackgroundMode();
        message.prepareResult = protoScreenAction.getPrepareResult();
        message.supportFlipType = protoScreenAction.getSupportFlipType();
        message.isSupportDisplayAdjust = protoScreenAction.getIsSupportDisplayAdjust();
        message.theme = protoScreenAction.getTheme();
        message.preferShowImeInSubscreen = protoScreenAction.getPreferShowImeInSubscreen();
        return message;
    }

    /**
     * Writes all sixteen fields into the caller's builder. parse reads back the same fields, with
     * packageName travelling as appId, but a null packageName comes back as an empty string.
     */
    public void fill(Screen.ProtoScreenAction.Builder pbMirrorScreenMsg) {
        pbMirrorScreenMsg.setSessionId(sessionId)
                .setScreenId(screenId)
                .setAction(action)
                .setWidth(width)
                .setHeight(height)
                .setDensity(density)
                .setStatusBarHeight(statusBarHeight)
                .setNavBarHeight(navBarHeight)
                .setOpenMirrorScreenFrom(null == openMirrorScreenFrom ?
                        Screen.CreateScreenReason.NONE : openMirrorScreenFrom)
                .setBackgroundMode(backgroundMode)
                .setPrepareResult(prepareResult)
                .setAppId(null == packageName ? "" : packageName)
                .setSupportFlipType(supportFlipType).setIsSupportDisplayAdjust(isSupportDisplayAdjust)
                .setTheme(theme)
                .setPreferShowImeInSubscreen(preferShowImeInSubscreen);
    }

    @Override
    public int getClassType() {
        // Constant type code, the same for every instance whatever its action.
        return 28;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    /**
     * Clears sessionId through setSessionId and every other field directly. action becomes
     * CLOSE_SCREEN rather than null, so a recycled instance passes fill's setAction even before a
     * generate method sets a new action.
     */
    @Override
    public void onRecycle() {
        setSessionId(0);
        screenId = 0;
        width = 0;
        height = 0;
        density = 0;
        statusBarHeight = 0;
        navBarHeight = 0;
        packageName = null;
        action = Screen.ProtoScreenAction.Action.CLOSE_SCREEN;
        backgroundMode = false;
        theme = 0;
        preferShowImeInSubscreen = false;
        openMirrorScreenFrom = null;
        prepareResult = 0;
        supportFlipType = SUPPORT_FLIP_TYPE_V2;
        isSupportDisplayAdjust = false;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    @Override
    public String toString() {
        // Builds a log string of the fields; packageName is left out only when it equals the empty
        // string, as after parsing a message without appId, while null prints as packageName=null.
        return "ScreenActionMessage{" +
                "sessionId=" + sessionId +
                ", screenId=" + screenId +
                ", action=" + action +
                ", openMirrorScreenFrom=" + openMirrorScreenFrom +
                ", w=" + width +
                ", h=" + height +
                ", density=" + density +
                ", statusBarHeight=" + statusBarHeight +
                ", navBarHeight=" + navBarHeight +
                ", backgroundMode=" + backgroundMode +
                ", prepareResult=" + prepareResult +
                ", supportFlipType=" + supportFlipType +
                ", theme=" + theme +
                (!"".equals(packageName) ? (", packageName=" + packageName) : "") +
                ", flipType=" + supportFlipType +
                ", isSupportDisplayAdjust=" + isSupportDisplayAdjust +
                ", preferShowImeInSubscreen=" + preferShowImeInSubscreen +
                '}';
    }
}
