/*
 * Holds a request for an app screen and moves it to and from a CompatRequestAppScreen protobuf.
 * parse decodes bytes and stores each enum as its numeric wire value. fillBuilder maps the integer
 * fields back onto enum constants in a builder the caller supplies. onRecycle returns an instance
 * to the state of a freshly constructed one so it can be filled again.
 */
package message;

import com.google.protobuf.InvalidProtocolBufferException;
import compatproto.CompatRequestAppScreenProtos;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.Recyclable;

import java.nio.ByteBuffer;

public class RequestAppScreenMessage2 implements Message, Recyclable {

    public int windowType;
    public int orientation;
    public int requestType;
    /**
     * Starts as empty rather than null, which is the same value onRecycle restores.
     */
    public String packageName = "";
    public int screenWidth;
    public int screenHeight;
    public int screenId;
    public int screenDensity;
    public int screenDensityPad;
    public int activityMode;

    /**
     * Enum fields are kept as getNumber() values, so windowType, orientation and requestType hold
     * the numbers the proto defines for those constants.
     */
    public static RequestAppScreenMessage2 parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        CompatRequestAppScreenProtos.CompatRequestAppScreen requestProto = CompatRequestAppScreenProtos.CompatRequestAppScreen.parseFrom(byteBuffer);
        RequestAppScreenMessage2 message = new RequestAppScreenMessage2();
        message.windowType = requestProto.getWindowType().getNumber();
        message.orientation = requestProto.getOrientation().getNumber();
        message.requestType = requestProto.getRequestType().getNumber();
        message.packageName = requestProto.getPackageName();
        message.screenHeight = requestProto.getScreenHeight();
        message.screenWidth = requestProto.getScreenWidth();
        message.screenId = requestProto.getScreenId();
        message.screenDensity = requestProto.getScreenDensity();
        message.screenDensityPad = requestProto.getScreenDensityPad();
        message.activityMode = requestProto.getActivityMode();
        return message;
    }

    public void fillBuilder(CompatRequestAppScreenProtos.CompatRequestAppScreen.Builder builder) {
        // Only codes 0, 1 and 2 set a window type; any other value leaves the builder's window
        // type as it was.
        switch (windowType) {
            case 0:
                builder.setWindowType(CompatRequestAppScreenProtos.CompatRequestAppScreen.WindowType.PHONE_FULL_SCREEN);
                break;
            case 1:
                builder.setWindowType(CompatRequestAppScreenProtos.CompatRequestAppScreen.WindowType.PARALLEL_SCREEN);
                break;
            case 2:
                builder.setWindowType(CompatRequestAppScreenProtos.CompatRequestAppScreen.WindowType.WINDOW);
                break;
        }
        // Binary mapping: 0 means OPEN and every other value means RESIZE, so a requestType of 5
        // is still sent as RESIZE.
        builder.setRequestType((requestType == 0) ? CompatRequestAppScreenProtos.CompatRequestAppScreen.RequestType.OPEN : CompatRequestAppScreenProtos.CompatRequestAppScreen.RequestType.RESIZE);
        // In the same way, 0 gives HORIZONTAL and anything else gives VERTICAL.
        builder.setOrientation((orientation == 0) ? CompatRequestAppScreenProtos.CompatRequestAppScreen.Orientation.HORIZONTAL : CompatRequestAppScreenProtos.CompatRequestAppScreen.Orientation.VERTICAL);
        String packageNameStr = packageName;
        // A null name is sent as an empty string because protobuf setters reject null.
        if (packageNameStr == null) {
            packageNameStr = "";
        }
        builder.setPackageName(packageNameStr);
        builder.setScreenHeight(screenHeight);
        builder.setScreenWidth(screenWidth);
        builder.setScreenId(screenId);
        builder.setScreenDensity(screenDensity);
        builder.setScreenDensityPad(screenDensityPad);
        builder.setActivityMode(activityMode);
    }

    @Override
    public void onRecycle() {
        windowType = 0;
        orientation = 0;
        requestType = 0;
        screenWidth = 0;
        screenHeight = 0;
        screenDensity = 0;
        screenId = 0;
        screenDensityPad = 0;
        activityMode = 0;
        packageName = "";
    }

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
                ", activityMode=" + activityMode +
                '}';
    }
}
