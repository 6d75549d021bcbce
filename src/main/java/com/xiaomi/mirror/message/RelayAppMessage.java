/*
 * Describes an app offered for relay between devices: its name, icon bytes, process name,
 * description, relay kind and capability flags, plus a timing record. fromProto and parse turn a
 * RelayApplication protobuf into an instance, and fill writes one back, mapping the int type codes
 * to and from the protobuf enum. copy makes an independent duplicate, and copyLyra makes a variant
 * without an icon. iconBitmap, receiveTime and mDstDeviceType have no protobuf field, so after
 * parsing they keep their Java or declared defaults.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.graphics.Bitmap;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.message.proto.RelayApp;
import com.xiaomi.mirror.message.proto.TrackLocalTime;

import java.nio.ByteBuffer;

public class RelayAppMessage implements Message
{
    /**
     * Holds one of the TYPE_ constants below; fill sends any other value as DEFAULT.
     */
    public int type;

    public boolean isRelay;
    public boolean isHideIcon;
    public String appName;
    public ByteString appIcon;
    /**
     * This decoded image is kept locally only; neither copy, copyLyra nor the protobuf conversion
     * carries it.
     */
    public Bitmap iconBitmap;
    public String processName;
    public String description;
    /**
     * No method here sets this field, and it is not part of the protobuf or of either copy.
     */
    public long receiveTime;
    public TrackLocalTimeMessage trackTime;
    public boolean hasNoIcon;
    public boolean supportSubScreen;
    public boolean supportHandoff;
    public boolean unregisterRelay;
    public boolean supportPin;
    public static final int DST_TYPE_CAR = 1;
    public static final int DST_TYPE_OTHER = 2;
    /**
     * Kind of device on the receiving side.
     */
    public int mDstDeviceType = DST_TYPE_OTHER;

    /**
     * trackTime is cloned, so the copy's timing can change without touching src. The ByteString
     * icon is shared; ByteString is immutable, so neither side can alter it. iconBitmap and
     * receiveTime are not copied and start at null and 0.
     */
    public static RelayAppMessage copy(RelayAppMessage src) {
        RelayAppMessage dst = new RelayAppMessage();
        dst.type = src.type;
        dst.appName = src.appName;
        dst.description = src.description;
        dst.processName = src.processName;
        dst.isRelay = src.isRelay;
        dst.isHideIcon = src.isHideIcon;
        dst.appIcon = src.appIcon;
        dst.trackTime = TrackLocalTimeMessage.clone(src.trackTime);
        dst.hasNoIcon = src.hasNoIcon;
        dst.supportSubScreen = src.supportSubScreen;
        dst.supportHandoff = src.supportHandoff;
        dst.unregisterRelay = src.unregisterRelay;
        dst.supportPin = src.supportPin;
        dst.mDstDeviceType = src.mDstDeviceType;
        return dst;
    }

    /**
     * Makes a variant with no icon: hasNoIcon is true, appName is empty and appIcon is null, and
     * the other fields come from this. Unlike copy, trackTime is the same object, so a change to
     * it shows in both messages.
     */
    public RelayAppMessage copyLyra() {
        RelayAppMessage message = new RelayAppMessage();
        message.hasNoIcon = true;
        message.appName = "";
        message.isRelay = isRelay;
        message.isHideIcon = isHideIcon;
        message.type = type;
        message.description = description;
        message.processName = processName;
        message.trackTime = trackTime;
        message.appIcon = null;
        message.supportSubScreen = supportSubScreen;
        message.supportHandoff = supportHandoff;
        message.unregisterRelay = unregisterRelay;
        message.supportPin = supportPin;
        message.mDstDeviceType = mDstDeviceType;
        return message;
    }


    /**
     * parse bytes into RelayAppMessage
     */
    public static RelayAppMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        return fromProto(RelayApp.RelayApplication.parseFrom(buffer));
    }

    /**
     * Unset protobuf strings read as empty strings, so appName, description and processName are
     * never null here. The protobuf id field fills processName.
     */
    public static RelayAppMessage fromProto(RelayApp.RelayApplication message) {
        RelayAppMessage relayAppMessage = new RelayAppMessage();
        relayAppMessage.appName = message.getAppName();
        relayAppMessage.description = message.getDescription();
        relayAppMessage.processName = message.getId();
        relayAppMessage.appIcon = message.getAppIcon();
        relayAppMessage.isRelay = message.getIsRelay();
        relayAppMessage.isHideIcon = message.getIsHideIcon();
        relayAppMessage.trackTime = TrackLocalTimeMessage.parse(message.getTrackTime());
        relayAppMessage.hasNoIcon = message.getNoIcon();
        relayAppMessage.supportSubScreen = message.getSupportSubScreen();
        relayAppMessage.supportHandoff = message.getSupportHandOff();
        relayAppMessage.unregisterRelay = message.getUnregisterRelay();
        relayAppMessage.supportPin = message.getSupportPin();

        // Any protobuf type outside the three named cases, including an unrecognised enum value,
        // becomes TYPE_DEFAULT. For example, BROWSER_URL maps to 1 and DEFAULT maps to 0.
        switch (message.getType()) {
            case WPS_FILE:
                relayAppMessage.type = TYPE_WPS_FILE;
                break;

            case BROWSER_URL:
                relayAppMessage.type = TYPE_BROWSER_URL;
                break;

            case APP_INTENT:
                relayAppMessage.type = TYPE_APP_INTENT;
                break;

            case DEFAULT:
            default:
                relayAppMessage.type = TYPE_DEFAULT;
        }

        return relayAppMessage;
    }

    /**
     * The timing comes only from trackTimeBuilder, which is built at the setTrackTime call, so it
     * must be complete before this method runs.
     */
    public void fill(RelayApp.RelayApplication.Builder builder, TrackLocalTime.ProtoTrackLocalTime.Builder trackTimeBuilder) {
        RelayApp.RelayApplication.Type messageType;
        // This reverses the mapping in fromProto: an unknown code such as 7 is sent as DEFAULT, so
        // it reads back as TYPE_DEFAULT.
        switch (type) {
            case TYPE_WPS_FILE:
                messageType = RelayApp.RelayApplication.Type.WPS_FILE;
                break;
            case TYPE_BROWSER_URL:
                messageType = RelayApp.RelayApplication.Type.BROWSER_URL;
                break;
            case TYPE_APP_INTENT:
                messageType = RelayApp.RelayApplication.Type.APP_INTENT;
                break;
            case TYPE_DEFAULT:
            default:
                messageType = RelayApp.RelayApplication.Type.DEFAULT;
                break;
        }
        // Null strings and a null icon are skipped because protobuf setters throw on null, and the
        // receiver then reads empty defaults.
        if (this.appName != null) {
            builder.setAppName(this.appName);
        }
        if (this.description != null) {
            builder.setDescription(this.description);
        }
        if (this.processName != null) {
            builder.setId(this.processName);
        }
        if (this.appIcon != null) {
            builder.setAppIcon(this.appIcon);
        }
        builder.setType(messageType);
        builder.setIsRelay(this.isRelay);
        builder.setIsHideIcon(this.isHideIcon);
        builder.setTrackTime(trackTimeBuilder);
        builder.setNoIcon(this.hasNoIcon);
        builder.setSupportSubScreen(this.supportSubScreen);
        builder.setSupportHandOff(this.supportHandoff);
        builder.setUnregisterRelay(this.unregisterRelay);
        builder.setSupportPin(this.supportPin);
    }

    @Override
    public int getClassType() {
        return 38;
    }

    /**
     * type of the relay
     */
    public static final int TYPE_DEFAULT = 0;
    /**
     * fill and fromProto map these codes to the protobuf enum, so renumbering one changes only
     * what the type field holds locally, not the enum sent.
     */
    public static final int TYPE_BROWSER_URL = 1;
    public static final int TYPE_WPS_FILE = 2;
    public static final int TYPE_APP_INTENT = 3;

    /**
     * True only for WPS_FILE relays, type 2.
     */
    public boolean isAdvConnection() {
        return type == TYPE_WPS_FILE;
    }

    /**
     * Whether this is a browser or WPS relay that carries a description.
     */
    public boolean isPCRelayMessage() {
        // A message built by fromProto always has a non-null description, so every parsed browser
        // or WPS relay returns true here; a null description comes only from instances built in
        // code, such as those from generateNormalRelayAppMsg.
        if (type == TYPE_BROWSER_URL || type == TYPE_WPS_FILE) {
            if (description != null) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "RelayAppMessage{" +
                "type=" + type +
                ", isRelay=" + isRelay +
                ", isHideIcon=" + "'" + isHideIcon + '\'' +
                ", appName=" + appName +
                ", appIcon=" + appIcon +
                ", processName=" + processName +
                ", hasNoIcon=" + hasNoIcon +
                ", supportSubScreen=" + supportSubScreen +
                ", supportHandoff=" + supportHandoff +
                ", unregisterRelay=" + unregisterRelay +
                ", supportPin=" + supportPin +
                ", mDstDeviceType=" + mDstDeviceType +
                '}';
    }
}
