/*
 * Exchanges a device's description with a peer as a ProtoPhoneInfo tied to a session id: its name,
 * device type, model, system version, total storage, hash ids and trust type and key. parse copies
 * every proto field it reads, including ackRet. fill writes the description fields and session id,
 * writes trustedKey only when it is set, and writes neither ackRet nor miuiLogo.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ByteString;
import com.xiaomi.mirror.message.proto.DeviceInfo;

import java.nio.ByteBuffer;

public class DeviceInfoMessage implements SessionMessage {
    /**
     * Read by parse but never written by fill, so it only carries a reply from the peer.
     */
    public DeviceInfo.ProtoPhoneInfo.AckResult ackRet;
    public String device;
    public String idmHashId;
    public long rensafenHashId;
    @Deprecated
    public ByteString miuiLogo;
    public String miuiVersion;
    public String model;
    public String name;
    /**
     * Package-private, unlike the other fields; code outside the package uses getSessionId and
     * setSessionId.
     */
    long sessionId;
    public long totalSize;
    public ByteString trustedKey;
    public DeviceInfo.ProtoPhoneInfo.TrustedType trustedType;

    public DeviceInfoMessage() {
    }

    public static DeviceInfoMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        DeviceInfo.ProtoPhoneInfo info = DeviceInfo.ProtoPhoneInfo.parseFrom(byteBuffer);
        DeviceInfoMessage deviceInfoMessage = new DeviceInfoMessage();
        deviceInfoMessage.setSessionId(info.getSessionId());
        deviceInfoMessage.ackRet = info.getAckRet();
        deviceInfoMessage.name = info.getPhoneName();
        deviceInfoMessage.device = info.getDeviceType();
        deviceInfoMessage.model = info.getPhoneModel();
        deviceInfoMessage.miuiVersion = info.getMiuiVersion();
        deviceInfoMessage.totalSize = info.getTotalStorageSize();
        deviceInfoMessage.idmHashId = info.getIdmHashId();
        deviceInfoMessage.rensafenHashId = info.getRensafenHashId();
        deviceInfoMessage.trustedType = info.getTrustedType();
        deviceInfoMessage.trustedKey = info.getTrustedKey();
        return deviceInfoMessage;
    }

    public void fill(DeviceInfo.ProtoPhoneInfo.Builder builder) {
        // Generated protobuf setters throw NullPointerException on a null String or enum, so
        // model, miuiVersion, name, device, idmHashId and trustedType must all be set before fill
        // is called.
        builder.setPhoneModel(this.model).setMiuiVersion(this.miuiVersion).setTotalStorageSize(this.totalSize).setPhoneName(this.name).setDeviceType(this.device).setIdmHashId(this.idmHashId).setRensafenHashId(this.rensafenHashId);
        builder.setSessionId(this.sessionId).setTrustedType(this.trustedType);
        ByteString trustedKey = this.trustedKey;
        // The null check avoids the same exception for bytes; without a key the field keeps its
        // proto default, and a peer's parse then reads that default rather than null.
        if (trustedKey != null) {
            builder.setTrustedKey(trustedKey);
        }
    }

    public int getClassType() {
        return 32;
    }

    public long getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String toString() {
        return "DeviceInfoMessage{sessionId=" + this.sessionId + ", model='" + this.model + "', miuiVersion='" + this.miuiVersion + "', totalSize=" + this.totalSize + ", name='" + this.name + "', device='" + this.device + "', idmHashId='" + this.idmHashId + "', rensafenHashId=" + this.rensafenHashId + ", trustedType=" + this.trustedType + ", trustedKey=" + this.trustedKey + ", ackRet=" + this.ackRet + "}";
    }
}
