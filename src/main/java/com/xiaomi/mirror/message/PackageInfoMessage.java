/*
 * Common base for package lookup messages that share one RemotePackageInfo wrapper. parse reads
 * the wrapper and hands its session id plus whichever of request or response is present to the
 * matching subclass. The no-argument fill builds the wrapper again: it sets the session id, then
 * lets the subclass add its own part through the abstract fill. The session id is final and set
 * once at construction.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.RemotePackageManager;

import java.nio.ByteBuffer;

public abstract class PackageInfoMessage implements SessionMessage {
    /**
     * Final, so an instance keeps the session id it was parsed or created with; setSessionId below
     * refuses changes.
     */
    protected final long sessionId;

    public PackageInfoMessage(long sessionId) {
        this.sessionId = sessionId;
    }

    public static PackageInfoMessage parse(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        RemotePackageManager.RemotePackageInfo remotePackageInfo = RemotePackageManager.RemotePackageInfo.parseFrom(byteBuffer);
        // Request is checked first; a wrapper carrying neither part causes a RuntimeException
        // instead of a message.
        if (remotePackageInfo.hasRequest()) {
            return PackageInfoRequestMessage.parse(remotePackageInfo.getSessionId(), remotePackageInfo.getRequest());
        } else if (remotePackageInfo.hasResponse()) {
            return PackageInfoResponseMessage.parse(remotePackageInfo.getSessionId(), remotePackageInfo.getResponse());
        } else {
            throw new RuntimeException("wrong package info message");
        }
    }

    public abstract void fill(RemotePackageManager.RemotePackageInfo.Builder builder);

    /**
     * The session id is set before the subclass fill so each subclass only writes its request or
     * response part.
     */
    public RemotePackageManager.RemotePackageInfo fill() {
        RemotePackageManager.RemotePackageInfo.Builder builder = RemotePackageManager.RemotePackageInfo.newBuilder();

        builder.setSessionId(this.getSessionId());
        this.fill(builder);

        return builder.build();
    }

    @Override
    public int getClassType() {
        return 58;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        // Always throws, because sessionId is final and cannot be reassigned.
        throw new RuntimeException("not support change session id");
    }
}
