/*
 * Carries the peer device description exchanged during the handshake. parse copies a protobuf
 * ProtoHandshake into plain public fields, and fill writes those fields back into a builder
 * supplied by the caller for sending. The manufacturer enum becomes the string "xiaomi" or "other"
 * on the way in and is mapped back on the way out. toString prints the fields for logging, with
 * both MAC addresses passed through MiscUtils.maskLastTwo.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.Handshake;

import java.nio.ByteBuffer;
import java.util.Map;

import app.mirror.util.MiscUtils;

public class HandshakeMessage implements Message {
    /**
     * Must be non-null before toString is called, because toString iterates it without a null
     * check. parse fills it from the proto map.
     */
    public Map<String, String> capabilities;
    public String deviceName;
    public String manufacturer;
    public int mouseVersion;
    public int keyboardVersion;
    public int controlVersion;
    public String os;
    public int fileServerPort;
    public String sn;
    public String productName;
    public int featureVersion;
    public int appVersion;
    public String oaid;
    public String p2pMac;
    public String publicMac;
    public String marketName;
    public String osVersionName;
    public int osVersionCode;

    public static HandshakeMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        Handshake.ProtoHandshake handshake = Handshake.ProtoHandshake.parseFrom(buffer);
        HandshakeMessage handshakeMessage = new HandshakeMessage();
        handshakeMessage.mouseVersion = handshake.getMouseVersion();
        handshakeMessage.keyboardVersion = handshake.getKeyboardVersion();
        handshakeMessage.controlVersion = handshake.getControlVersion();
        handshakeMessage.os = handshake.getOs();
        handshakeMessage.deviceName = handshake.getDeviceName();
        handshakeMessage.fileServerPort = handshake.getFileServerPort();
        handshakeMessage.appVersion = handshake.getAppVersion();
        // The proto's device ID is stored under oaid, and fill writes oaid back as the device ID.
        handshakeMessage.oaid = handshake.getDeviceId();
        handshakeMessage.sn = handshake.getSn();
        handshakeMessage.productName = handshake.getProductName();
        handshakeMessage.featureVersion = handshake.getFeatureVersion();
        handshakeMessage.capabilities = handshake.getCapabilitiesMap();
        handshakeMessage.p2pMac = handshake.getP2PMac();
        handshakeMessage.publicMac = handshake.getPublicMac();
        handshakeMessage.osVersionName = handshake.getOsVersionName();
        handshakeMessage.osVersionCode = handshake.getOsVersionCode();
        handshakeMessage.marketName = handshake.getMarketName();
        // Any enum value other than XIAOMI, including unrecognized ones, becomes "other".
        switch (handshake.getManufacturer()) {
            case XIAOMI:
                handshakeMessage.manufacturer = "xiaomi";
                break;
            default:
                handshakeMessage.manufacturer = "other";
                break;
        }
        return handshakeMessage;
    }

    /**
     * Copies the fields into the builder and leaves sn, p2pMac and publicMac untouched. Apart from
     * the three strings defaulted below, the string fields must be non-null, because generated
     * protobuf setters throw NullPointerException on null.
     */
    public void fill(Handshake.ProtoHandshake.Builder builder) {
        builder.setMouseVersion(this.mouseVersion).setKeyboardVersion(this.keyboardVersion).setControlVersion(this.controlVersion).setOs(this.os).setDeviceName(this.deviceName).setFileServerPort(this.fileServerPort);
        // Null becomes the empty string so the setter does not throw. osVersionName and marketName
        // are handled the same way.
        String oaid = this.oaid;
        if (oaid == null) {
            oaid = "";
        }
        builder.setDeviceId(oaid).setProductName(this.productName).setFeatureVersion(this.featureVersion).setAppVersion(this.appVersion);
        String osVersionName = this.osVersionName;
        if (osVersionName == null) {
            osVersionName = "";
        }
        builder.setOsVersionName(osVersionName).setOsVersionCode(this.osVersionCode);
        String marketName = this.marketName;
        if (marketName == null) {
            marketName = "";
        }
        builder.setMarketName(marketName).putAllCapabilities(this.capabilities);
        // A switch on a null String throws NullPointerException, so manufacturer must be set.
        // "xiaomi" maps to XIAOMI and returns early, and every other value falls through to OTHER.
        switch (this.manufacturer) {
            case "xiaomi":
                builder.setManufacturer(Handshake.ProtoHandshake.Manufacturer.XIAOMI);
                return;
        }
        builder.setManufacturer(Handshake.ProtoHandshake.Manufacturer.OTHER);
    }

    @Override // com.xiaomi.mirror.message.Message
    public int getClassType() {
        // Type code that tells this message apart from others, for example 16 for
        // HeartbeatMessage.
        return 17;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HandshakeMessage{");
        sb.append("mouseVersion=" + this.mouseVersion + ", ");
        sb.append("keyboardVersion=" + this.keyboardVersion + ", ");
        sb.append("controlVersion=" + this.controlVersion + ", ");
        sb.append("os=" + this.os + ", ");
        sb.append("deviceName=" + this.deviceName + ", ");
        sb.append("manufacturer=" + this.manufacturer + ", ");
        sb.append("fileServerPort=" + this.fileServerPort + ", ");
        sb.append("");
        sb.append("sn=" + this.sn + ", ");
        sb.append("productName=" + this.productName + ", ");
        sb.append("featureVersion=" + this.featureVersion + ", ");
        sb.append("appVersion=" + this.appVersion + ", ");
        sb.append("p2pMac=" + MiscUtils.maskLastTwo(this.p2pMac) + ", ");
        sb.append("publicMac=" + MiscUtils.maskLastTwo(this.publicMac) + ", ");
        sb.append("osVersionName=" + this.osVersionName + ", ");
        sb.append("osVersionCode=" + this.osVersionCode + ", ");
        sb.append("marketName=" + this.marketName + ", ");
        sb.append("capabilities={");
        boolean first = true;
        // Joins entries as key:value with commas and no spaces, in the map's iteration order. For
        // example, {a=1, b=2} prints as capabilities={a:1,b:2}.
        for (Map.Entry<String, String> entry : this.capabilities.entrySet()) {
            if (!first) {
                sb.append(",");
            }
            sb.append(entry.getKey() + ":" + entry.getValue());
            first = false;
        }
        sb.append("}");
        sb.append("}");
        return sb.toString();
    }

}
