/*
 * Describes a request to open or resize an app on a virtual screen, with window type, host
 * orientation, size, densities and source. The static factories fill an instance obtained from
 * MessageFactory, always with the window type WINDOW, while parse builds a fresh instance from a
 * proto. fill converts the int codes back to proto enums, and onRecycle resets fields so an
 * instance can be handed out again.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.RequestAppScreenOuterClass;

import java.nio.ByteBuffer;

public class RequestAppScreenMessage implements Message, Recyclable {

    /**
     * 表示端主动打开
     */
    public static final int REQUEST_TYPE_OPEN = 0;
    /**
     * 表示端调整大小
     */
    public static final int REQUEST_TYPE_RESIZE = 1;

    // host 横屏
    public static final int ORIENTATION_HORIZONTAL = 0;
    // host 竖屏
    public static final int ORIENTATION_VERTICAL = 1;


    /**
     * 手机全屏模式
     */
    public static final int WINDOW_TYPE_PHONE_FULL_SCREEN = 0;

    /**
     * 镜像全屏模式
     */
    public static final int WINDOW_TYPE_PARALLEL_SCREEN = 1;
    /**
     * 屏幕大小模式
     */
    public static final int WINDOW_TYPE_WINDOW = 2;

    /**
     * 窗口类型（0全屏及1分屏及2调整窗口大小）
     */
    public int windowType;

    /**
     * host屏幕类型（横屏及竖屏, 0横屏及1竖屏)
     */
    public int orientation;

    /**
     * 请求类型（开启及调整大小，0打开及1、调整大小）
     */
    public int requestType;

    /**
     * Starts as an empty string rather than null, and onRecycle restores that empty value.
     */
    public String packageName = "";

    /**
     * 宽
     */
    public int screenWidth;

    /**
     * 高
     */
    public int screenHeight;

    /**
     * 虚拟屏幕的id
     */
    public int screenId;

    /**
     * 上传的dpi
     */
    public int screenDensity;

    /**
     * 平板dpi
     */
    public int screenDensityPad;

    /**
     * 屏幕来源
     */
    public int screenFrom;

    /**
     * activity mode
     */
    public int activityMode;

    /**
     * 副屏是否优先显示IME
     */
    public boolean preferShowImeInSubscreen = false;


    /**
     * Shared builder for both factories; the instance comes from MessageFactory rather than new,
     * so each value that matters is assigned here, while preferShowImeInSubscreen is not a
     * parameter and is left as the instance holds it.
     */
    private static RequestAppScreenMessage getRequestAppScreenMessage(
            int requestType, int orientation, String pkgName, int screenId, 
            int screenWidth, int screenHeight, int screenDensity, int screenDensityPad, 
            int screenFrom, int activityMode
    ) {
        RequestAppScreenMessage message = MessageFactory.obtain(RequestAppScreenMessage.class);
        message.requestType = requestType;
        message.windowType = WINDOW_TYPE_WINDOW;
        message.orientation = orientation;
        message.packageName = pkgName;
        message.screenId = screenId;
        message.screenWidth = screenWidth;
        message.screenHeight = screenHeight;
        message.screenDensity = screenDensity;
        message.screenDensityPad = screenDensityPad;
        message.screenFrom = screenFrom;
        message.activityMode = activityMode;
        return message;
    }


    /**
     * Open requests always use REQUEST_TYPE_OPEN and vertical orientation, whatever the host's
     * real orientation.
     */
    public static RequestAppScreenMessage getRequestAppScreenOpenMessage(String pkgName, int screenId,
                                                                         int screenWidth, int screenhHeight,
                                                                         int screenDensity, int screenDensityPad,
                                                                         int screenFrom, int activityMode) {
        return getRequestAppScreenMessage(REQUEST_TYPE_OPEN, ORIENTATION_VERTICAL,
                pkgName, screenId, screenWidth, screenhHeight, screenDensity, screenDensityPad, screenFrom, activityMode);
    }

    /**
     * Resize requests take the orientation from the caller.
     */
    public static RequestAppScreenMessage getRequestAppScreenResizeMessage(int orientation, String pkgName, int screenId,
                                                                           int screenWidth, int screenhHeight,
                                                                           int screenDensity, int screenDensityPad,
                                                                           int screenFrom, int activityMode) {
        return getRequestAppScreenMessage(REQUEST_TYPE_RESIZE, orientation,
                pkgName, screenId, screenWidth, screenhHeight, screenDensity, screenDensityPad, screenFrom, activityMode);
    }


    /**
     * The int fields receive the proto enum numbers directly through getNumber, so the constants
     * in this class and the proto numbering must stay aligned for fill to map them back.
     */
    public static RequestAppScreenMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        RequestAppScreenOuterClass.RequestAppScreen proto = RequestAppScreenOuterClass.RequestAppScreen.parseFrom(buffer);
        RequestAppScreenMessage message = new RequestAppScreenMessage();
        message.windowType = proto.getWindowType().getNumber();
        message.orientation = proto.getOrientation().getNumber();
        message.requestType = proto.getRequestType().getNumber();
        message.packageName = proto.getPackageName();
        message.screenHeight = proto.getScreenHeight();
        message.screenWidth = proto.getScreenWidth();
        message.screenId = proto.getScreenId();
        message.screenDensity = proto.getScreenDensity();
        message.screenDensityPad = proto.getScreenDensityPad();
        message.screenFrom = proto.getScreenFrom();
        message.activityMode = proto.getActivityMode();
        message.preferShowImeInSubscreen = proto.getPreferShowImeInSubscreen();
        return message;
    }

    public void fill(RequestAppScreenOuterClass.RequestAppScreen.Builder builder) {
        // A windowType outside 0 to 2 sets no window type on the builder.
        switch (windowType) {
            case WINDOW_TYPE_PHONE_FULL_SCREEN:
                builder.setWindowType(RequestAppScreenOuterClass.RequestAppScreen.WindowType.PHONE_FULL_SCREEN);
                break;
            case WINDOW_TYPE_PARALLEL_SCREEN:
                builder.setWindowType(RequestAppScreenOuterClass.RequestAppScreen.WindowType.PARALLEL_SCREEN);
                break;
            case WINDOW_TYPE_WINDOW:
                builder.setWindowType(RequestAppScreenOuterClass.RequestAppScreen.WindowType.WINDOW);
                break;
        }

        // Any requestType other than REQUEST_TYPE_OPEN is sent as RESIZE, and any orientation
        // other than ORIENTATION_HORIZONTAL as VERTICAL; for example requestType 5 becomes RESIZE.
        builder.setRequestType(requestType == REQUEST_TYPE_OPEN
                ? RequestAppScreenOuterClass.RequestAppScreen.RequestType.OPEN
                : RequestAppScreenOuterClass.RequestAppScreen.RequestType.RESIZE);

        builder.setOrientation(orientation == ORIENTATION_HORIZONTAL
                ? RequestAppScreenOuterClass.RequestAppScreen.Orientation.HORIZONTAL
                : RequestAppScreenOuterClass.RequestAppScreen.Orientation.VERTICAL);
        // Null is replaced with an empty string because the protobuf setter rejects null.
        builder.setPackageName(packageName == null ? "" : packageName);
        builder.setScreenHeight(screenHeight);
        builder.setScreenWidth(screenWidth);
        builder.setScreenId(screenId);
        builder.setScreenDensity(screenDensity);
        builder.setScreenDensityPad(screenDensityPad);
        builder.setScreenFrom(screenFrom);
        builder.setActivityMode(activityMode);
        builder.setPreferShowImeInSubscreen(preferShowImeInSubscreen);
    }

    @Override
    public int getClassType() {
        return 78;
    }

    /**
     * Clears state when the instance goes back for reuse, so stale values from an earlier request
     * do not carry into the next one.
     */
    @Override
    public void onRecycle() {
        windowType = 0;
        orientation = 0;
        requestType = 0;
        screenWidth = 0;
        screenHeight = 0;
        screenId = 0;
        screenDensity = 0;
        screenFrom = 0;
        packageName = "";
        preferShowImeInSubscreen = false;
    }

    @NonNull
    @Override
    public String toString() {
        return "RequestAppScreenMessage{" +
                "windowType=" + windowType +
                ", orientation=" + orientation +
                ", requestType=" + requestType +
                ", packageName='" + packageName + '\'' +
                ", screenWidth=" + screenWidth +
                ", screenHeight=" + screenHeight +
                ", screenId=" + screenId +
                ", screenDensity=" + screenDensity +
                ", screenDensityPad=" + screenDensityPad +
                ", screenFrom=" + screenFrom +
                ", activityMode=" + activityMode +
                ", preferShowImeInSubscreen=" + preferShowImeInSubscreen +
                '}';
    }
}
