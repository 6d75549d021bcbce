/*
 * Converts an audio focus message between the ProtoAudioFocus protobuf and plain fields. parse
 * maps the protobuf usage and focus types to Android AudioAttributes and AudioManager constants
 * and copies the rest. fill maps them back, sending defaults for anything it does not recognise.
 * The session id is reached through the SessionMessage getter and setter.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.media.AudioAttributes;
import android.media.AudioManager;

import com.xiaomi.mirror.message.proto.AudioFocus;

import java.nio.ByteBuffer;

public class AudioFocusMessage implements SessionMessage {

    public long sessionId;
    public int screenId;

    public boolean mute;

    /**
     * Holds an AudioAttributes usage constant, which parse sets for only two protobuf values.
     */
    @Deprecated
    public int usageType;
    @Deprecated
    public int focusType;

    public int focusGain;

    @Deprecated
    public int usage;
    public String pkgName;
    public String clientId;
    public AudioFocus.ProtoAudioFocus.ChannelType channelType;
    public AudioFocus.ProtoAudioFocus.EventType eventType;

    public static AudioFocusMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        AudioFocus.ProtoAudioFocus protoAudioFocus = AudioFocus.ProtoAudioFocus.parseFrom(buffer);

        final AudioFocusMessage focusMessage = new AudioFocusMessage();
        focusMessage.sessionId = protoAudioFocus.getSessionId();
        focusMessage.screenId = protoAudioFocus.getScreenId();
        focusMessage.mute = protoAudioFocus.getMute();

        // Only two protobuf usage types are mapped; any other leaves usageType at 0. fill then
        // sends that 0 through its default branch, so an unmapped usage comes back out as
        // USAGE_MEDIA.
        switch (protoAudioFocus.getUsageType()) {
            case USAGE_MEDIA:
                focusMessage.usageType = AudioAttributes.USAGE_MEDIA;
                break;
            case USAGE_ASSISTANCE_NAVIGATION_GUIDANCE:
                focusMessage.usageType = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
                break;
        }

        // Same pattern: AUDIOFOCUS_GAIN is 1 and AUDIOFOCUS_GAIN_TRANSIENT is 2. Any other
        // protobuf focus type leaves 0, which fill turns into AUDIO_FOCUS_GAIN.
        switch (protoAudioFocus.getFocusType()) {
            case AUDIO_FOCUS_GAIN:
                focusMessage.focusType = AudioManager.AUDIOFOCUS_GAIN;
                break;
            case AUDIO_FOCUS_GAIN_TRANSIENT:
                focusMessage.focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                break;
        }

        focusMessage.focusGain =protoAudioFocus.getFocusGain();
        // Copied raw, with no mapping, unlike usageType.
        focusMessage.usage = protoAudioFocus.getUsage();
        focusMessage.pkgName = protoAudioFocus.getPkgName();
        focusMessage.clientId = protoAudioFocus.getClientId();
        // Stored as enum objects, so an unknown number on the wire yields the UNRECOGNIZED
        // constant rather than null.
        focusMessage.channelType = protoAudioFocus.getChannelType();
        focusMessage.eventType = protoAudioFocus.getEventType();

        return focusMessage;
    }

    public void fill(AudioFocus.ProtoAudioFocus.Builder builder) {
        builder.setSessionId(sessionId);
        builder.setScreenId(screenId);
        builder.setMute(mute);

        // usage type
        AudioFocus.ProtoAudioFocus.UsageType protoUsageType = AudioFocus.ProtoAudioFocus.UsageType.USAGE_MEDIA;
        switch (this.usageType) {

            // The default shares this branch, so every usageType except navigation guidance is
            // sent as media.
            case AudioAttributes.USAGE_MEDIA:
            default:
                protoUsageType = AudioFocus.ProtoAudioFocus.UsageType.USAGE_MEDIA;
                break;
            case AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE:
                protoUsageType = AudioFocus.ProtoAudioFocus.UsageType.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
                break;
        }
        builder.setUsageType(protoUsageType);


        AudioFocus.ProtoAudioFocus.FocusType protoFocusType = AudioFocus.ProtoAudioFocus.FocusType.AUDIO_FOCUS_GAIN;
        // Any focusType other than AUDIOFOCUS_GAIN_TRANSIENT, including 0, is sent as
        // AUDIO_FOCUS_GAIN.
        switch (focusType) {
            case AudioManager.AUDIOFOCUS_GAIN:
            default:
                protoFocusType = AudioFocus.ProtoAudioFocus.FocusType.AUDIO_FOCUS_GAIN;
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                protoFocusType = AudioFocus.ProtoAudioFocus.FocusType.AUDIO_FOCUS_GAIN_TRANSIENT;
                break;
        }
        builder.setFocusType(protoFocusType);

        builder.setFocusGain(focusGain);

        builder.setUsage(usage);
        // Unlike the two enums below, these are set without null checks, so callers must set
        // pkgName and clientId; generated protobuf setters throw NullPointerException on null.
        builder.setPkgName(pkgName);
        builder.setClientId(clientId);

        // A null enum skips the setter and leaves whatever value the builder already holds.
        if (channelType != null) {
            builder.setChannelType(channelType);
        }
        if (eventType != null) {
            builder.setEventType(eventType);
        }
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Leaves out usage, usageType and focusType.
     */
    @Override
    public String toString() {
        return "AudioFocusMessage{" +
                "sessionId=" + sessionId +
                ", screenId=" + screenId +
                ", mute=" + mute +
                ", focusGain=" + focusGain +
                ", pkgName=" + pkgName +
                ", clientId=" + clientId +
                ", channelType=" + channelType + 
                ", eventType=" + eventType  +
                '}';
    }

    public AudioFocusMessage() {
    }
}
