/*
 * Holds a device's permission state within a session and converts it to and from the
 * ProtoScreenPermission protobuf. parse reads the protobuf from a ByteBuffer, and fill writes the
 * three fields back.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.ScreenPermission;

import java.nio.ByteBuffer;

public class ScreenPermissionMessage implements SessionMessage {
    public long sessionId;
    public String deviceId;
    public int permissionState;

    public static final int PERMISSION_PROMPTING = 1000;
    public static ScreenPermissionMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
        ScreenPermission.ProtoScreenPermission proto = ScreenPermission.ProtoScreenPermission.parseFrom(data);
        ScreenPermissionMessage msg = new ScreenPermissionMessage();
        msg.sessionId = proto.getSessionId();
        msg.deviceId = proto.getDeviceId();
        msg.permissionState = proto.getPermissionState();
        return msg;
    }

    /**
     * setDeviceId rejects null, so deviceId must be set before fill; a message produced by parse
     * always has at least an empty string.
     */
    public void fill(ScreenPermission.ProtoScreenPermission.Builder builder) {
        builder.setSessionId( sessionId)
                .setDeviceId(deviceId)
                .setPermissionState(permissionState);
    }

    @Override
    public int getClassType() {
        // Fixed type number that marks this message class.
        return 72;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    @Override
    public String toString() {
        return "ScreenPermissionMessage { sessionId：" + sessionId + ",deviceId:" + deviceId  + ",permissionState:" + permissionState + "}";
    }
}
