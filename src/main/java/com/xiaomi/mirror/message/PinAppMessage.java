/*
 * Carries one pin-app exchange, either a request or a response marked by is_response, under a
 * session id. parse copies each protobuf field into the public fields, and fill writes them back
 * into a caller-supplied builder, skipping a null app or apps. The type stays as the raw enum
 * number on both paths.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.PinAppOuterClass;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PinAppMessage implements SessionMessage {
    /**
     * Raw enum number read with getTypeValue and written with setTypeValue, so numbers outside the
     * known enum pass through unchanged.
     */
    public int type;
    public boolean is_response;
    public long sessionId;
    public int errCode;
    public String app;
    public ArrayList<String> apps;
    public int replaceIfFull;

    public static PinAppMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        PinAppOuterClass.PinApp pinApp = PinAppOuterClass.PinApp.parseFrom(byteBuffer);
        PinAppMessage message = new PinAppMessage();
        message.type = pinApp.getTypeValue();
        message.is_response = pinApp.getIsResponse();
        message.sessionId = pinApp.getSessionId();
        message.errCode = pinApp.getErrCode();
        message.app = pinApp.getApp();
        // Copied into a new ArrayList, so later edits to apps do not touch the parsed protobuf.
        message.apps = new ArrayList<>(pinApp.getAppsList());
        message.replaceIfFull = pinApp.getReplaceIfFull();
        return message;
    }

    public void fill(PinAppOuterClass.PinApp.Builder builder) {
        builder.setTypeValue(type);
        builder.setIsResponse(is_response);
        builder.setSessionId(sessionId);
        builder.setErrCode(errCode);
        // Null app and apps are skipped; addAllApps appends, so a builder already holding apps
        // keeps them ahead of these.
        if (app != null)
            builder.setApp(app);
        if (apps != null)
            builder.addAllApps(apps);
        builder.setReplaceIfFull(replaceIfFull);
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String toString() {
        return "PinAppMessage{" +
                "type=" + type +
                ", is_response=" + is_response +
                ", sessionId=" + sessionId +
                ", errCode=" + errCode +
                ", app='" + app + '\'' +
                ", apps=" + apps +
                ", replaceIfFull=" + replaceIfFull +
                '}';
    }
}
