/*
 * Base for session-scoped Wi-Fi manager messages exchanged as a RemoteWifiManagerMessage protobuf
 * envelope. Sending calls the no-argument fill, which stamps the session id and lets the subclass
 * add its payload. Receiving calls parse, which decodes the bytes and hands the payload to the
 * matching subclass. The session id is set once in the constructor and cannot be changed
 * afterwards.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.RemoteWifiManager;

import java.nio.ByteBuffer;

public abstract class WifiManagerMessage implements SessionMessage {
    protected final long sessionId;

    public RemoteWifiManager.RemoteWifiManagerMessage fill() {
        RemoteWifiManager.RemoteWifiManagerMessage.Builder builder
                = RemoteWifiManager.RemoteWifiManagerMessage.newBuilder();
        builder.setSessionId(getSessionId());
        // The session id is already on the builder when the subclass fills its payload, so a
        // subclass only has to write its own payload field.
        fill(builder);

        return builder.build();
    }

    public WifiManagerMessage(long sessionId) {
        this.sessionId = sessionId;
    }

    public static WifiManagerMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        RemoteWifiManager.RemoteWifiManagerMessage message = RemoteWifiManager
                .RemoteWifiManagerMessage.parseFrom(buffer);
        // Dispatch depends on which payload the envelope carries, with request checked before
        // response; an envelope with neither makes parse throw a RuntimeException rather than
        // return null.
        if(message.hasWifiConfigurationRequest()){
            return WifiConfigurationRequestMessage.parse(message.getSessionId(),
                    message.getWifiConfigurationRequest());
        }else if(message.hasWifiConfigurationResponse()){
            return WifiConfigurationResponseMessage.parse(message.getSessionId(),
                    message.getWifiConfigurationResponse());
        }
        throw new RuntimeException("wrong wifi manager message");
    }

    @Override
    public int getClassType() {
        return 59;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        // Session ids are fixed at construction and any attempt to change one throws, so callers
        // must build a new message instead.
        throw new RuntimeException("not support change session id");
    }

    /**
     * Subclasses add only their payload here; when called from fill() the session id has already
     * been set.
     */
    public abstract void fill(RemoteWifiManager.RemoteWifiManagerMessage.Builder builder);
}
