/*
 * Carries a device's mirror setting status between its protobuf wire form and Java fields.
 * Incoming bytes go through parse, and outgoing messages are built with generateMessage and then
 * written by fill into a builder the caller supplies. Both paths hold the same two fields: device
 * id and status.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.MirrorSettingStatus;

import java.nio.ByteBuffer;

public class MirrorSettingStatusMessage implements Message {

    /**
     * Status codes stored in settingStatus. parse copies the proto integer as it is, so a value
     * outside 0 to 2 is kept unchanged.
     */
    public static final int STATUS_DEVICE_ON = 0;

    public static final int STATUS_DEVICE_OFF = 1;

    public static final int STATUS_MIRROR_REJECT = 2;

    private String deviceId;
    private int settingStatus;

    public static MirrorSettingStatusMessage generateMessage(String deviceId, int settingStatus) {
        MirrorSettingStatusMessage message = new MirrorSettingStatusMessage();
        message.deviceId = deviceId;
        message.settingStatus = settingStatus;
        return message;
    }

    public static MirrorSettingStatusMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        MirrorSettingStatus.ProtoMirrorSettingStatus proto = MirrorSettingStatus.ProtoMirrorSettingStatus.parseFrom(buffer);
        MirrorSettingStatusMessage message = new MirrorSettingStatusMessage();
        message.deviceId = proto.getDeviceId();
        message.settingStatus = proto.getSettingStatus();
        return message;
    }

    @Override
    public int getClassType() {
        return 85;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getSettingStatus() {
        return settingStatus;
    }

    @NonNull
    @Override
    public String toString() {
        return "MirrorSettingsStatusMessage {" +
                "," +
                "deviceId:" +
                deviceId
                +
                "," +
                "settingStatus:" +
                settingStatus
                +
                "}";
    }

    /**
     * Writes both fields onto the given builder, chaining on the builder that each setter returns.
     * The caller builds the proto afterwards.
     */
    public void fill(MirrorSettingStatus.ProtoMirrorSettingStatus.Builder builder) {
        builder.setDeviceId(deviceId).setSettingStatus(settingStatus);
    }
}
