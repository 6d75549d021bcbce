/*
 * Carries a VoIP event between a protobuf VoipEvent and plain public fields. parse copies every
 * field out of the decoded event, and fill writes them into a caller's builder, skipping object
 * fields that are null.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ByteString;
import com.xiaomi.mirror.message.proto.Voip;

import java.nio.ByteBuffer;

public class VoipMessage implements Message {
    public final static int EVENT_START_REQUEST = 0;
    public final static int EVENT_START = 1;
    public final static int EVENT_STOP_REQUEST = 2;
    public final static int EVENT_RING_START = 3;
    public final static int EVENT_RING_STOP = 4;

    public int eventType;
    public int port;
    public byte[] key;
    public int audioBufferSize;
    public String pkg;
    public String name;
    public ByteString icon;

    public static VoipMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        Voip.VoipEvent event = Voip.VoipEvent.parseFrom(buffer);

        VoipMessage result = new VoipMessage();

        // Takes the raw enum number rather than the enum constant, so values outside the EVENT_
        // constants pass through unchanged and fill writes them back with setEventTypeValue.
        result.eventType = event.getEventTypeValue();
        result.port = event.getPort();
        // toByteArray yields a separate array, so changing key does not touch the parsed event.
        result.key = event.getKey().toByteArray();
        result.audioBufferSize = event.getAudioBufferSize();
        result.pkg = event.getPkg();
        result.name = event.getAppName();
        result.icon = event.getAppIcon();

        return result;
    }

    public void fill(Voip.VoipEvent.Builder builder) {
        builder.setEventTypeValue(eventType)
                .setPort(port)
                .setAudioBufferSize(audioBufferSize);

        // Protobuf setters reject null, so each object field is set only when present; an unset
        // key, pkg, name or icon is left out of the message.
        if (key != null) {
            builder.setKey(ByteString.copyFrom(key));
        }

        if (pkg != null) {
            builder.setPkg(pkg);
        }

        if (name != null) {
            builder.setAppName(name);
        }

        if (icon != null) {
            builder.setAppIcon(icon);
        }
    }

    /**
     * Prints only the scalar fields and pkg, leaving out key, name and icon.
     */
    @Override
    public String toString() {
        return "VoipMessage{" +
                "eventType=" + eventType +
                ", port=" + port +
                ", audioBufferSize=" + audioBufferSize +
                ", pkg=" + pkg +
                '}';
    }
}
