/*
 * Converts between this mutable object and IDMServiceProto.ConnParam. fromProto and fromBytes read
 * a message into a new object, toProto and toByteArray write it back, and fromQrCode builds a link
 * request from a scanned code. Which proto field is set decides whether config holds a WifiConfig,
 * BleConfig or BtConfig, or stays null. Byte-array fields start empty rather than null, so toProto
 * copies them without a check. idhash, message and config may be null and are written only when
 * set.
 */
package app.idm.param;

import app.log2.Logger2;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.idm.api.proto.IDMServiceProto;

import java.nio.charset.StandardCharsets;

/**
 * Parameters of one link between two devices, mapped onto the ConnParam message: its level
 * (1 basic, 2 advanced), the role of this side, the link type and flags, the result of the
 * attempt, the private data of the peer and the radio config (Wi-Fi, BLE or BT).
 */
public class ConnParam extends MessageConvertible {

    /**
     * The number carried in the proto's linkRole field; fromValue turns an unknown number into
     * MC_LINK_ROLE_NONE, so fromValue(7) gives NONE and parsing does not fail on it.
     */
    public enum LinkRole {
        MC_LINK_ROLE_NONE(0),
        MC_LINK_ROLE_INITIATOR(1),
        MC_LINK_ROLE_RESPONDER(2);

        public final int value;

        LinkRole(int value) {
            this.value = value;
        }

        public static LinkRole fromValue(int value) {
            for (LinkRole role : values()) {
                if (role.value == value) {
                    return role;
                }
            }
            return MC_LINK_ROLE_NONE;
        }
    }

    public int connLevel;
    /**
     * Must not be null, since toProto reads linkRole.value; fromProto always stores a constant
     * because fromValue has a fallback.
     */
    public LinkRole linkRole = LinkRole.MC_LINK_ROLE_NONE;
    public int type;
    public int flag;
    public int connType;
    public int resultCode;
    public String idhash;
    /**
     * Starts as an empty array; toProto passes it to ByteString.copyFrom, so a setter must not
     * store null here.
     */
    public byte[] appData = new byte[0];
    public byte[] extraData = new byte[0];
    public byte[] privateData = new byte[0];
    /**
     * toProto writes this only when it is a WifiConfig, BleConfig or BtConfig; any other
     * MessageConvertible is left out.
     */
    public MessageConvertible config;
    public byte[] payload = new byte[0];
    public int status;
    public String message;

    public static ConnParam fromProto(IDMServiceProto.ConnParam proto) {
        if (proto == null) {
            return null;
        }
        ConnParam param = new ConnParam();
        param.connLevel = proto.getConnLevel();
        param.linkRole = LinkRole.fromValue(proto.getLinkRole());
        param.type = proto.getType();
        param.flag = proto.getFlag();
        param.connType = proto.getConnType();
        param.resultCode = proto.getResultCode();
        // Unset proto string fields read as "", so idhash and message are non-null after
        // fromProto.
        param.idhash = proto.getIdhash();
        param.appData = proto.getAppData().toByteArray();
        param.extraData = proto.getExtraData().toByteArray();
        param.privateData = proto.getPrivateData().toByteArray();
        param.payload = proto.getPayload().toByteArray();
        param.status = proto.getStatus();
        param.message = proto.getMessage();
        // Checked in the order Wi-Fi, BLE, BT, so only the first set config is kept; with none
        // set, config stays null.
        if (proto.hasWifiConfig()) {
            param.config = WifiConfig.fromProto(proto.getWifiConfig());
        } else if (proto.hasBleConfig()) {
            param.config = BleConfig.fromProto(proto.getBleConfig());
        } else if (proto.hasBtConfig()) {
            param.config = BtConfig.fromProto(proto.getBtConfig());
        }
        return param;
    }

    /**
     * Null input and an unparseable payload both yield null.
     */
    public static ConnParam fromBytes(byte[] data) {
        if (data == null) return null;
        try {
            return fromProto(IDMServiceProto.ConnParam.parseFrom(data));
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("ConnParam", e.getMessage(), e);
            return null;
        }
    }

    /**
     * A scanned QR code asks for an advanced Wi-Fi link; the code itself travels in extraData for
     * the connection service to read. An empty code gives null.
     */
    public static ConnParam fromQrCode(String qrCode) {
        if (qrCode == null || qrCode.isEmpty()) {
            return null;
        }
        ConnParam param = new ConnParam();
        // Only level, role and extraData are set; type, flag, config and the other arrays keep
        // their defaults.
        param.connLevel = 2;
        param.linkRole = LinkRole.MC_LINK_ROLE_INITIATOR;
        // Encoded as UTF-8, so the reader must decode with the same charset to get the text back.
        param.extraData = qrCode.getBytes(StandardCharsets.UTF_8);
        return param;
    }

    @Override
    public IDMServiceProto.ConnParam toProto() {
        IDMServiceProto.ConnParam.Builder builder = IDMServiceProto.ConnParam.newBuilder()
                .setConnLevel(connLevel)
                .setLinkRole(linkRole.value)
                .setType(type)
                .setFlag(flag)
                .setConnType(connType)
                .setResultCode(resultCode)
                .setAppData(ByteString.copyFrom(appData))
                .setExtraData(ByteString.copyFrom(extraData))
                .setPrivateData(ByteString.copyFrom(privateData))
                .setPayload(ByteString.copyFrom(payload))
                .setStatus(status);
        // Protobuf setters reject null, hence these checks; a null message or idhash is sent as
        // the proto default, the empty string.
        if (message != null) {
            builder.setMessage(message);
        }
        if (idhash != null) {
            builder.setIdhash(idhash);
        }
        if (config instanceof WifiConfig) {
            builder.setWifiConfig(((WifiConfig) config).toProto());
        } else if (config instanceof BleConfig) {
            builder.setBleConfig(((BleConfig) config).toProto());
        } else if (config instanceof BtConfig) {
            builder.setBtConfig(((BtConfig) config).toProto());
        }
        return builder.build();
    }

    /**
     * The result can be fed to fromBytes; a null idhash or message comes back as "" rather than
     * null.
     */
    public byte[] toByteArray() {
        return toProto().toByteArray();
    }

    public int getConnLevel() {
        return connLevel;
    }

    public void setConnLevel(int connLevel) {
        this.connLevel = connLevel;
    }

    public LinkRole getLinkRole() {
        return linkRole;
    }

    public void setLinkRole(LinkRole linkRole) {
        this.linkRole = linkRole;
    }

    public int getType() {
        return type;
    }

    public int getFlag() {
        return flag;
    }

    public int getConnType() {
        return connType;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setIdhash(String idhash) {
        this.idhash = idhash;
    }

    public void setAppData(byte[] appData) {
        this.appData = appData;
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    public byte[] getPrivateData() {
        return privateData;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public MessageConvertible getConfig() {
        return config;
    }

    @Override
    public String toString() {
        // Leaves out idhash, status, message and every byte array, so a logged ConnParam shows no
        // payload or peer data.
        return "ConnParam{connLevel=" + connLevel + ", linkRole=" + linkRole + ", type=" + type
                + ", flag=" + flag + ", connType=" + connType + ", resultCode=" + resultCode
                + ", config=" + config + "}";
    }
}
