/*
 * Converts an audio channel event between the AudioChannelEvent protobuf and three plain fields.
 * parse copies the event type and channel type as raw enum numbers, along with the port. fill
 * writes the same three fields back through chained builder setters.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.AudioChannel;

import java.nio.ByteBuffer;

public class AudioChannelMessage implements Message {
    // eventType
    public static final int EVENT_START_REQUEST = 0;
    /**
     * eventType is meant to hold one of these 0 to 4 values, but parse copies the raw number, so
     * values outside that range can arrive.
     */
    public static final int EVENT_STOP_REQUEST = 1;
    public static final int EVENT_RELEASE_REQUEST = 2;
    public static final int EVENT_ON_MUTE = 3;
    public static final int EVENT_ON_UNMUTE = 4;

    public int eventType;

    /**
     * Raw enum number with no constants declared here.
     */
    public int channelType;
    public int port;

    public static AudioChannelMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        AudioChannel.AudioChannelEvent protoEvent = AudioChannel.AudioChannelEvent.parseFrom(buffer);
        AudioChannelMessage event = new AudioChannelMessage();
        event.eventType = protoEvent.getEventTypeValue();
        event.channelType = protoEvent.getChannelTypeValue();
        // Copied unchanged; there is no range check on the port.
        event.port = protoEvent.getPort();

        return event;
    }

    public void fill(AudioChannel.AudioChannelEvent.Builder builder) {
        builder.setEventTypeValue(eventType)
                .setChannelTypeValue(channelType)
                .setPort(port);
    }

    @Override
    public String toString() {
        return "AudioChannelMessage{" +
                "eventType=" + eventType +
               ", channelType=" + channelType +
               ", port="+ port +
               '}';

    }
}
