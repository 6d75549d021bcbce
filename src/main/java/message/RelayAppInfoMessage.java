/*
 * Converts relay app details between a protobuf CompatRelayApp and a plain message object with
 * public fields. parse decodes bytes and hands the proto to fromProto, which copies every field
 * across. fillBuilder goes the other way and writes the fields into a builder the caller supplies.
 * The integer type field bridges the two, with codes 0 to 3 standing for DEFAULT, BROWSER_URL,
 * WPS_FILE and APP_INTENT.
 */
package message;

import com.google.protobuf.InvalidProtocolBufferException;
import compatproto.CompatRelayAppProtos;
import android.graphics.Bitmap;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.message.Message;

import java.nio.ByteBuffer;

public class RelayAppInfoMessage implements Message {

    public String appName;

    public Bitmap appBitmap;

    public ByteString appIcon;

    public String description;

    /**
     * Carried in the proto's id field in both directions, so fromProto reads getId and fillBuilder
     * writes setId.
     */
    public String processName;

    /**
     * Integer code for the proto AppType: 0 DEFAULT, 1 BROWSER_URL, 2 WPS_FILE, 3 APP_INTENT.
     */
    public int type;

    public boolean supportPin;

    public boolean supportSubScreen;

    public boolean supportHandOff;

    public boolean isHideIcon;

    public boolean isRelay;

    public RelayAppInfoMessage() {
    }

    /**
     * Reads the buffer's remaining bytes as one CompatRelayApp; malformed data raises
     * InvalidProtocolBufferException before any message is built.
     */
    public static RelayAppInfoMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return fromProto(CompatRelayAppProtos.CompatRelayApp.parseFrom(byteBuffer));
    }

    public static RelayAppInfoMessage fromProto(CompatRelayAppProtos.CompatRelayApp proto) {
        RelayAppInfoMessage msg = new RelayAppInfoMessage();
        msg.appName = proto.getAppName();
        msg.description = proto.getDescription();
        msg.processName = proto.getId();
        msg.appIcon = proto.getAppIcon();
        msg.isRelay = proto.getIsRelay();
        msg.isHideIcon = proto.getIsHideIcon();
        msg.supportPin = proto.getSupportPin();
        msg.supportSubScreen = proto.getSupportSubScreen();
        msg.supportHandOff = proto.getSupportHandOff();
        // An enum value outside the four cases leaves type at its field default of 0, which is the
        // same code as DEFAULT.
        switch (proto.getType()) {
            case DEFAULT:
                msg.type = 0;
                break;
            case BROWSER_URL:
                msg.type = 1;
                break;
            case WPS_FILE:
                msg.type = 2;
                break;
            case APP_INTENT:
                msg.type = 3;
                break;
        }
        return msg;
    }

    public void fillBuilder(CompatRelayAppProtos.CompatRelayApp.Builder builder) {
        CompatRelayAppProtos.CompatRelayApp.AppType appType;
        switch (type) {
            // Putting default on the case 0 label makes any unknown code fall back to DEFAULT, so
            // type 7 is sent as DEFAULT and appType is always assigned before use.
            default:
            case 0:
                appType = CompatRelayAppProtos.CompatRelayApp.AppType.DEFAULT;
                break;
            case 1:
                appType = CompatRelayAppProtos.CompatRelayApp.AppType.BROWSER_URL;
                break;
            case 2:
                appType = CompatRelayAppProtos.CompatRelayApp.AppType.WPS_FILE;
                break;
            case 3:
                appType = CompatRelayAppProtos.CompatRelayApp.AppType.APP_INTENT;
                break;
        }
        // Protobuf setters reject null, so absent strings and a missing icon are skipped and the
        // builder keeps whatever those fields already hold.
        if (null != appName) {
            builder.setAppName(appName);
        }
        if (null != description) {
            builder.setDescription(description);
        }
        if (null != processName) {
            builder.setId(processName);
        }
        if (null != appIcon) {
            builder.setAppIcon(appIcon);
        }
        builder.setType(appType);
        builder.setIsRelay(isRelay);
        builder.setSupportPin(supportPin);
        builder.setIsHideIcon(isHideIcon);
        builder.setSupportHandOff(supportHandOff);
        builder.setSupportSubScreen(supportSubScreen);
    }

    @Override
    public String toString() {
        return "RelayAppMessage{" +
                "type='" + type + '\'' +
                ", isRelay='" + isRelay + '\'' +
                ", isHideIcon='" + isHideIcon + '\'' +
                ", supportHandoff='" + supportHandOff + '\'' +
                ", supportSubScreen='" + supportSubScreen + '\'' +
                ", appName='" + appName + '\'' +
                ", appIcon=" + appIcon + '\'' +
                ", description='" + description + '\'' +
                ", processName='" + processName + '\'' +
                '}';
    }
}
